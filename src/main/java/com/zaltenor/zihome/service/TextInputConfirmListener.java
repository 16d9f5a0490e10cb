/*
 * Confirm-button handler for a text input dialog. It reads the EditText through readText and, if
 * the first web view exists, sends that text as the result for the stored title through
 * sendDialogResult.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputConfirmListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;
    private final EditText input;
    private final String title;

    TextInputConfirmListener(final ZihomeServiceMainActivity activity, final EditText input, final String title) {
        this.activity = activity;
        this.input = input;
        this.title = title;
    }

    /**
     * Sends the entered text back on confirmation
     *
     * @param dialog dialog
     * @param which  int
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The text is read at click time, so the value is whatever is in the field when the user
        // confirms.
        final String value = ZihomeServiceMainActivity.readText(input);
        // If webViews[0] is null, the entered text is dropped and nothing is reported.
        if (ZihomeServiceMainActivity.webViews[0] != null) ZihomeServiceMainActivity.sendDialogResult(activity, ZihomeServiceMainActivity.webViews[0], title, value);
    }
}
