/*
 * Click handler for the icon-label dialog's YES button. It dismisses the dialog, then sends
 * "ANSWER : YES" and a newline through the static server object.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class IconLabelYesListener implements View.OnClickListener {
    final IconLabelDialogRunnable owner;
    private final Dialog dialog;

    IconLabelYesListener(final IconLabelDialogRunnable owner, final Dialog dial) {
        this.owner = owner;
        this.dialog = dial;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        ZihomeServiceMainActivity.server.sendText("ANSWER : YES\n");
    }
}
