/*
 * Click handler for the answer dialog's NO button. It dismisses the dialog, then sends "ANSWER :
 * NO" and a newline through the shared static server object.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class AnswerNoListener implements View.OnClickListener {
    final AnswerDialogRunnable owner;
    private final Dialog dialog;

    AnswerNoListener(final AnswerDialogRunnable owner, final Dialog dial) {
        this.owner = owner;
        this.dialog = dial;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        ZihomeServiceMainActivity.server.sendText("ANSWER : NO\n");
    }
}
