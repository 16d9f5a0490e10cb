/*
 * Shows the dial_icon dialog with a label and an icon, which is looked up by name among the app's
 * drawables, scaled to 150 by 150 pixels and placed left of the label. The YES and NO buttons send
 * ANSWER lines to the server, while the close icon only dismisses the dialog. It builds and shows
 * a Dialog, so it runs on the UI thread.
 */
package com.zaltenor.zihome.service;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

final class IconLabelDialogRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final String iconName;
    private final String label;

    IconLabelDialogRunnable(final ZihomeServiceMainActivity activity, final String iconName, final String label) {
        this.activity = activity;
        this.iconName = iconName;
        this.label = label;
    }

    /**
     * Inflate dial_icon, set card icon and label
     *
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        final View inflate = LayoutInflater.from(ZihomeServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);
        final Dialog dial = new Dialog(ZihomeServiceMainActivity.appContext);
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(inflate);
        // The dialog cannot be canceled, so one of the three buttons has to close it.
        dial.setCancelable(false);
        dial.show();
        dial.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final TextView labelView = inflate.findViewById(R.id.draw_text);
        // getIdentifier resolves the name at run time in this package's drawable type. For
        // example, iconName "card" looks up R.drawable.card. It returns 0 when no drawable of that
        // name exists.
        final int resourceId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
        final Bitmap original = BitmapFactory.decodeResource(activity.getResources(), resourceId);
        // Scales to a fixed 150 by 150 pixels whatever the source aspect ratio. Passing true turns
        // on filtering for smoother scaling.
        final Bitmap resized = Bitmap.createScaledBitmap(original, 150, 150, true);
        final BitmapDrawable icon = new BitmapDrawable(activity.getResources(), resized);
        labelView.setText(label);
        // The icon goes in the left slot, sized from the drawable's own bounds, with no top, right
        // or bottom drawable.
        labelView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        final Button yesButton = inflate.findViewById(R.id.l_button_dial);
        yesButton.setOnClickListener(new IconLabelYesListener(this, dial));

        final Button noButton = inflate.findViewById(R.id.m_button_dial);
        noButton.setOnClickListener(new IconLabelNoListener(this, dial));

        final ImageButton closeButton = inflate.findViewById(R.id.image_close);
        closeButton.setOnClickListener(new IconLabelCloseListener(this, dial));
    }
}
