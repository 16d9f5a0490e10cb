/*
 * Forwards WebView console messages to the page's logger as a trace line naming the page, scenario
 * and trigger, plus a cleaned-up source line. The first message after each load is also shown as a
 * long toast.
 */
package com.zaltenor.zihome.service;

import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class PageChromeClient extends WebChromeClient {
	
	final WebPage page;
	
	PageChromeClient(WebPage webPage) {
		page = webPage;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID)
	{				
		String traceLine = "TRACE -"+page.pageLabel+"Script - Scenario '"+page.scenarioName+"' triggered by '"+page.triggerName+"' -  " + 
				message + " -- From line "+ lineNumber + " of file"; 
		String sourceLine = "TRACE -Source- "+sourceID;        		
		
		// Lines of 350 characters or more are dropped whole, not cut.
		if(traceLine.length() < 350)
			page.logger.sendText(traceLine+"\n");
		if(!sourceLine.contains("about:blank") && sourceLine.length() < 350)
		{
			// Angle brackets become underscores and newlines become spaces before URL-decoding,
			// which turns, for example, %20 in the source into a space.
			if(sourceLine.contains("<"))
				sourceLine = sourceLine.replaceAll("<", "_");        			        			    	
			if(sourceLine.contains(">"))
				sourceLine = sourceLine.replaceAll(">", "_");        			    	        			    		
			if(sourceLine.contains("\n"))   
				sourceLine = sourceLine.replaceAll("\n", " ");
			try {
				sourceLine = URLDecoder.decode(sourceLine, "UTF-8");
				page.logger.sendText(sourceLine+"\n");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();					
			}
		}       		
		// PageLoader sets showErrorToast to true for each load and it is cleared here, so there is
		// at most one toast per load.
		if(page.showErrorToast) {
			traceLine = page.pageLabel + message + "  Line: "+ lineNumber ; 
			Toast.makeText(page.context,traceLine, Toast.LENGTH_LONG).show();		   		
			page.showErrorToast = false;
		}				
		
	}
}
