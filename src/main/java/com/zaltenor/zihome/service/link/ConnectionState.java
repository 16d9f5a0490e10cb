package com.zaltenor.zihome.service.link;

/**
 * ServerAcceptThread sets WAITING, then either CONNECTED or ERROR.
 */
public enum ConnectionState
{
  NOT_START, WAITING, DISCONNECTED, WAITING_PERMISSION, CONNECTED, ERROR;
}
