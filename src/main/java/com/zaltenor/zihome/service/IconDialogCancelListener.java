/*
 * Click handler for the callback dialog's close icon. It dismisses the dialog and, if the first
 * web view exists, reports "CANCEL" for the stored callback key through sendDialogResult. If
 * webViews[0] is null, the dialog still closes but no result is sent.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.View;

final class IconDialogCancelListener implements View.OnClickListener {
    final IconDialogRunnable owner;
    private final Dialog dialog;
    private final String callbackKey;

    IconDialogCancelListener(final IconDialogRunnable owner, final Dialog dial, final String callbackKey) {
        this.owner = owner;
        this.dialog = dial;
        this.callbackKey = callbackKey;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
        if (ZihomeServiceMainActivity.webViews[0] != null) ZihomeServiceMainActivity.sendDialogResult(owner.activity, ZihomeServiceMainActivity.webViews[0], callbackKey, "CANCEL");
    }
}
