/*
 * Prepares the device's data folders, fills them from bundled asset folders and from an older data
 * folder, and starts the native core. The constructor does all of the file work in order: it
 * creates each folder, copies the asset folders, then copies old files across. NativeStarter later
 * reads the ports, the extra argument and the numeric parameters that callers put in the public
 * fields. Copy failures are logged instead of thrown, so construction finishes even when assets or
 * old files are missing.
 */
package com.zaltenor.zihome.service.link;

import com.zaltenor.zihome.service.R;
import com.zaltenor.zihome.service.ZihomeServiceMainActivity;
import com.zaltenor.zihome.service.c.ZibaseC;

public final class ZibaseManager
{
  public android.content.Context context;
  /**
   * Makes the restore toast appear at most once per manager, however many old files are copied.
   */
  private boolean oldFilesNotified = false;
  public float floatParam;
  public int intParam1;
  public int intParam2;
  public int intParam3;
  public int intParam4;
  public java.lang.String extraArg;
  /**
   * True only when listing and copying every file of the files asset folder succeeded, as reported
   * by copyAssetDir.
   */
  public boolean filesCopied;

  int[] portList;

  /**
   * Loads the native library before any native call, builds a device identifier, and passes it to
   * startZibase together with the data path, the language, the ports and the public parameters.
   */
  public final class NativeStarter implements java.lang.Runnable
  {
    @Override
    public final void run()
    {
      System.loadLibrary( "zibluezihomecore" );

      // Concatenating null with an empty string yields the text "null", so both of these are the
      // same fixed string.
      java.lang.String macAddress = null + "";
      java.lang.String btSerial = null + "";
      // Because of the "" prefix, a null Android ID becomes the text "null" and hashCode can still
      // be called on it.
      java.lang.String androidId = "" + android.provider.Settings.Secure.getString( ZibaseManager.this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
      // The high half comes from the Android ID's hash. The low half combines the hashes of the
      // two fixed strings, the first shifted left by 32, so the identifier varies between devices
      // only through the Android ID.
      java.util.UUID deviceUuid = new java.util.UUID( (long) androidId.hashCode(), (long) macAddress.hashCode() << 32 | (long) btSerial.hashCode() );

      java.lang.String deviceId = deviceUuid.toString();

      android.util.Log.d( "Zihome", "---------------androidId: " + androidId );
      android.util.Log.d( "Zihome", "--------------------------------final deviceId: " + deviceId );

      java.lang.String lang = ZibaseManager.getLanguage();

      ZibaseC.startZibase( deviceId, ZihomeServiceMainActivity.zihomeDataPath, lang, ZibaseManager.this.portList, ZibaseManager.this.extraArg, ZibaseManager.this.intParam1, ZibaseManager.this.intParam2, ZibaseManager.this.floatParam, ZibaseManager.this.intParam3, ZibaseManager.this.intParam4 );
    }
  }

  public static Thread zibaseThread;

  /**
   * The context's assets and resources are used during construction, for the asset copies and the
   * toasts.
   */
  public ZibaseManager( int[] portList, android.content.Context context )
  {
    this.portList = portList;
    this.context = context;

    // Every folder path is a static field of the main activity and must already be set. Each
    // missing folder is created with its parents before any copy starts.
    java.io.File folder = new java.io.File( ZihomeServiceMainActivity.zihomeDataPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.userFilesPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.userScriptsPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.cachePath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.databasesPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.userFacesPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.zwaveDefsPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.zwaveUpgradesPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    folder = new java.io.File( ZihomeServiceMainActivity.bluetoothPath );
    if( !folder.exists() )
    {
      folder.mkdirs();
    }

    // copy the asset folders to the data folders
    boolean filesCopied = this.copyAssetDir( "files", ZihomeServiceMainActivity.zihomeDataPath, false, true );

    // Scripts, databases and faces overwrite existing targets and log failures. The last two
    // folders keep targets that have a .lock file and copy without logging.
    this.copyAssetDir( "userscripts", ZihomeServiceMainActivity.userScriptsPath, false, true );
    this.copyAssetDir( "databases", ZihomeServiceMainActivity.databasesPath, false, true );
    this.copyAssetDir( "usersfaces", ZihomeServiceMainActivity.userFacesPath, false, true );
    this.copyAssetDir( "zwavedefs", ZihomeServiceMainActivity.zwaveDefsPath, true, false );
    this.copyAssetDir( "zwaveupgrades", ZihomeServiceMainActivity.zwaveUpgradesPath, true, false );

    // Only the result for the files folder is stored; the other copy results are discarded.
    this.filesCopied = filesCopied;
    try
    {
      this.copyOldFiles();
    }
    catch( java.io.IOException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns the default locale's language code in lower case, for example "fr" for a French
   * locale, and falls back to "us" when the language is null.
   */
  public static java.lang.String getLanguage()
  {
    java.lang.String language = java.util.Locale.getDefault().getLanguage();

    if( language == null )
    {
      language = "us";
    }
    android.util.Log.i( "Zihome", "lang=" + language );
    return language.toLowerCase();
  }

  /**
   * Copies in 1024-byte steps until end of stream, then closes both streams. Any exception is
   * logged and not rethrown.
   */
  public static void copyStream( java.io.InputStream input, java.io.OutputStream output )
  {
    try
    {
      byte buffer[] = new byte[ 1024 ];
      int size;
      while( (size = input.read( buffer )) != -1 )
      {
        output.write( buffer, 0, size );
      }
      input.close();
      output.flush();
      output.close();
    }
    catch( java.lang.Exception e )
    {
      android.util.Log.e( "tag", e.getMessage() );
    }
  }

  /**
   * Encodes the command as ISO-8859-1, one byte per character, and hands the bytes and their
   * length to the native layer. Characters outside that set are replaced during encoding.
   */
  public static void sendCommand( java.lang.String command )
  {
    byte[] inputMessageBytes;
    try
    {
      inputMessageBytes = command.getBytes( "ISO-8859-1" );
      ZibaseC.cmdFromJavaIsoBytes( inputMessageBytes, inputMessageBytes.length );
    }
    catch( java.io.UnsupportedEncodingException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * sourceDir and targetDir are directory prefixes joined directly to fileName. Only the destination directory
   * is checked, an existing target is overwritten, and any failure yields false.
   */
  private static boolean copyFileTo( java.lang.String sourceDir, java.lang.String fileName, java.lang.String targetDir )
  {
    try
    {
      boolean dir = new java.io.File( targetDir ).exists();
      if( dir )
      {
        // Both streams are closed on every path, also when opening or copying fails.
        try( java.io.InputStream is = new java.io.FileInputStream( sourceDir + fileName );
             java.io.OutputStream os = new java.io.FileOutputStream( targetDir + fileName ) )
        {
          byte buffer[] = new byte[ 1024 ];
          int size;
          while( (size = is.read( buffer )) != -1 )
          {
            os.write( buffer, 0, size );
          }
          os.flush();
          return true;
        }
      }
      else
      {
        android.util.Log.e( "Zihome", " Dest Dir " + targetDir + " lacks..." );
        return false;
      }
    }
    catch( java.io.FileNotFoundException e )
    {
      android.util.Log.e( "Zihome", e.getMessage() );
    }

    catch( java.lang.Exception e )
    {
      android.util.Log.e( "Zihome", e.getMessage() );
    }
    return false;
  }

  /**
   * Copies every file of one asset folder into outputPath. The file name is appended directly to
   * outputPath, so it must end with a separator. With ifOverrideCheckLockFile, a target whose name
   * plus .lock exists is kept and a short toast names it. ifReportWarningOnError only controls
   * logging. Returns false if the listing or any single copy fails, and true otherwise, including
   * for an empty folder.
   */
  private boolean copyAssetDir( java.lang.String inputDirName, java.lang.String outputPath, boolean ifOverrideCheckLockFile, boolean ifReportWarningOnError )
  {
    boolean result = true;

    android.content.res.AssetManager assetManager = this.context.getAssets();

    java.lang.String[] files = null;
    try
    {
      files = assetManager.list( inputDirName );
    }
    catch( java.io.IOException e )
    {
      android.util.Log.e( "Zihome", "Failed to get asset file list.", e );
      result = false;
    }

    if( files != null )
    {
      for( java.lang.String filename : files )
      {
        // The asset stream is closed on every path, also for skipped names and on errors.
        try( java.io.InputStream in = assetManager.open( inputDirName + "/" + filename ) )
        {
          // This is a substring test, so a name such as a.xml.bak is skipped too, although its
          // asset stream was already opened.
          if( !filename.contains( ".xml" ) ) // .xml files are not copied
          {
            java.lang.String outputFileName = outputPath + filename;

            if( ifOverrideCheckLockFile )
            {
              java.lang.String lockFileName = outputPath + filename + ".lock";
              boolean lock = new java.io.File( lockFileName ).exists();
              if( lock )
              {
                java.lang.String warning = "Warning: File " + filename + " is locked by user";
                android.widget.Toast.makeText( this.context, warning, android.widget.Toast.LENGTH_SHORT ).show();
                continue;
              }
            }

            java.io.File outputFile = new java.io.File( outputFileName );
            outputFile.exists();
            // An existing target is truncated and overwritten.
            try( java.io.OutputStream out = new java.io.FileOutputStream( outputFile ) )
            {
              drainStream( in, out );
              out.flush();
            }
          }
        }
        catch( java.io.IOException e )
        {
          if( ifReportWarningOnError )
          {
            java.lang.String warning = "Failed to copy asset file: " + filename;
            android.util.Log.e( "Zihome", warning, e );
          }
          // One failed file does not stop the loop, and later files are still copied.
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Copies the files and user scripts of the old data folder into the new data folder when
   * they are not there yet.
   * 
   * @throws java.io.IOException
   */
  private void copyOldFiles() throws java.io.IOException
  {
    // zodiacertificates.dat is the trigger. The other four files and the scripts are copied only
    // when it was copied in this run, that is, when it existed in the old folder and not yet in
    // the new one.
    boolean copied = this.copyOldFile( "zodiacertificates.dat" );
    if( copied )
    {
      this.copyOldFile( "zodiascenarios.dat" );
      this.copyOldFile( "zodiaconfigvarscals.dat" );
      this.copyOldFile( "zodiadesc.dat" );
      this.copyOldFile( "zodialabels.dat" );

      // copy user scripts
      java.lang.String[] files = new java.io.File( ZihomeServiceMainActivity.zibaseDataPath + "userscripts/" ).list();
      // File.list returns null when the old scripts folder is missing or unreadable, and then
      // nothing is copied.
      if( files != null )
      {
        for( java.lang.String filename : files )
        {
          android.util.Log.d( "Zihome", "Will copy file: " + filename );
          try
          {
            java.io.InputStream in;
            java.lang.String path = ZihomeServiceMainActivity.zibaseDataPath + "userscripts/" + filename;
            android.util.Log.d( "Zihome", "infile loc: " + path );

            in = new java.io.FileInputStream( path );
            path = ZihomeServiceMainActivity.zihomeDataPath + "userscripts/" + filename;
            android.util.Log.d( "Zihome", "outfile loc: " + path );

            java.io.File outputFile = new java.io.File( path );
            // Scripts that already exist in the new folder are kept and not overwritten.
            if( !outputFile.exists() )
            {
              // Both streams are closed on every path, also when opening or writing fails.
              try( java.io.OutputStream out = new java.io.FileOutputStream( outputFile ) )
              {
                drainStream( in, out );
                out.flush();
              }
              finally
              {
                // The input is closed here even when creating or writing the output fails.
                in.close();
              }
              android.util.Log.d( "Zihome", "outfile copied: " + path );
            }
            else
            {
              in.close();
              android.util.Log.d( "Zihome", "outfile already exists: " + path );
            }
          }
          catch( java.io.IOException e )
          {
            java.lang.String warning = "Failed to copy file: " + filename;
            android.util.Log.e( "tag", warning, e );
          }
        }
      }
    }
    else
    {
      android.util.Log.d( "Zihome", "No old OldZibaseMultiFiles" );
    }
  }

  /**
   * Copies until end of stream without flushing or closing, so the callers keep ownership of both
   * streams.
   */
  private static void drainStream( java.io.InputStream in, java.io.OutputStream out ) throws java.io.IOException
  {
    byte buffer[] = new byte[ 1024 ];
    int size;
    while( (size = in.read( buffer )) != -1 )
    {
      out.write( buffer, 0, size );
    }
  }

  /**
   * Returns true once it has copied, or tried to copy, a file that exists only in the old folder.
   * The value does not depend on what copyFileTo returned.
   */
  private boolean copyOldFile( java.lang.String fileName )
  {
    boolean copied = false;
    java.io.File oldFile = new java.io.File( ZihomeServiceMainActivity.zibaseDataPath + fileName );
    java.io.File newFile = new java.io.File( ZihomeServiceMainActivity.zihomeDataPath + fileName );

    if( oldFile.exists() && !newFile.exists() )
    {
      // retrieve file
      android.util.Log.d( "Zihome", "copy " + fileName );
      copyFileTo( ZihomeServiceMainActivity.zibaseDataPath, fileName, ZihomeServiceMainActivity.zihomeDataPath );
      copied = true;
      if( !this.oldFilesNotified )
      {
        this.oldFilesNotified = true;
        java.lang.String msg = this.context.getResources().getString( R.string.retrieve_old_zibase_multi_files );
        android.widget.Toast.makeText( this.context, msg, android.widget.Toast.LENGTH_LONG ).show();
      }
    }
    return copied;
  }
}
