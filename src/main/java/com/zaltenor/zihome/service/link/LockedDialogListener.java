/*
 * Dialog button handler that only shows a long toast with the locked-situation string, read
 * through the manager's context; which button was pressed is ignored.
 */
package com.zaltenor.zihome.service.link;

import com.zaltenor.zihome.service.R;

public final class LockedDialogListener implements android.content.DialogInterface.OnClickListener
{
  final ZibaseManager manager;

  public LockedDialogListener( ZibaseManager manager )
  {
    this.manager = manager;
  }

  @Override
  public final void onClick( android.content.DialogInterface dialog, int whichButton )
  {
    java.lang.String message = this.manager.context.getResources().getString( R.string.locked_situation );
    android.widget.Toast.makeText( this.manager.context, message, android.widget.Toast.LENGTH_LONG ).show();
  }
}
