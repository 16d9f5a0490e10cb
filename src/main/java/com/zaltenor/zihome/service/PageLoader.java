/*
 * Applies one pending request to a page's WebView. The request is one of three exclusive kinds,
 * tried in order: a one-shot JavaScript injection into the loaded page, a one-shot visibility
 * toggle, or a full load. The request comes from WebPage fields such as injectPending,
 * toggleVisibility, openFlags and basePath. A full load also does one-time WebView setup and sets
 * the status strings used in log lines. It sets urlLoaded so that later injections have a page to
 * target.
 */
package com.zaltenor.zihome.service;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

final class PageLoader implements Runnable {
    final WebPage page;

    PageLoader(WebPage pageArg) {
    	 page = pageArg;
	}
       
    @Override
    public final void run() {
        // Below API 17 no request is handled; only the error is logged.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	      page.logReady();
	      page.logger.sendText("ERROR : JELLY_BEAN_MR1 (4.2) is the minimal Android version to exec HTML5/JavaScript!\n");	    	
        } else {
	    		
	    	// Cleared on every run, so the injection label shows only when this run injects.
	    	page.injectionStatus = "";

    		if(page.injectPending != 0) {
    			
    			// Cleared first so the request is used up once, even when a check below rejects
    			// it.
    			page.injectPending = 0;
    			page.injectionStatus = " JS Injection";	    		
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    		      page.logReady();
	    		      page.logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to do JavaScript injection!\n");	    	
    			} else {

	    			// The low three bits of openFlags give the source kind of the last load;
	    			// injection accepts only 0 (inline script in basePath) and 3 (text from
	    			// readEmbeddedScript).
	    			int sourceType = page.openFlags & 7;
	    			if((sourceType != 0) && (sourceType != 3)) {
	    			      page.logger.sendText("ERROR: JavaScript injection only supports incrustation/sdcard source !\n");
	    			} else if(!page.urlLoaded) {
	    			      page.logger.sendText("ERROR: JavaScript injection must be referenced to URL/file location by previous non-injection call !\n");
	    			} else
	    			{
		    				// Each &quote; in basePath becomes a double quote, and basePath keeps
		    				// the replaced text.
		    				if(page.basePath.contains("&quote;"))
		    					page.basePath = page.basePath.replaceAll("&quote;", "\"");
		    				Log.d("Zihome", "javascript injection evaluation on ="+page.basePath);	
		    				
		    				// For kind 0 the script is basePath itself; kind 3 uses
		    				// readEmbeddedScript's result instead, and a null result evaluates
		    				// nothing.
		    				String script = page.basePath;
		    				if(sourceType == 3)
		    					script = page.readEmbeddedScript();
		    				
		    		        try {
		    			    	  if(script != null)
		    			    	  	page.webView.evaluateJavascript(script , new InjectionResultCallback(this));
		    		        } catch (IllegalStateException e) {
		    		        		final String err = "Error ! Android says :\n"+e; 
		    		                Toast.makeText(page.context, err, Toast.LENGTH_LONG).show();
		    		                e.printStackTrace();
		    		        }			    			
	    			}
    			}
    		
        	} else if(page.toggleVisibility){
        		// === Did previous URI ask for a visibility toggle ?
        		page.toggleVisibility = false;
        		
        		// Flips windowVisible once; the flag was cleared just above, so the next run does
        		// a normal load.
        		if(page.windowVisible == true)
        		{
        			page.webView.setVisibility(View.INVISIBLE);
    				page.windowVisible = false;
        		}
    			else
    			{
    				page.webView.setVisibility(View.VISIBLE); 
    				page.windowVisible = true;
    			}
        	} else {
    		
        		// Runs on the first load, or on the first load after an http load reset
        		// initialized. It installs both clients, enables JS, DOM storage, database and app
        		// cache, clears history, form data and cache, and registers the seven bridge
        		// objects under their JavaScript names.
        		if(page.initialized == 0)
        		{
    				page.initialized = 1;
        			
    				page.webView.setVisibility(View.VISIBLE);
    				page.windowVisible = true;
	
    				page.webView.setWebViewClient(new PageWebViewClient(page));    				
    				page.webView.setWebChromeClient(new PageChromeClient(page));    				
    		        //settings
    				page.webView.getSettings().setJavaScriptEnabled(true);
    				page.webView.getSettings().setDomStorageEnabled(true);
    				page.webView.getSettings().setDatabaseEnabled(true);
    				page.webView.getSettings().setAppCachePath(ZihomeServiceMainActivity.cachePath);
    				page.webView.getSettings().setAppCacheEnabled(true);	
    				// Reset HTML cache (avoid caching/async issues)
    		    	page.webView.clearHistory();
    		    	page.webView.clearFormData();
    		    	page.webView.clearCache(true);
    		    	page.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    		    	page.webView.getSettings().setAllowFileAccess(true);	
    		    	
    		    	// From API 16, file URLs may not reach other files or origins, while plain
    		    	// file access stays allowed.
    		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    					page.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    					page.webView.getSettings().setAllowFileAccessFromFileURLs(false);        			
    		    	}
    				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    		    		page.webView.getSettings().setDatabasePath(ZihomeServiceMainActivity.databasesPath);	    	
    				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    					WebView.setWebContentsDebuggingEnabled(true);
    				}        		        	
    				// Objects accessible from JS 
    				page.webView.addJavascriptInterface(page.androidBridge, "android"); 			
    				page.webView.addJavascriptInterface(page.deviceBridge, "device"); 
    				page.webView.addJavascriptInterface(page.zibaseBridge, "zibase");
    				page.webView.addJavascriptInterface(page.zihomeBridge, "zihome");
    				page.webView.addJavascriptInterface(page.networkBridge, "network"); 
    				page.webView.addJavascriptInterface(page.fileBridge, "file");
    				page.webView.addJavascriptInterface(page.recorderBridge, "recorder");     				
        				
    				// cookies
    				CookieManager.getInstance().setAcceptCookie(true);
    				CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        		}
    		
    			// Bit 8 shows the WebView and otherwise hides it; bit 0x10 below turns JS off.
    			// Both status strings are appended to the http and https log lines.
    			if((page.openFlags & 8) == 0)
    			{
    				page.windowStatus = "  --- Window disabled  ";
    				page.webView.setVisibility(View.INVISIBLE);
    				page.windowVisible = false;
    			}
    			else
    			{
    				page.windowStatus = "  --- Window enabled   ";
    				page.webView.setVisibility(View.VISIBLE);  
    				page.windowVisible = true;
    			}
    			//
    			if((page.openFlags & 0x10) != 0)
    			{
    				page.jsStatus = "  JS disabled  ";
    				page.webView.getSettings().setJavaScriptEnabled(false);
    			}
    			else
    			{
    				page.jsStatus = "  JS enabled  ";
    				page.webView.getSettings().setJavaScriptEnabled(true);
    			}
    			
    			// A basePath under two characters replaces all flags with 4, the blank reset, so
    			// the default branch's charAt(0) always has a character; visibility and JS
    			// settings made above stay applied.
    			if(page.basePath.length() < 2)
    				page.openFlags = 4;

    			// Re-armed for each load so PageChromeClient toasts only the first console
    			// message.
    			page.showErrorToast = true;
    			page.urlLoaded = true;
    			
	        	// Kinds are 4 for clearing caches and loading an empty script page, 1 for http, 2
	        	// for https, and 3 for HTML from readEmbeddedScript; anything else is inline HTML
	        	// or script from basePath.
	        	switch(page.openFlags & 7) {
				case 4:
			    	 Log.d("Zihome ", "loadUrl(about:blank)");
			    	 	
			    	 	// Reset HTML cache (remove JS/cache fast to avoid errors)
			    	    page.webView.clearHistory();
			    	    page.webView.clearFormData();
			    	    page.webView.clearCache(true);        			    		
			    	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			    	    	page.webView.clearView();
			    	    else
			    	    	page.webView.loadUrl("about:blank");
    					page.webView.loadUrl("about:blank");
			    	    String url = "file://"+ZihomeServiceMainActivity.userScriptsPath;
					    String emptyPage = "<script type=\"text/javascript\">//EMPTY SCRIPT\r\n</script>";
					    page.webView.loadDataWithBaseURL(url, emptyPage, "text/html", "UTF-8", null);	
	    			page.logger.sendText("INFO : JavaScript -  Cached data are cleared\n");
					break; 
				case 1:     	    	
					// === http load: plain http content gets no native bridges; the next load of another source adds them again
					for(String bridge : new String[] {"android", "device", "zibase", "zihome", "network", "file", "recorder"})
						page.webView.removeJavascriptInterface(bridge);
					// Setting this back to 0 is what makes the setup block above run again on the
					// next call.
					page.initialized = 0;
					page.logger.sendText("INFO : Open http://" + page.basePath+page.windowStatus+page.jsStatus+page.pageLabel+"\n");
		        	page.webView.loadUrl("http://" + page.basePath);
					break; 			     		
				case 2:     	    	
					// === https load
					page.logger.sendText("INFO : Open https://" + page.basePath+page.windowStatus+page.jsStatus+page.pageLabel+"\n");
		        	page.webView.loadUrl("https://" + page.basePath);
					break; 			     		
				case 3:     	    	
					// === File loading from sdcard
					String html = page.readEmbeddedScript();
		    		// A null read loads nothing and leaves the previous page in place.
		    		if(html!= null) {
		    			page.webView.loadDataWithBaseURL(page.baseUrl, html, "text/html", "UTF-8", null);
		    		}
					break; 			     		
				default:	     	    				     		
					// === JS Incrustration (default case)
	    			String inlineHtml;
	        		// Text starting with '<' is taken as full HTML; anything else is wrapped in a
	        		// script tag, e.g. alert(1) becomes <script
	        		// type="text/javascript">alert(1)</script>.
	        		if(page.basePath.charAt(0) == '<') {
	    				inlineHtml = page.basePath;
	        		} else {
		        		inlineHtml = "<script type=\"text/javascript\">"+page.basePath+"</script>";
	        		}
	        		page.webView.getSettings().setDefaultTextEncodingName("utf-8");        		
	        	    // Relative references in the inline page resolve against the user scripts
	        	    // folder.
	        	    String scriptUrl = "file://"+ZihomeServiceMainActivity.userScriptsPath;
			    	page.webView.loadDataWithBaseURL(scriptUrl, inlineHtml, "text/html", "UTF-8", null);	
					break;      	     	    		 
	        	}
        	}
        }
    }
}
