/*
 * Runnable that passes the activity's stored menuRef to its updateOptionsMenu, so the menu update
 * can be queued on a handler.
 */
package com.zaltenor.zihome.service;

final class ItemLoader implements Runnable {
    final ZihomeServiceMainActivity activity;

    ItemLoader(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.updateOptionsMenu(activity.menuRef);
    }
}
