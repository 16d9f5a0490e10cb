/*
 * Builds and shows a title-less, non-cancelable dialog from the dial_icon layout with the given
 * message. Its three buttons get listeners that dismiss it, and the YES and NO listeners also send
 * an ANSWER line to the server. It creates and shows a Dialog, so it must run on the UI thread.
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

final class AnswerDialogRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final String message;

    AnswerDialogRunnable(final ZihomeServiceMainActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * Inflate dial and display it
     *
     */
    @Override
    public final void run() {
        final View inflate = LayoutInflater.from(ZihomeServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);
        final Dialog dial = new Dialog(ZihomeServiceMainActivity.appContext);
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(inflate);
        // The dialog cannot be canceled, so back press and outside taps leave it open and one of
        // the three buttons has to close it.
        dial.setCancelable(false);
        dial.show();
        // Sizes the dialog window to wrap its content in both directions.
        dial.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView messageView = inflate.findViewById(R.id.draw_text);
        messageView.setText(message);

        // l_button_dial acts as the YES button and m_button_dial as the NO button, going by the
        // listeners attached to them.
        final Button yesButton = inflate.findViewById(R.id.l_button_dial);
        yesButton.setOnClickListener(new AnswerYesListener(this, dial));

        final Button noButton = inflate.findViewById(R.id.m_button_dial);
        noButton.setOnClickListener(new AnswerNoListener(this, dial));

        final ImageButton closeButton = inflate.findViewById(R.id.image_close);
        closeButton.setOnClickListener(new AnswerCloseListener(this, dial));
    }
}
