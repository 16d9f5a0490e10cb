/*
 * Touch handler that sets exitConfirmed when the secondary mouse button is down. Any other touch
 * is forwarded: it sends the coordinates to the server and, once the options menu exists, shows
 * the action bar and refreshes.
 */
package com.zaltenor.zihome.service;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class RightClickTouchListener implements View.OnTouchListener {
    final ZihomeServiceMainActivity activity;

    RightClickTouchListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Detect right click; otherwise send the touch position and show the action bar
     *
     * @param v      View object
     * @param event  motion event
     * @return true
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        int buttonState = event.getButtonState();
        // A plain finger touch has button state 0, so it takes the forwarding branch.
        if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0) {
            Log.d("Zihome", "right button!");
            activity.exitConfirmed = true;

        } else {
            // Only a primary button press clears the flag. A finger touch leaves exitConfirmed as
            // it was.
            if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) activity.exitConfirmed = false;
            // The coordinates are floats, so a touch at x 120.5, y 300 sends "TOUCH : 120.5
            // 300.0". This happens for each event that reaches the handler, moves included.
            ZihomeServiceMainActivity.server.sendText("TOUCH : " + event.getX() + " " + event.getY() + "\n");
            Log.d("Zihome", "onCreateOptionsMenuExecuted=" + activity.menuCreated);
            Log.d("Zihome", "bar=" + activity.actionBar);
            if (activity.menuCreated && activity.actionBar != null) {
                activity.actionBar.show();
                ZihomeServiceMainActivity.refreshOnTouch(activity, activity.mainHandler);
            }
        }
        // Returning true consumes every event, so the view's own touch handling never runs.
        return true;
    }
}
