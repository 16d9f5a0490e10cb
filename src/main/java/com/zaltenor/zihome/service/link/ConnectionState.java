package com.zaltenor.zihome.service.link;

/**
 * ServerAcceptThread sets WAITING, then either CONNECTED or ERROR; SocketLink's reader sets
 * DISCONNECTED once the client has closed its socket.
 */
public enum ConnectionState
{
  NOT_START, WAITING, DISCONNECTED, WAITING_PERMISSION, CONNECTED, ERROR;
}
