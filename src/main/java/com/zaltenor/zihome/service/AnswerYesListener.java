/*
 * Click handler for the answer dialog's YES button. It dismisses the dialog first, then sends
 * "ANSWER : YES" and a newline through the static server object, so the dialog is closed even if
 * the send fails.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class AnswerYesListener implements View.OnClickListener {
    final AnswerDialogRunnable owner;
    private final Dialog dialog;

    AnswerYesListener(final AnswerDialogRunnable owner, final Dialog dial) {
        this.owner = owner;
        this.dialog = dial;
    }

    /**
     * When the YES button is clicked
     *
     * @param v View object
     */
    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        ZihomeServiceMainActivity.server.sendText("ANSWER : YES\n");
    }
}
