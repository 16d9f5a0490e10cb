/*
 * Holds the text read from one USB device's attribute files and carries it through a Parcel. The
 * Parcel constructor and writeToParcel handle the same fourteen strings in the same order. Any
 * field that is added, removed or moved must change in both places, or values shift into the wrong
 * fields. Only bus number, device number, manufacturer and product have getters; the other values
 * are set by the scanner and otherwise only travel through the parcel.
 */
package com.zaltenor.zihome.service.usb;

import android.os.Parcel;
import android.os.Parcelable;

public final class UsbDeviceInfo implements Parcelable
{
  private java.lang.String idVendor;
  private java.lang.String serial;
  private java.lang.String busnum;
  private java.lang.String version;
  private java.lang.String bDeviceClass;
  private java.lang.String bDeviceProtocol;
  private java.lang.String bDeviceSubClass;
  private java.lang.String bMaxPower;
  private java.lang.String idProduct;
  private java.lang.String manufacturer;
  private java.lang.String product;
  private java.lang.String speed;
  private java.lang.String devnum;
  private java.lang.String path;

  /**
   * Android uses this creator to rebuild instances and arrays from a Parcel; it delegates to the
   * Parcel constructor.
   */
  public static final Parcelable.Creator<UsbDeviceInfo> CREATOR = new UsbDeviceInfoCreator();

  /**
   * Leaves every field null until the setters run; the scanner calls all fourteen setters.
   */
  public UsbDeviceInfo( )
  {
  }

  /**
   * Reads in exactly the order writeToParcel writes: vendor, product id, product, manufacturer,
   * serial, speed, class, protocol, power, subclass, bus, device number, version and path.
   */
  public UsbDeviceInfo( Parcel in )
  {
    this.idVendor = in.readString();
    this.idProduct = in.readString();
    this.product = in.readString();
    this.manufacturer = in.readString();
    this.serial = in.readString();
    this.speed = in.readString();
    this.bDeviceClass = in.readString();
    this.bDeviceProtocol = in.readString();
    this.bMaxPower = in.readString();
    this.bDeviceSubClass = in.readString();
    this.busnum = in.readString();
    this.devnum = in.readString();
    this.version = in.readString();
    this.path = in.readString();
  }

  public final void setIdVendor( java.lang.String idVendor )
  {
    this.idVendor = idVendor;
  }

  public final void setSerial( java.lang.String serial )
  {
    this.serial = serial;
  }

  /**
   * Null on a fresh instance. Values set by the scanner are never null, because readFileTrimmed
   * returns an empty string on failure.
   */
  public final java.lang.String getBusnum()
  {
    return busnum;
  }

  public final void setBusnum( java.lang.String busnum )
  {
    this.busnum = busnum;
  }

  public final void setVersion( java.lang.String version )
  {
    this.version = version;
  }

  public final void setBDeviceClass( java.lang.String deviceClass )
  {
    bDeviceClass = deviceClass;
  }

  public final void setBDeviceProtocol( java.lang.String deviceProtocol )
  {
    bDeviceProtocol = deviceProtocol;
  }

  public final void setIdProduct( java.lang.String idProduct )
  {
    this.idProduct = idProduct;
  }

  public final java.lang.String getManufacturer()
  {
    return manufacturer;
  }

  public final void setManufacturer( java.lang.String manufacturer )
  {
    this.manufacturer = manufacturer;
  }

  public final java.lang.String getProduct()
  {
    return product;
  }

  public final void setProduct( java.lang.String product )
  {
    this.product = product;
  }

  public final void setSpeed( java.lang.String speed )
  {
    this.speed = speed;
  }

  public final java.lang.String getDevnum()
  {
    return devnum;
  }

  public final void setDevnum( java.lang.String devnum )
  {
    this.devnum = devnum;
  }

  public final void setBMaxPower( java.lang.String maxPower )
  {
    bMaxPower = maxPower;
  }

  public final void setBDeviceSubClass( java.lang.String deviceSubClass )
  {
    bDeviceSubClass = deviceSubClass;
  }

  public final void setPath( java.lang.String path )
  {
    this.path = path;
  }

  /* 
   * @see android.os.Parcelable#describeContents()
   * 
   * {@inheritDoc}
   */
  @Override
  public final int describeContents()
  {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  /* 
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   * 
   * {@inheritDoc}
   */
  @Override
  public final void writeToParcel( Parcel dest, int flags )
  {
    // The order must match the Parcel constructor. writeString and readString also carry null
    // values.
    dest.writeString( this.idVendor );
    dest.writeString( this.idProduct );
    dest.writeString( this.product );
    dest.writeString( this.manufacturer );
    dest.writeString( this.serial );
    dest.writeString( this.speed );
    dest.writeString( this.bDeviceClass );
    dest.writeString( this.bDeviceProtocol );
    dest.writeString( this.bMaxPower );
    dest.writeString( this.bDeviceSubClass );
    dest.writeString( this.busnum );
    dest.writeString( this.devnum );
    dest.writeString( this.version );
    dest.writeString( this.path );
  }
}
