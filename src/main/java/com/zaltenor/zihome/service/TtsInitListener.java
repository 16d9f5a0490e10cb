/*
 * Completes text-to-speech setup. On a successful engine init it sets the activity's tts to the
 * device's default locale, and it calls onTtsReady only if that language has data and is
 * supported. Every other outcome is only logged under the TTS tag.
 */
package com.zaltenor.zihome.service;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

final class TtsInitListener implements TextToSpeech.OnInitListener {

	final ZihomeServiceMainActivity activity;
	
	TtsInitListener(ZihomeServiceMainActivity activityArg) {
		this.activity = activityArg;
	}

	@Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = activity.tts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA ||
					result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "Lang missing data or lang not supported");
			} else {
				ZihomeServiceMainActivity.onTtsReady(activity);
			}
		} else {
			Log.e("TTS", "Init failed");
		}
	}
}
