/*
 * Rebuilds UsbDeviceInfo objects from a Parcel through its Parcel constructor, and creates arrays
 * of empty slots for Android's parceling.
 */
package com.zaltenor.zihome.service.usb;

import android.os.Parcel;
import android.os.Parcelable;

final class UsbDeviceInfoCreator implements Parcelable.Creator
{
  @Override
  public final UsbDeviceInfo createFromParcel( Parcel in )
  {
    return new UsbDeviceInfo( in );
  }

  @Override
  public final UsbDeviceInfo[] newArray( int size )
  {
    return new UsbDeviceInfo[ size ];
  }
}
