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
		String out = "TRACE -"+page.pageLabel+"Script - Scenario '"+page.scenarioName+"' triggered by '"+page.triggerName+"' -  " + 
				message + " -- From line "+ lineNumber + " of file"; 
		String out2 = "TRACE -Source- "+sourceID;        		
		
		if(out.length() < 350)
			page.logger.sendText(out+"\n");
		if(!out2.contains("about:blank") && out2.length() < 350)
		{
			if(out2.contains("<"))
				out2 = out2.replaceAll("<", "_");        			        			    	
			if(out2.contains(">"))
				out2 = out2.replaceAll(">", "_");        			    	        			    		
			if(out2.contains("\n"))   
				out2 = out2.replaceAll("\n", " ");
			try {
				out2 = URLDecoder.decode(out2, "UTF-8");
				page.logger.sendText(out2+"\n");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();					
			}
		}       		
		if(page.showErrorToast) {
			out = page.pageLabel + message + "  Line: "+ lineNumber ; 
			Toast.makeText(page.context,out, 1).show();		   		
			page.showErrorToast = false;
		}				
		
	}
}
