package com.zaltenor.zihome.service.link;

/**
 * Uses two loopback sockets: dataPort carries data both ways, and logPort only feeds a capped,
 * newest-first line log.
 */
public final class SerialConsole
{
  public static interface UpdateListener
  {
    public void onBytes( byte[] message );

    public void onChanged();
  }

  java.lang.String lastMessage;
  final java.util.List<java.lang.String> lines = new java.util.ArrayList<java.lang.String>();
  int receivedChunkCount = 0;
  int lineCount = 0;
  UpdateListener callback; // can be null

  private SocketLink primaryLink;
  private SocketLink secondaryLink;
  private SocketLink.LinkListener textListener = new PrimaryDataListener( this );
  private SocketLink.LinkListener lineListener = new SecondaryLineListener( this );

  public SerialConsole( UpdateListener callback, int dataPort, int logPort )
  {
    this.callback = callback;
    // dataPort: data forwarded to the callback, also used for sending
    this.primaryLink = new SocketLink( this.textListener, dataPort );

    // logPort: received lines are kept in the log
    this.secondaryLink = new SocketLink( this.lineListener, logPort );

    // Each start waits on its own thread for one client. Text sent before the dataPort client
    // connects is dropped by SocketLink.write.
    this.primaryLink.start();
    this.secondaryLink.start();

    this.lastMessage = "";
  }

  /**
   * Returns the received lines, newest first, one per line.
   */
  public final java.lang.String getText()
  {
    // Holds the same lock as SecondaryLineListener, so the list cannot change while it is being
    // joined.
    synchronized( lines )
    {
      java.lang.String result = "";
      for( int i = 0; i < lines.size(); i++ )
      {
        java.lang.String line = lines.get( i );
        result = result + line + "\n";
      }

      return result;
    }
  }

  public final void sendText( java.lang.String txt )
  {
    txt = txt.replaceAll( "\n", "" );
    txt = txt.replaceAll( "\r", "" );

    // Longer texts become 349 chars plus " [...]": 355 chars, or 356 bytes with the newline for
    // ASCII text.
    if( txt.length() > 350 )
    {
      txt = txt.substring( 0, 349 ) + " [...]";
    }
    txt = txt + "\n";
    // Uses the platform default charset; sendTextLatin1 writes one byte per char instead.
    byte[] inputMessageBytes = txt.getBytes();

    this.primaryLink.write( inputMessageBytes, inputMessageBytes.length );
  }

  public final void sendTextLatin1( java.lang.String txt )
  {
    txt = txt.replaceAll( "\n", "" );
    txt = txt.replaceAll( "\r", "" );

    if( txt.length() > 350 )
    {
      txt = txt.substring( 0, 349 ) + " [...]";
    }
    txt = txt + "\n";
    try
    {
      byte[] inputMessageBytes = txt.getBytes( "ISO-8859-1" );
      this.primaryLink.write( inputMessageBytes, inputMessageBytes.length );
    }
    catch( java.io.UnsupportedEncodingException e )
    {
      e.printStackTrace();
    }
  }
}
