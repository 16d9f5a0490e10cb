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
    public WebPage     state;
    private SerialConsole   serialConsole= ZihomeServiceMainActivity.server;


	public WebAppInterfaceZibase(final WebPage pState) {
		super();
		context			= ZihomeServiceMainActivity.appContext;
		state			= pState;
        Log.d("Zihome ", ">>>>>>>WebAppInterfaceZibase CONTRUCTOR " + state.pageId + "<<<<<<<<<<<");
	}


	/**
	 * Adds a function to the matching list
	 *
	 * @param MatchingStr	(type:label:id:JSFunction)
	 */
	@JavascriptInterface
	public final void addMatchingFunction(String MatchingStr) {
		RecorderSettings	settings	= ZihomeServiceMainActivity.recorderSettings;
		settings.webPage = state;
	
		if(Build.VERSION.SDK_INT < 19 ) // KIT KAT
		{
			settings.logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to execute JS Function from Matching List !\n");
			return;
		}
		if( MatchingStr != null ) {
			String[] cuts = MatchingStr.split(":");
			if (cuts.length != 4) {
				settings.logger.sendText("ERROR : the syntax of '" + MatchingStr + "' is not recognized. The form must be 'type:label:id:JSFunction'\n");
				return;
			}
			// Check if this item is not already in list
			boolean isAlreadyInList = false;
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
		settings.webPage = state;
	
		if(Build.VERSION.SDK_INT < 19 ) // KIT KAT
		{
			settings.logger.sendText("ERROR : KIT-KAT (4.4) is the minimal Android version to execute JS Function from Registering List !\n");
			return;
		}
		if( RegisteredStr != null ) {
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
	 * @param file2load     "inlay" or "sdcard"
	 */
	@JavascriptInterface
	public final int injectJS(String scriptStr, String file2load )
	{
		return( injectJS(scriptStr, 0, file2load ) );
	}
	
	
	/**
	 * Inject javascript
	 * @param scriptStr
	 * @param scriptDelay
	 * @param file2load         "inlay" or "sdcard"
	 * @return 1 when the script was sent, else 0
	 */
	@JavascriptInterface
	public final int injectJS(String scriptStr, int scriptDelay, final String file2load )
	{
		int				res = 0;
		int				sourct;
	
		if( file2load == null ) {
			return( res );
		}
		if (file2load.equals("inlay") != false )
			sourct = 0;
		else if ( file2load.equals("sdcard") != false )
			sourct = 3;
		else
			return( res ); // unknown source

		if( scriptStr != null) {
			String			argStr	=	"droidjs " + sourct +" UTF8 JSE1 [" + scriptStr + "]," + scriptDelay;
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
			int res	= ZibaseC.retrieveValue( "$V" + varIndex );
			return( res );
	}
	
	
	/**
	* set integer variable
	* @param varIndex
	* @param value
	*/
	@JavascriptInterface
	public final void varShort( int varIndex, int value )
	{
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
		state.markActivePage();
		state.markActivePage();
		String res = "";
		boolean aux = ZihomeServiceMainActivity.eventQueueCount > 0 ? true : false;
		if (aux == false) return( res );
		try {
			res = (String) ZihomeServiceMainActivity.eventQueues[0].take();
			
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
		state.markActivePage();
		return( ZihomeServiceMainActivity.eventQueues[0].size() );
	}
	

	/**
	* clear(empty) real time events
	*/
	@JavascriptInterface
	public final void clearRealTimeEvents()
	{
		state.markActivePage();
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
		String msg2send = newText.replaceAll("\\[", "{");
		msg2send = msg2send.replaceAll("]", "}");
		String argStr	= "CCWV" + varIndex + "[" + msg2send + "]";
		if( msg2send.length() < 300) {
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
	* @param alarmState  	instance 0..9
	* @return 0 when out of range
	*/
	@JavascriptInterface
	public final int alarmInstanceState (int alarmState )
	{
		int					res= 0;
		if (alarmState < 0) return( res );
		if (alarmState > 9) return( res );
		res = ZibaseC.retrieveValue("$S" + (alarmState + 13));
		return( res );
	}
	
	
	/**
	* get the state of a calendar chunk
	* @param chunck (0..16)
	* @return 0 when out of range
	*/
	@JavascriptInterface
	public final int calendarState (int chunck )
	{
		int					res= 0;
		if (chunck < 0) return( res );
		if (chunck > 16) return( res );
		res = ZibaseC.retrieveValue("@" + chunck);
		return( res );
	}
	
	
	/**
	* Set a calendar chunk, the value is sent in hexadecimal
	* @param chunck
	* @param value
	*/
	@JavascriptInterface
	public final void calendar ( int chunck, int value )
	{
		String ChunkStr = Integer.toHexString(value);
		String argStr	= "CSET " + chunck + " " + ChunkStr;
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* set virtual temperature probe
	* @param probeID 0..255
	* @param temp  temperature
	* @param hrt  humidity
	*/
	@JavascriptInterface
	public final void virtualProbeTemp( int probeID, float temp, float hrt )
	{
		if (probeID < 0) return;
		if (probeID > 0xff) return;
		String vt	= "vprob OS CA2C" + String.format("%04x", probeID).toUpperCase();
		String argStr	= vt + " " + (int) (temp*10) + " " + (int) (hrt) + " 1000 0 0 1000 0 0";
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
		String vt	= "vprob OS DA78" + String.format("%04x", probeID).toUpperCase();
		String argStr	= vt + " " + (int) (lux) + " 0 1000 0 0 1000 0 0";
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
		String vt	= "vprob OWL 2" + String.format("%04x", probeID).toUpperCase();
		String argStr	= vt + " " + (int) (powerW*10) + " " + (int) (energyWh/100) + " 1000 0 0 1000 0 0";
		ZibaseC.cmdFromJava(argStr);
	}
	
	
	/**
	* Returns the labels of a scope as a string
	* @param scope     
	*/
	@JavascriptInterface
	public final String getConfigInfos( final String scope )
	{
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
		return( state.scenarioName );
	}
	
	
	/**
	* @return trigger name
	*/
	@JavascriptInterface
	public final String triggeredBy()
	{
		return( state.triggerName );
	}
	
	/**
	* Query the page registers
	* @param which		register index (0..2)
	* @return 0 for any other index
	*/
	@JavascriptInterface
	public final int varIx( int which )
	{	
		int		aux = 0;
		
		switch (which) {
			case 0:
				aux	= state.lastError;
				break;
			case 1:
				aux	= state.retryCount;
				break;
			case 2:
				aux	= state.lastStatus;
				break;
		}
		return( aux );
	}

	
}
