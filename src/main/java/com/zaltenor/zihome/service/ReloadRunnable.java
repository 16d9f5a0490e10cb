package com.zaltenor.zihome.service;

final class ReloadRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;

    ReloadRunnable(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reloads the upgrade title and refreshes the upgrade status when option 11 is shown
     */
    @Override
    public final void run() {
        // The title is always reloaded; the status refresh runs only while option 11 is the
        // current index.
        activity.firmwareUpgradeTitle = activity.getUpgradeTitle(activity.menuRef);
        if (activity.optionIndex == 11) {
            ZihomeServiceMainActivity.refreshUpgradeStatus(activity);
        }
    }
}
