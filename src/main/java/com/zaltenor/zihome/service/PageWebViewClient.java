/*
 * Handles the end of a page load for a WebPage. It reports and clears any pending JavaScript stop
 * count, and it flushes the first event queue when this page is the active event-queue page. It
 * then calls logReady.
 */
package com.zaltenor.zihome.service;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class PageWebViewClient extends WebViewClient {
	
	final WebPage page;
	
	PageWebViewClient(WebPage webPage) {
		this.page = webPage;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{        		
		// In case of previous error, page load request may already trigger JavaScript termination        		
		if(page.pendingJsStops != 0) {
			String out = page.pageLabel+"Previous Javascript Stopped !";
			Toast.makeText(page.context,out, Toast.LENGTH_SHORT).show();	
			page.logger.sendText("INFO : Previous Javascript Stopped!"+page.pageLabel+"\n");				
		} 
		page.pendingJsStops = 0;      
		// If current triggered web page is the event queue web page active => flush events from past !
		if(ZihomeServiceMainActivity.eventQueueActive && 
		   ZihomeServiceMainActivity.activeWebView == page.pageId ) {
			// clear queue till end of processing pending ! loose previous event depending on scenario
			ZihomeServiceMainActivity.eventQueues[0].clear();
		}
		Log.d("Zihome", "onPageFinished!");
		page.logReady();
	}
}
