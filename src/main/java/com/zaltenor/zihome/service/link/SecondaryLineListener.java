/*
 * Turns each chunk read on the console's log socket into a UTF-8 line stamped with the local time,
 * puts it at the front of the console's shared list, keeps at most 100 lines, then tells the
 * callback to refresh. State changes are ignored.
 */
package com.zaltenor.zihome.service.link;

final class SecondaryLineListener implements SocketLink.LinkListener
{
  final SerialConsole console;

  SecondaryLineListener( SerialConsole console )
  {
    this.console = console;
  }

  @Override
  public final void onStateChanged( ConnectionState state )
  {
    // ignore
  }

  @Override
  public final void onBytes( byte[] message )
  {
    java.lang.String text;

    this.console.lineCount++;
    // The list is locked because getText reads it on another thread, and the add and the trim
    // happen under the same lock.
    synchronized( this.console.lines )
    {

      try
      {
        text = new java.lang.String( message, "UTF-8" );
        java.lang.String time = new java.text.SimpleDateFormat( "HH:mm:ss" ).format( new java.util.Date() );
        this.console.lines.add( 0, "(" + time + ") " + text );
      }
      catch( java.io.UnsupportedEncodingException e )
      {
        this.console.lines.add( 0, "(" + this.console.lineCount + ") UnsupportedEncodingException" );
        e.printStackTrace();
      }

      // drop off
      if( this.console.lines.size() > 100 )
      {
        // Each call adds one line, so removing index 100 brings the size back from 101 to 100 and
        // drops the oldest line.
        this.console.lines.remove( 100 );
      }
    }

    // notify the callback, if one is set
    if( this.console.callback != null )
    {
      this.console.callback.onChanged();
    }
  }
}
