/*
 * Lays out the main screen from the current display metrics. It sizes and centres the central
 * icon, restores icon visibility, can reset the display and send the realtime dashboard, then
 * builds a screen-sized overlay bitmap and canvas for the paint view and applies the background
 * chosen by designIndex. The metrics go into the activity's shared displayMetrics, and the bitmap
 * and canvas are static, so each run replaces them.
 */
package com.zaltenor.zihome.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

final class LayoutAdjuster implements Runnable {
	
	private final boolean forceVisible;
	private final boolean resetState;
            
    final ZihomeServiceMainActivity activity;

	LayoutAdjuster(ZihomeServiceMainActivity activityArg, boolean forceVisible , boolean resetState) {
		this.activity = activityArg;
		this.forceVisible = forceVisible;
		this.resetState = resetState;
	}
	
	@Override
	public final void run() {

		// Measure screen
		activity.getWindowManager().getDefaultDisplay().getMetrics(activity.displayMetrics);
		final int screenWidth = activity.displayMetrics.widthPixels;
		final int screenHeight = activity.displayMetrics.heightPixels;
		// Image size scaled to screen density, and half of the height left beside it
		float imageWidth = 212f / (DisplayMetrics.DENSITY_DEFAULT / (activity.displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT));
		int restHeight = (int) ((screenHeight - imageWidth) / 2f);
		int imageFinalHeight;
		int imageFinalWidth;
		// Test smaller space first
		imageFinalHeight = 140;
		imageFinalWidth = 330;
		// The checks narrow in order, so a restHeight of 60 passes both and ends at 35 by 84,
		// while 748 keeps 140 by 330.
		if(restHeight<140) {
			imageFinalHeight = 70;
			imageFinalWidth = 165;
		}
		if(restHeight<70) {
			imageFinalHeight = 35;
			imageFinalWidth = 84;
		}

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageFinalWidth, imageFinalHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The width picked above only seeds the constructor; it is replaced here by the
		// density-scaled width, so only the picked height reaches the view.
		params.width = (int)imageWidth;
		// The top margin centres the icon in the band above the image, e.g. (748 - 140) / 2 = 304.
		params.setMargins(0, (restHeight - imageFinalHeight)/2, 0, 0);
		final View centralIcon;
		if(ZihomeServiceMainActivity.androidTv) {
			if(ZihomeServiceMainActivity.designIndex == 3) {
				centralIcon  = activity.findViewById(R.id.imageView_lighterTv);           
			} else {
				centralIcon  = activity.findViewById(R.id.imageViewTv);              
			}
		} else {
			if(ZihomeServiceMainActivity.designIndex == 3) {
				centralIcon  = activity.findViewById(R.id.imageView_lighter);           
			} else {
				centralIcon  = activity.findViewById(R.id.imageView);              
			}
		}
		centralIcon.setLayoutParams(params);  
		// show hidden icons
		centralIcon.setVisibility(View.VISIBLE);
		// Restore icons states to user choice
		final boolean iconsVisible;
		// forceVisible overrides the stored choice; otherwise a centralIconsHidden of 0 means
		// shown and any other value means hidden.
		if( forceVisible ) {
			iconsVisible = true;
		} else if(ZihomeServiceMainActivity.centralIconsHidden == 0 ) {
			iconsVisible = true;
		} else {
			iconsVisible = false;
		}
		ZihomeServiceMainActivity.setCentralIconState(activity, iconsVisible);
		if(resetState) {
			ZihomeServiceMainActivity.resetDisplay(activity);
			activity.sendRealtimeDashboard();
		}

		
		// Create a full /wide screen bitmap & Canvas to support overlay
		activity.paintView = activity.findViewById(R.id.imageViewPaint);     

		// A new ARGB_8888 bitmap is made on every run at 4 bytes per pixel, so 1080 by 1920 takes
		// about 8.3 million bytes.
		ZihomeServiceMainActivity.overlayBitmap = Bitmap.createBitmap( screenWidth,
				screenHeight, Bitmap.Config.ARGB_8888 );
		ZihomeServiceMainActivity.overlayCanvas = new Canvas( ZihomeServiceMainActivity.overlayBitmap );
		activity.paintView.setImageBitmap( ZihomeServiceMainActivity.overlayBitmap );            
		
		
		// Change design !
		RelativeLayout rootLayout = activity.findViewById(R.id.relative);
		// Designs 1 to 4 set a background; 0 or any other value leaves the current one untouched.
		switch (ZihomeServiceMainActivity.designIndex) {

		case 1:				
			rootLayout.setBackgroundResource(R.drawable.app_background2);
			break;
		case 2:
			rootLayout.setBackgroundResource(R.drawable.app_background3);
			break;
		case 3:
			rootLayout.setBackgroundResource(R.drawable.app_background4);
			break;
		case 4:
			rootLayout.setBackgroundResource(R.drawable.app_background5);
			break;
		case 0: 
		default:
			break;
		}
	}
}
