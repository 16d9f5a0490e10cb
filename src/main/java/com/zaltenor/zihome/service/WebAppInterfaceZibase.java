/*
 * Bridge between page scripts and the Zibase. Values are read through ZibaseC.retrieveValue with
 * "$V", "$S" or "@" keys. Actions are sent as text commands through ZibaseC.cmdFromJava, through
 * ZihomeServiceMainActivity.sendCommand with a "SCRIPT:" or "LAUNCH:" prefix, or through
 * ZibaseManager.sendCommand. The matching and registered function lists live in the shared
 * RecorderSettings, and adding to them also stores this interface's page there. Real-time events
 * come from the first of the activity's event queues, and each event call marks the page active.
 * String results map null to "", and out-of-range arguments give 0 or are skipped without error.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zaltenor.zihome.service.c.ZibaseC;
import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.link.ZibaseManager;

import java.util.List;

public final class  WebAppInterfaceZibase {

    Context             context;
    public WebPage     page;
    private SerialConsole   serialConsole= ZihomeServiceMainActivity.server;


	public WebAppInterfaceZibase(final WebPage parent) {
		super();
		context			= ZihomeServiceMainActivity.appContext;
		page			= parent;
        Log.d("Zihome ", ">>>>>>>WebAppInterfaceZibase CONTRUCTOR " + page.pageId + "<<<<<<<<<<<");
	}


	/**
	 * Adds a function to the matching list
	 *
	 * @param MatchingStr	(type:label:id:JSFunction)
	 */
	@JavascriptInterface
	public final void addMatchingFunction(String MatchingStr) {
		RecorderSettings	settings	= ZihomeServiceMainActivity.recorderSettings;
		// The calling page is recorded as the shared settings' page before any check, so even a
		// rejected call makes this page the one stored for every instance.
		settings.webPage = page;
	
		// On versions below KitKat the request is only logged and dropped.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			settings.logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to execute JS Function from Matching List !\n");
			return;
		}
		if( MatchingStr != null ) {
			// split drops trailing empty fields, so "a:b:c:" gives three parts and is refused. A
			// label that contains ':' also breaks the four-part rule.
			String[] cuts = MatchingStr.split(":");
			if (cuts.length != 4) {
				settings.logger.sendText("ERROR : the syntax of '" + MatchingStr + "' is not recognized. The form must be 'type:label:id:JSFunction'\n");
				return;
			}
			// Check if this item is not already in list
			boolean isAlreadyInList = false;
			// Duplicates are found by exact equality over the whole entry, so the same function
			// with another label counts as a new entry.
			for (String item : settings.matchingFunctions) {
				if (MatchingStr.equals(item  ) != false ) {
					isAlreadyInList = true;
					break;
				}
			}
			if (isAlreadyInList != false ) {
				settings.logger.sendText("WARNING : The item '" + MatchingStr + "' is discarded because it is already in Matching List\n");
			} else {
				settings.matchingFunctions.add(MatchingStr);
			}
		}
		return;
	}


	/**
	 * Adds a function to the registered list
	 *
	 * @param RegisteredStr	 (Function:JSFunction)
	 */
	@JavascriptInterface
	public final void addRegisteredFunction(String RegisteredStr)
	{
		RecorderSettings	settings	= ZihomeServiceMainActivity.recorderSettings;
		settings.webPage = page;
	
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			settings.logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to execute JS Function from Registering List !\n");
			return;
		}
		if( RegisteredStr != null ) {
			// Exactly two colon-separated parts are needed: "f:g" passes, while "f:g:h" or "f:" is
			// rejected.
			String[] cuts = RegisteredStr.split(":");
			if (cuts.length != 2) {
				settings.logger.sendText("ERROR : the syntax of '" + RegisteredStr + "' is not recognized. The form must be 'Function:JSFunction'\n");
				return;
			}
			// Check if this item is not already in list
			boolean isAlreadyInList = false;
			for (String item : settings.registeredFunctions) {
				if (RegisteredStr.equals(item) != false ) {
					isAlreadyInList = true;
					break;
				}
			}
			if (isAlreadyInList != false ) {
				settings.logger.sendText("WARNING : The item '" + RegisteredStr + "' is discarded because it is already in Registering List\n");
			} else {
				settings.registeredFunctions.add(RegisteredStr);
			}
		}
		return;
	}

	
	/**
	* Runs a script asynchronously
	* @param scriptStr	ZIB Script to run
	*/
	@JavascriptInterface
	public final void asyncScript(String scriptStr)
	{
		asyncScript(scriptStr, 0);
	}


	/**
	* Runs a script asynchronously
	* @param scriptStr	ZIB Script to run
	* @param interruptable
	*/
	@JavascriptInterface
	public final void asyncScript(final String scriptStr, int interruptable)
	{
		// A null script is ignored. Otherwise the text is sent with the "SCRIPT:" prefix, and the
		// interruptable flag is passed through unchanged.
		if( scriptStr != null) {
			ZihomeServiceMainActivity.sendCommand("SCRIPT:" + scriptStr, interruptable	);
		}
	}
	
	
	/**
	* Launch an application
	* @param applicationStr	application to launch
	*/
	@JavascriptInterface
	public final void launch(String applicationStr)
	{
		launch(applicationStr, 0);
	}

	
	/**
	* Launch an application
	* @param applicationStr	application to launch
	* @param interruptable
	*/
	@JavascriptInterface
	public final void launch(final String applicationStr, int interruptable)
	{		
		// Same path as asyncScript but with the "LAUNCH:" prefix. A null application does nothing.
		if( applicationStr != null) {
			ZihomeServiceMainActivity.sendCommand("LAUNCH:" + applicationStr, interruptable	);
		}
	}
	
	
	/**
	* Inject javascript from the sdcard
	* @param scriptStr
	*/
	@JavascriptInterface
	public final int injectJS(String scriptStr)
	{
		// The shorter overloads fill in delay 0 and source "sdcard", and all of them end in the
		// four-argument form.
		return( injectJS(scriptStr, 0, "sdcard" ) );
	}
	
	
	/**
	 * Inject javascript from the sdcard
	 * @param scriptStr
	 * @param scriptDelay
	 */
	@JavascriptInterface
	public final int injectJS(String scriptStr, int scriptDelay)
	{
		return( injectJS(scriptStr, scriptDelay, "sdcard" ) );
	}
	
	
	/**
	 * Inject javascript
	 * @param scriptStr
	 * @param source     "inlay" or "sdcard"
	 */
	@JavascriptInterface
	public final int injectJS(String scriptStr, String source )
	{
		return( injectJS(scriptStr, 0, source ) );
	}
	
	
	/**
	 * Inject javascript
	 * @param scriptStr
	 * @param scriptDelay
	 * @param source         "inlay" or "sdcard"
	 * @return 1 when the script was sent, else 0
	 */
	@JavascriptInterface
	public final int injectJS(String scriptStr, int scriptDelay, final String source )
	{
		int				res = 0;
		int				sourceId;
	
		// The source maps "inlay" to 0 and "sdcard" to 3. A null or any other source returns 0 and
		// sends nothing.
		if( source == null ) {
			return( res );
		}
		if (source.equals("inlay") != false )
			sourceId = 0;
		else if ( source.equals("sdcard") != false )
			sourceId = 3;
		else
			return( res ); // unknown source

		if( scriptStr != null) {
			// Example: scriptStr "a.js", delay 500 and source "sdcard" give "SCRIPT:droidjs 3 UTF8
			// JSE1 [a.js],500", which is always sent with interruptable 0.
			String			argStr	=	"droidjs " + sourceId +" UTF8 JSE1 [" + scriptStr + "]," + scriptDelay;
			ZihomeServiceMainActivity.sendCommand("SCRIPT:" + argStr, 0	);
			res	= 1;
		}
		
		return( res );
	}
	

	/**
	* Returns the TESTUTF string, "" when none
	*/
	@JavascriptInterface
	public final String testUtf()
	{
			String res = ZibaseC.cmdFromJavaWithReturnStr("TESTUTF");
			// A null reply becomes "", so the page never receives null.
			return( (res == null ? "" : res) );
	}


	/**
	* Returns this Zibase id, "" when none
	*/
	@JavascriptInterface
	public final String myId()
	{
			String res = ZibaseC.cmdFromJavaWithReturnStr("STRZIBASEID");
			return( (res == null ? "" : res) );
	}
	
	
	/**
	* get integer variable
	* @param varIndex
	*/
	@JavascriptInterface
	public final int varShort(int varIndex)
	{
			// No range check is done here; index 4 reads "$V4".
			return( ZibaseC.retrieveValue( "$V" + varIndex ) );
	}
	
	
	/**
	* set integer variable
	* @param varIndex
	* @param value
	*/
	@JavascriptInterface
	public final void varShort( int varIndex, int value )
	{
		// Negative indices are ignored without a message. Index 5 with value 12 sends "VSET 5 12".
		if (varIndex >=0 ) {
			String argStr = "VSET " + varIndex + " " + value;
			ZibaseC.cmdFromJava(argStr);
		}
	}
	
	
	/**
	* get next real time event
	* @return the next real time event, or "" when none is counted
	*/
	@JavascriptInterface
	public final String realTimeEvent()
	{
		page.markActivePage();
		page.markActivePage();
		String res = "";
		// Only queue 0 is read. When the shared count is zero or less, "" is returned without
		// touching the queue.
		if (ZihomeServiceMainActivity.eventQueueCount <= 0) return( res );
		try {
			res = ZihomeServiceMainActivity.eventQueues[0].take();
			
			if (res == null) return("");
		}
		catch (InterruptedException ex) {
            ex.printStackTrace();
			return("");
		}
		return( res );

	}
	
	
	/**
	* get real time event count
	*/
	@JavascriptInterface
	public final int waitingRealTimeEvents()
	{
		page.markActivePage();
		// Like the other event calls, this marks the page active, then reports the size of queue 0
		// only.
		return( ZihomeServiceMainActivity.eventQueues[0].size() );
	}
	

	/**
	* clear(empty) real time events
	*/
	@JavascriptInterface
	public final void clearRealTimeEvents()
	{
		page.markActivePage();
		ZihomeServiceMainActivity.eventQueues[0].clear();
	}
	
	
	/**
	* load scenarios.name labels
	*/
    @JavascriptInterface
	public final void scenariosLabelsTest()
	{
		List<String> res	= ZihomeServiceMainActivity.loadLabels("scenarios:name:id");
		for (Object item : res) {
		}
	}
	

	/**
	* get string variable
	* @param varIndex
	*/
	@JavascriptInterface
	public final String varStr ( int varIndex )
	{
			String res = ZibaseC.cmdFromJavaWithReturnStr("STRREAD:" + varIndex);
			return( (res == null ? "" : res) );
	}
	

	/**
	* set string variable, brackets are replaced by braces and texts of 300 characters or more are not sent
	* @param varIndex
	* @param newText
	*/
	@JavascriptInterface
	public final void varStr (int varIndex, final String newText)
	{
		// Square brackets in the text become braces, so the only brackets in the command are the
		// pair around the text: varStr(3, "a[b]") sends "CCWV3[a{b}]". The replacement keeps the
		// length the same. At 300 characters or more nothing is sent, and the caller is not told.
		String msg2send = newText.replaceAll("\\[", "{");
		msg2send = msg2send.replaceAll("]", "}");
		String argStr	= "CCWV" + varIndex + "[" + msg2send + "]";
		if( msg2send.length() < 300) {
			// Sent through ZibaseManager rather than ZibaseC, unlike the other setters here.
			ZibaseManager.sendCommand( argStr );
		}
	}
	
	
	/**
	* get system value
	* @param varIndex is 0..40
	*/
	@JavascriptInterface
	public final int varSx(int varIndex)
	{
		int res	=0;
		// Indices outside 0..40 return 0 without a lookup, which the caller cannot tell apart from
		// a real 0.
		if( (varIndex >= 0) && (varIndex <= 40) ) { 
			res	= ZibaseC.retrieveValue("$S" + varIndex);
		}
		return( res );
	}
	

	/**
	* retrieve the seconds count
	*/
	@JavascriptInterface
	public final int secondsCnt()
	{
			// Each of the getters below reads one fixed system slot, $S0 through $S12 in order.
			return( ZibaseC.retrieveValue("$S0") );
	}

	
	/**
	* retrieve current seconds
	*/
	@JavascriptInterface
	public final int currentSeconds()
	{
			return( ZibaseC.retrieveValue("$S1") );
	}
	
	
	/**
	* retrieve current minutes
	*/
	@JavascriptInterface
	public final int currentMinutes()
	{
			return( ZibaseC.retrieveValue("$S2") );
	}
	
	
	/**
	* retrieve current hours
	*/
	@JavascriptInterface
	public final int currentHours()
	{
			return( ZibaseC.retrieveValue("$S3") );
	}
	
	
	/**
	* retrieve current day
	*/
	@JavascriptInterface
	public final int currentDay()
	{
			return( ZibaseC.retrieveValue("$S4") );
	}
	
	
	/**
	* retrieve current month
	*/
	@JavascriptInterface
	public final int currentMonth()
	{
			return( ZibaseC.retrieveValue("$S5") );
	}
	
	
	/**
	* retrieve current year
	*/
	@JavascriptInterface
	public final int currentYear()
	{
			return( ZibaseC.retrieveValue("$S6") );
	}
	
	
	/**
	* retrieve current week day
	*/
	@JavascriptInterface
	public final int currentWeekDay()
	{
			return( ZibaseC.retrieveValue("$S7") );
	}
	
	
	/**
	* retrieve sunRaiseMinutes
	*/
	@JavascriptInterface
	public final int sunRaiseMinutes()
	{
			return( ZibaseC.retrieveValue("$S8") );
	}
	
	
	/**
	* retrieve sunFallMinutes
	*/
	@JavascriptInterface
	public final int sunFallMinutes()
	{
			return( ZibaseC.retrieveValue("$S9") );
	}
	
	
	/**
	* retrieve current day/night state
	*/
	@JavascriptInterface
	public final int currentDayNightState()
	{
			return( ZibaseC.retrieveValue("$S10") );
	}
	
	/**
	* retrieve current random value
	*/
	@JavascriptInterface
	public final int random()
	{
		return( ZibaseC.retrieveValue("$S11") );
	}
	
	/**
	* retrieve last dim value
	*/
	@JavascriptInterface
	public final int lastDimValue()
	{
		return( ZibaseC.retrieveValue("$S12"));
	}
	
	
	/**
	* retrieve alarm instance state
	* @param instance  	instance 0..9
	* @return 0 when out of range
	*/
	@JavascriptInterface
	public final int alarmInstanceState (int instance )
	{
		int					res= 0;
		if (instance < 0) return( res );
		if (instance > 9) return( res );
		// Instances 0..9 map onto $S13..$S22; for example, instance 2 reads "$S15".
		res = ZibaseC.retrieveValue("$S" + (instance + 13));
		return( res );
	}
	
	
	/**
	* get the state of a calendar chunk
	* @param chunk (0..16)
	* @return 0 when out of range
	*/
	@JavascriptInterface
	public final int calendarState (int chunk )
	{
		int					res= 0;
		if (chunk < 0) return( res );
		if (chunk > 16) return( res );
		// Chunks 0..16 read the keys "@0" to "@16", and an out-of-range chunk gives 0.
		res = ZibaseC.retrieveValue("@" + chunk);
		return( res );
	}
	
	
	/**
	* Set a calendar chunk, the value is sent in hexadecimal
	* @param chunk
	* @param value
	*/
	@JavascriptInterface
	public final void calendar ( int chunk, int value )
	{
		// toHexString gives lowercase digits without padding, and two's complement for negatives.
		// So 255 becomes "ff" and calendar(2, 255) sends "CSET 2 ff", while -1 becomes "ffffffff".
		String hexValue = Integer.toHexString(value);
		String argStr	= "CSET " + chunk + " " + hexValue;
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* set virtual temperature probe
	* @param probeID 0..255
	* @param temp  temperature
	* @param humidity  humidity
	*/
	@JavascriptInterface
	public final void virtualProbeTemp( int probeID, float temp, float humidity )
	{
		// IDs outside 0..255 are dropped without a message.
		if (probeID < 0) return;
		if (probeID > 0xff) return;
		// The ID is written as four upper-case hex digits, so probeID 10 gives "000A". Temperature
		// is sent in tenths and truncated toward zero, and humidity is truncated: 21.57 and 45.9
		// become 215 and 45, and -5.55 becomes -55.
		String probeAddress	= "vprob OS CA2C" + String.format("%04x", probeID).toUpperCase();
		String argStr	= probeAddress + " " + (int) (temp*10) + " " + (int) (humidity) + " 1000 0 0 1000 0 0";
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* set virtual lighting probe
	* @param probeID 0..255
	* @param  lux
	*/
	@JavascriptInterface
	public final void virtualProbeLight( int probeID, float lux )
	{
		if (probeID < 0) return;
		if (probeID > 0xff) return;
		String probeAddress	= "vprob OS DA78" + String.format("%04x", probeID).toUpperCase();
		// Lux is truncated to an int, and probeID 255 gives "00FF".
		String argStr	= probeAddress + " " + (int) (lux) + " 0 1000 0 0 1000 0 0";
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* set virtual electrical probe
	* @param probeID 0..255
	* @param powerW power Watt
	* @param energyWh total energy Wh
	*/
	@JavascriptInterface
	public final void virtualProbePower( int probeID, float powerW, float energyWh )
	{
		if (probeID < 0) return;
		if (probeID > 0xff) return;
		String probeAddress	= "vprob OWL 2" + String.format("%04x", probeID).toUpperCase();
		// Power is sent in tenths of a watt and energy in hundreds of watt-hours, both truncated:
		// 123.4 W and 1234.5 Wh give 1234 and 12.
		String argStr	= probeAddress + " " + (int) (powerW*10) + " " + (int) (energyWh/100) + " 1000 0 0 1000 0 0";
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* Returns the labels of a scope as a string
	* @param scope     
	*/
	@JavascriptInterface
	public final String getConfigInfos( final String scope )
	{
		// A null scope returns "" without loading anything. Otherwise the labels list from
		// loadLabels is returned through its toString.
		if( scope != null) {
			List<String>	rows= ZihomeServiceMainActivity.loadLabels( scope );
			for( Object item: rows ) {
			}
			return( rows.toString() );
		}
		return( "" );
	}
	
	
	/**
	* Returns the raw labels config, "" when none
	*/
	@JavascriptInterface
	public final String getRawConfig( )
	{
		String					rawConfig;
		rawConfig = ZibaseC.cmdFromJavaWithReturnStr("LOADLABELS");
		// Returns the raw reply of the "LOADLABELS" command, with null mapped to "".
		return( rawConfig == null ? "" : rawConfig );
	}
	
	
	/**
	* Runs a command synchronously
	* @param scriptStr
	*/
	@JavascriptInterface
	public final void syncScript(String scriptStr)
	{
		if( scriptStr != null) {
			// The text goes to ZibaseC.cmdFromJava as is, with no "SCRIPT:" prefix, unlike
			// asyncScript.
			ZibaseC.cmdFromJava(scriptStr);
		}
	}
	
	
	/**
	* Clear matching functions
	*/
	@JavascriptInterface
	public final void clearMatchingFunctions( )
	{		
		ZihomeServiceMainActivity.recorderSettings.clearMatching();
	}
	
	
	/**
	* Remove a function from the matching list
	* @param matchingStr	type:label:id:JSFunction
	*/
	@JavascriptInterface
	public final void subMatchingFunction( String matchingStr )
	{
		// Removal needs the exact string that was added. An absent entry changes nothing and logs
		// nothing.
		ZihomeServiceMainActivity.recorderSettings.matchingFunctions.remove(matchingStr);
	}

	
	/**
	* Clear registered functions
	*/
	@JavascriptInterface
	public final void clearRegisteredFunctions( )
	{
		ZihomeServiceMainActivity.recorderSettings.clearRegistered();
	}


	/**
	* Remove a function from the registered list
	* @param registeredStr	 Function:JSFunction
	*/
	@JavascriptInterface
	public final void subRegisteredFunction( String registeredStr )
	{		
		ZihomeServiceMainActivity.recorderSettings.registeredFunctions.remove(registeredStr);
	}




	/**
	* @return calling scenario name
	*/
	@JavascriptInterface
	public final String calledByScenario( )
	{
		// Reads the field of the page this interface was built for, not the page last stored in
		// the shared settings.
		return( page.scenarioName );
	}
	
	
	/**
	* @return trigger name
	*/
	@JavascriptInterface
	public final String triggeredBy()
	{
		return( page.triggerName );
	}
	
	/**
	* Query the page registers
	* @param register		register index (0..2)
	* @return 0 for any other index
	*/
	@JavascriptInterface
	public final int varIx( int register )
	{	
		int		value = 0;
		
		// Register 0 is lastError, 1 is retryCount and 2 is lastStatus. Any other index falls
		// through the switch and gives 0, the same as a register that holds zero.
		switch (register) {
			case 0:
				value	= page.lastError;
				break;
			case 1:
				value	= page.retryCount;
				break;
			case 2:
				value	= page.lastStatus;
				break;
		}
		return( value );
	}

	
}
