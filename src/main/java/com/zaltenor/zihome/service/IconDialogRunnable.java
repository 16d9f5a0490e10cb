/*
 * Shows the same title-less, non-cancelable dial_icon dialog with the given text. Its YES, NO and
 * close buttons report "YES", "NO" or "CANCEL" to the first web view under the given callback key,
 * rather than to the server. It creates a Dialog, so it runs on the UI thread.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

final class IconDialogRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final String text;
    /**
     * The key is handed unchanged to each of the three listeners, and each passes it to
     * sendDialogResult with its own answer string.
     */
    private final String callbackKey;

    IconDialogRunnable(final ZihomeServiceMainActivity activity, final String text, final String callbackKey) {
        this.activity = activity;
        this.text = text;
        this.callbackKey = callbackKey;
    }

    @Override
    public final void run() {
        final View inflate = LayoutInflater.from(ZihomeServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);
        final Dialog dial = new Dialog(ZihomeServiceMainActivity.appContext);
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(inflate);
        // The dialog cannot be canceled, so back press and outside taps do nothing. It closes
        // through one of the three listeners, and each of them attempts to send a result.
        dial.setCancelable(false);
        dial.show();
        // Sizes the window to wrap its content in both directions.
        dial.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView question = inflate.findViewById(R.id.draw_text);
        question.setText(text);

        final Button callbackBtnYes = inflate.findViewById(R.id.l_button_dial);
        callbackBtnYes.setOnClickListener(new IconDialogYesListener(this, dial, callbackKey));

        final Button callbackBtnNo = inflate.findViewById(R.id.m_button_dial);
        callbackBtnNo.setOnClickListener(new IconDialogNoListener(this, dial, callbackKey));

        final ImageButton closeButton = inflate.findViewById(R.id.image_close);
        closeButton.setOnClickListener(new IconDialogCancelListener(this, dial, callbackKey));
    }
}
