/*
 * Dialog button handler that deletes the given data file and, if present, its lock file, and then
 * shows a long toast asking the user to restart the app. The manager is held only for its context.
 */
package com.zaltenor.zihome.service.link;

import com.zaltenor.zihome.service.R;

public final class DeleteAndRestartListener implements android.content.DialogInterface.OnClickListener
{
  private final java.io.File dataFile;
  private final java.io.File lockFile;
  final ZibaseManager manager;

  public DeleteAndRestartListener( ZibaseManager manager, java.io.File dataFile, java.io.File lockFile )
  {
    this.manager = manager;
    this.dataFile = dataFile;
    this.lockFile = lockFile;
  }

  @Override
  public final void onClick( android.content.DialogInterface dialog, int whichButton )
  {
    this.dataFile.delete();
    if( this.lockFile.exists() )
    {
      this.lockFile.delete();
    }
    // The toast is shown whatever delete returned, so it appears even when a file stayed in place.
    android.widget.Toast.makeText( this.manager.context, this.manager.context.getResources().getString( R.string.restart_the_app ), android.widget.Toast.LENGTH_LONG ).show();
  }
}
