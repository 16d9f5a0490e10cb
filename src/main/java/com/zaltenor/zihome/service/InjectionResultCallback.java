/*
 * Receives the value returned by a JavaScript injection that PageLoader starts and logs it under
 * the Zihome tag after casting it to String.
 */
package com.zaltenor.zihome.service;

import android.util.Log;
import android.webkit.ValueCallback;

final class InjectionResultCallback implements ValueCallback {
	
	final PageLoader loader;

	InjectionResultCallback(PageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onReceiveValue(Object value) {
		String result = (String) value;
		Log.d("Zihome", "javascript injection return="+result);
	}
}
