/*
 * Click handler for the icon-label dialog's close icon. It only dismisses the dialog and sends no
 * answer to the server.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class IconLabelCloseListener implements View.OnClickListener {
    final IconLabelDialogRunnable owner;
    private final Dialog dialog;

    IconLabelCloseListener(final IconLabelDialogRunnable owner, final Dialog dial) {
        this.owner = owner;
        this.dialog = dial;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
    }
}
