/*
 * Runnable that holds a label and a value and, when run, passes them to the activity's showPrompt,
 * so the prompt can be requested through a handler.
 */
package com.zaltenor.zihome.service;

final class StringPairRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final String label;
    private final String value;

    StringPairRunnable(final ZihomeServiceMainActivity activity, final String label, final String value) {
        this.activity = activity;
        this.label = label;
        this.value = value;
    }

    @Override
    public final void run() {
        activity.showPrompt(label, value);
    }
}
