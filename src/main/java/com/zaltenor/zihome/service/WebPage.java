/*
 * One of the activity's two WebViews together with its load state. The activity's WEBVIEW request
 * fills the flag, status and path fields, then calls loadPage. loadPage posts PageLoader to the
 * view, and readEmbeddedScript resolves and reads the script file. The bridges made in the
 * constructor all point back to this page. The page reports its progress to the core as
 * WEBVIEWReqTaken and WEBVIEWReady lines on the console.
 */
package com.zaltenor.zihome.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.ui.WebPageHandler;
import com.zaltenor.zihome.service.ui.WebPageRefreshThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class WebPage {
   // diag
	private final boolean verbose = false;
	
	/**
	 * Read when the page is built, so the activity must create server before constructing pages.
	 */
	SerialConsole logger = ZihomeServiceMainActivity.server;
	String basePath = "";
	String fileName = "";
	String scenarioName = "";
	String triggerName = "";	
	/**
	 * Counts stop requests for a script still running; the activity's WEBVIEW handler increments
	 * it.
	 */
	int pendingJsStops = 0; 
	
	
	// context
	Context context = ZihomeServiceMainActivity.appContext;
	WebView webView;
	int pageId;
	
	// Page load flags
	int  openFlags;
	/**
	 * These load fields come straight from the activity's WEBVIEW request. injectPending holds 0
	 * or 0x20, not 0 or 1.
	 */
	int    lastStatus;			
	int    lastError;	
	int  retryCount;
	int  injectPending;
	int  initialized = 0;	
	boolean showErrorToast;
	boolean windowVisible = false;
	boolean toggleVisibility = false;	
	
	// Strings for usual toast messages/Logs
	String pageLabel = " Page Undefined ";
	String windowStatus = " window?";
	String jsStatus = " js?";
	String baseUrl = "Url undefined";
	boolean urlLoaded = false;
	String injectionStatus = "Injection undefined";
		
	// JS <-> Android interfaces instances
	WebAppInterfaceCommands    androidBridge;
	WebAppInterfaceDevice      deviceBridge;
	WebAppInterfaceZibase      zibaseBridge;
	WebAppInterfaceZibase      zihomeBridge;
	WebAppInterfaceNetwork     networkBridge;
	FileBridge                 fileBridge;	
	WebAppInterfaceRecorder    recorderBridge;

	/**
	 * Built last in the constructor, after the bridges it may use.
	 */
	public final WebPageHandler handler;
	
	// --- public fn ---
	
	public WebPage(Context appContext , int  pageId , View view )
	{
		context = appContext;
		this.pageId = pageId;
		webView = (WebView)view;
		
		if(view == null)
			Log.e("Zihome ", "V null!");

		// With the static count of two, labels read " Page 0 " and " Page 1 "; a single page would
		// get an empty label.
		if(ZihomeServiceMainActivity.webViewCount > 1)
			pageLabel = " Page "+pageId+" ";
		else
			pageLabel = " ";

	    // setup interface bridge
	    androidBridge   = new   WebAppInterfaceCommands(this);
	    // Each bridge keeps this page, so calls from the page's script reach this object's state.
	    deviceBridge    = new   WebAppInterfaceDevice(this);
	    zibaseBridge    = new   WebAppInterfaceZibase(this);
	    zihomeBridge    = new   WebAppInterfaceZibase(this);
	    networkBridge   = new   WebAppInterfaceNetwork(this);
	    fileBridge      = new   FileBridge(this);	    
	    recorderBridge  = new   WebAppInterfaceRecorder(this);	    
	    handler = new WebPageHandler(this);
		
		if(webView == null)
			Log.e("Zihome ", "webView null!");
	}

	/**
	 * Makes this page the target the activity's event queue serves.
	 */
	public final void markActivePage() 
	{			
		ZihomeServiceMainActivity.activeWebView = pageId;
		ZihomeServiceMainActivity.eventQueueActive = true;
	}
	

	/**
	 * evaluateJavascript needs KitKat or later; on older systems the script is dropped and only an
	 * error line goes to the console.
	 */
	@SuppressLint("NewApi")
	public final void injectJavascript(String js) 
	{
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	      logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to do JavaScript injection!\n");	    	
	    } else {
	    	// Be careful, this call MUST be launched from the UI thread !!!
	    	webView.post(new JsEvaluator(this , js));
	    }
	}
	
	/**
	 * Returns the script text, or null when no file name is set or the read fails. Every failure
	 * path first sends WEBVIEWReady so the core does not wait.
	 */
	public final String  readEmbeddedScript() 
	{
		String html = null;
		
		// The WEBVIEW request sets fileName to null with the name in basePath. Here the name moves
		// into fileName and basePath becomes null, so the file is looked up in the scripts folder.
		if(fileName == null) {  				
			fileName = basePath;
			basePath = null;
		}

		if(fileName == null) {
			logReady();
			String out = "ERROR : Unable to open embedded JavaScript file" + pageLabel;
			Toast.makeText(context, out, Toast.LENGTH_SHORT).show();	
			logger.sendText(out+"\n");
		}
		else {
			// Worked example: basePath "menu.js" first becomes fileName "menu.js" with basePath
			// null, which resolves to userScriptsPath/menu.js. A relative basePath such as "sub/"
			// becomes userScriptsPath + "sub/".
			if(basePath == null)
				basePath = ZihomeServiceMainActivity.userScriptsPath;
			else if(!basePath.startsWith("/"))
				basePath = ZihomeServiceMainActivity.userScriptsPath + basePath;
			
			logger.sendText("INFO : Open embedded Path="+basePath+"  File="+fileName+windowStatus+jsStatus+pageLabel+injectionStatus+"\n");
			
			final File file = new File(basePath, fileName);             
			
			// The resolved folder and name are captured for the error messages.
			String scriptDir = basePath;
			String scriptFile = fileName;
			
			StringBuilder sb = new StringBuilder();
			String line = null;
			// Read as ISO-8859-1, so every byte maps to one character and no input can fail to
			// decode. Each line gets a '\n', including a last line that had none.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"))) {
				while((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			} catch (IOException e) {
				logReady();
				String out = "ERROR : File Error ! Path="+scriptDir+"  File="+scriptFile;
				Toast.makeText(context, out, Toast.LENGTH_SHORT).show();	
				logger.sendText(out+"\n");
				return html;
			}
			String contents = sb.toString();
			if(contents == null) {
	        	logReady();
				logger.sendText("ERROR : No File Found! Path="+scriptDir+"  File="+scriptFile+"\n");
			}
			else {
				html = contents;
				baseUrl = "file://"+basePath;
			}
		}
		return html;
		
	}
	
	
	// Pages ready management
	public final void logReady() {
		// Tells the core the page has finished handling a request; pageId tells the two pages
		// apart.
		logger.sendText("WEBVIEWReady:"+pageId+"\n");
	}
	
	public final void logRequestTaken() {
		logger.sendText("WEBVIEWReqTaken:"+pageId+"\n");
	}
	
	
	// Create (a new) page with specified html load, sdcard file or remote url source.
	public final void loadPage() {	
        // Do some configuration first
		if(webView == null)
			Log.e("Zihome ", "webView null!");
		else
			webView.post(new PageLoader(this));
		
		// Sent at once, before PageLoader runs and even when the view is missing, so it only means
		// the request was received.
		logRequestTaken();
	}

	/** Real-time refresh: reloads the page a moment later, on the thread that built it. */
	public final void refresh() {
		new WebPageRefreshThread(this).start();
	}

	/**
	 * Loads synchronously from the caller's thread, with no delay.
	 */
	public final void refreshNowRunningRT() {
		loadPage();
	}
	


}
