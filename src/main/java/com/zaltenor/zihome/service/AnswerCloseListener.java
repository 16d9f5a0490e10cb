/*
 * Click handler for the answer dialog's close icon. It dismisses the dialog but, unlike the YES
 * and NO handlers, sends nothing to the server.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class AnswerCloseListener implements View.OnClickListener {
    final AnswerDialogRunnable owner;
    private final Dialog dialog;

    AnswerCloseListener(final AnswerDialogRunnable owner, final Dialog dial) {
        this.owner = owner;
        this.dialog = dial;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
    }
}
