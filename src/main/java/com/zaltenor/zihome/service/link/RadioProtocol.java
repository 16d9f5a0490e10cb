/*
 * Seven protocol constants; the enum has no fields or behaviour.
 */
package com.zaltenor.zihome.service.link;

public enum RadioProtocol
{

  ZWAVE, ENOCEAN, RFXCOM, RS232SERIAL, RFPLAYER, RFMBUS, TELEINFO

}
