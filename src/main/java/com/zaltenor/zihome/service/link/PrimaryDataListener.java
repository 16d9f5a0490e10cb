package com.zaltenor.zihome.service.link;

final class PrimaryDataListener implements SocketLink.LinkListener
{
  final SerialConsole console;

  PrimaryDataListener( SerialConsole console )
  {
    this.console = console;
  }

  @Override
  public final void onStateChanged( ConnectionState state )
  {
    // ignore
  }

  /**
   * Runs only while a callback is set. receivedChunkCount then numbers each chunk, so a third chunk
   * "hello" gives lastMessage "(3) hello\n". Bytes are always decoded as UTF-8.
   */
  @Override
  public final void onBytes( byte[] message )
  {
    // forward the received data to the callback
    if( this.console.callback != null )
    {
      this.console.callback.onBytes( message );
      this.console.receivedChunkCount++;

      java.lang.String text;
      try
      {
        text = new java.lang.String( message, "UTF-8" );
        this.console.lastMessage = "(" + this.console.receivedChunkCount + ") " + text + "\n";
      }
      catch( java.io.UnsupportedEncodingException e )
      {
        this.console.lastMessage = "(" + this.console.receivedChunkCount + ") UnsupportedEncodingException \n";
        e.printStackTrace();
      }

      this.console.callback.onChanged();
    }
  }
}
