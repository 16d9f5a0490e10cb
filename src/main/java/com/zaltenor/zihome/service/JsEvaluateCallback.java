/*
 * Result callback for the script evaluation that JsEvaluator starts; the returned value is
 * discarded.
 */
package com.zaltenor.zihome.service;

import android.webkit.ValueCallback;

final class JsEvaluateCallback implements ValueCallback {
	
	final JsEvaluator evaluator;

	JsEvaluateCallback(JsEvaluator jsEvaluator) {
		this.evaluator = jsEvaluator;
	}

	@Override
	public void onReceiveValue(Object value)  { }
}
