/*
 * Runnable that copies the activity's current log text into logDialog as its message. A null log
 * text leaves the message that is shown unchanged.
 */
package com.zaltenor.zihome.service;

final class MessageUpdater implements Runnable {
    final ZihomeServiceMainActivity activity;

    MessageUpdater(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * To update log message
     */
    @Override
    public final void run() {
        final String logText = activity.getLogText();
        if (logText != null) {
            activity.logDialog.setMessage(logText);
        }
    }
}
