/*
 * Builds a map of attached USB devices by listing a system device folder and reading each entry's
 * attribute files into a UsbDeviceInfo. listDevices clears and refills one shared map, so a caller
 * holding the returned map sees it change on the next scan. Any entry without a non-empty bus
 * number and device number, such as a plain file, is left out.
 */
package com.zaltenor.zihome.service.usb;

import java.util.HashMap;

public final class UsbDeviceScanner
{
  /**
   * Cleared and refilled on every listDevices call and returned directly to the caller.
   */
  private HashMap<java.lang.String, UsbDeviceInfo> devices = new HashMap<java.lang.String, UsbDeviceInfo>();

  /**
   * The folder listed first, and the one listed when the first is empty.
   */
  static java.lang.String devicesPath = "/sys/bus/usb/devices/";
  /**
   * Both paths are static and not final, so they can be replaced before a scan.
   */
  static java.lang.String fallbackPath = "/dev/bus/usb/";

  /**
   * Reads a whole file and returns its content trimmed, or an empty string if it cannot be read.
   */
  private static java.lang.String readFileTrimmed( java.lang.String filePath )
  {
    java.io.File f = new java.io.File( filePath );
    // Missing files and directories both give an empty string, and neither is logged.
    if( !f.exists() )
    {
      return "";
    }
    if( f.isDirectory() )
    {
      return "";
    }

    java.lang.StringBuffer content = new java.lang.StringBuffer( 1000 );
    try( java.io.BufferedReader r = new java.io.BufferedReader( new java.io.FileReader( filePath ) ) )
    {
      char[] buf = new char[ 1024 ];
      // Each pass appends only the n characters it read, so a short final read adds no leftover
      // characters.
      for( int n; (n = r.read( buf )) != -1; buf = new char[ 1024 ] )
      {
        content.append( java.lang.String.valueOf( buf, 0, n ) );
      }
      java.lang.String res = content.toString();
      if( res == null )
      {
        res = "";
      }
      return res.trim(); // we don't want any leading/trailing space
    }
    catch( java.io.FileNotFoundException e )
    {
      android.util.Log.e( "Zihome", "A -Unable to read file=" + filePath );
      e.printStackTrace();
    }
    catch( java.io.IOException e )
    {
      android.util.Log.e( "Zihome", "B- Unable to read file=" + filePath );
      e.printStackTrace();
    }

    return "";
  }

  /**
   * Lists the attached USB devices from /sys/bus/usb/devices/, falling back to /dev/bus/usb/.
   * 
   * @return the devices, keyed by their directory name
   */
  public final HashMap<java.lang.String, UsbDeviceInfo> listDevices()
  {
    devices.clear();

    java.io.File rootPath = new java.io.File( devicesPath );
    // If the primary folder is missing, the empty map is returned at once. The fallback is tried
    // only when the primary folder exists but lists no entries.
    if( !rootPath.isDirectory() )
    {
      return devices;
    }
    java.io.File[] usbDevices = rootPath.listFiles();
    // listFiles returns null on an I/O error, and that case is handled like an empty folder.
    if( usbDevices == null || usbDevices.length == 0 )
    {
      rootPath = new java.io.File( fallbackPath );
      if( !rootPath.isDirectory() )
      {
        return devices;
      }

      // build the list of device
      usbDevices = rootPath.listFiles();
      if( usbDevices == null )
      {
        return devices;
      }
    }

    for( java.io.File usbDevice : usbDevices )
    {
      if( ".".equals( usbDevice.getName() ) || "..".equals( usbDevice.getName() ) )
        continue; // do not process local and parent dir

      // The trailing separator lets attribute names be appended directly, so a folder named 1-1
      // gives the file 1-1/busnum inside it.
      java.lang.String devicePath = usbDevice.getAbsolutePath() + java.io.File.separator;

      UsbDeviceInfo dev = new UsbDeviceInfo();
      dev.setPath( devicePath );
      dev.setBusnum( UsbDeviceScanner.readFileTrimmed( devicePath + "busnum" ) );
      dev.setBDeviceClass( UsbDeviceScanner.readFileTrimmed( devicePath + "bDeviceClass" ) );
      dev.setDevnum( UsbDeviceScanner.readFileTrimmed( devicePath + "devnum" ) );
      dev.setBDeviceProtocol( UsbDeviceScanner.readFileTrimmed( devicePath + "bDeviceProtocol" ) );
      dev.setBDeviceSubClass( UsbDeviceScanner.readFileTrimmed( devicePath + "bDeviceSubClass" ) );
      dev.setBMaxPower( UsbDeviceScanner.readFileTrimmed( devicePath + "bMaxPower" ) );
      dev.setIdProduct( UsbDeviceScanner.readFileTrimmed( devicePath + "idProduct" ) );
      dev.setProduct( UsbDeviceScanner.readFileTrimmed( devicePath + "product" ) );
      dev.setManufacturer( UsbDeviceScanner.readFileTrimmed( devicePath + "manufacturer" ) );
      dev.setSerial( UsbDeviceScanner.readFileTrimmed( devicePath + "serial" ) );
      dev.setSpeed( UsbDeviceScanner.readFileTrimmed( devicePath + "speed" ) );
      dev.setIdVendor( UsbDeviceScanner.readFileTrimmed( devicePath + "idVendor" ) );
      dev.setVersion( UsbDeviceScanner.readFileTrimmed( devicePath + "version" ) );

      // ignore entries without a bus or device number
      if( dev.getBusnum().length() <= 0 || dev.getDevnum().length() <= 0 )
      {
        // A missing attribute file yields an empty string, so an entry without both numbers never
        // enters the map.
        continue;
      }

      // The folder name is the key; names are unique within one listing, so entries from a single
      // scan never overwrite each other.
      java.lang.String key = usbDevice.getName();
      devices.put( key, dev );
    }

    return devices;
  }
}
