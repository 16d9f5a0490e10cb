/*
 * Runs a given JavaScript string in the page's WebView, and the result goes to a
 * JsEvaluateCallback that ignores it. An IllegalStateException from evaluateJavascript is shown as
 * a long toast on the page's context, and its stack trace is printed.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class JsEvaluator implements Runnable {
	private final String script;  	     
    final WebPage page;
    
    JsEvaluator(WebPage pageArg, String javascript) {
    		this.page   = pageArg;
    	    this.script = javascript; 
	}
           
    @Override
    public final void run() {
    	try {  	    		
	        page.webView.evaluateJavascript(script, new JsEvaluateCallback(this));
	    	    		
    	} catch (IllegalStateException e) {
    		final String err = "Error ! Android says :\n"+e; 
            Toast.makeText(page.context, err, Toast.LENGTH_LONG).show();
            e.printStackTrace();
    	}
	}
}
