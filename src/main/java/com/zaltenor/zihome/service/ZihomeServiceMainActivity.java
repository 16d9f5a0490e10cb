/*
 * The console hands raw bytes to onBytes, which cuts them into lines; process then dispatches each
 * line by its key. Answers to pages go back as JavaScript through WebPage.injectJavascript, and
 * commands to the core go through ZibaseManager.sendCommand. Much of the state is static
 * (appContext, server, recorderSettings, webViews, queueHandler), so other classes and the static
 * helpers can reach it. onCreate must therefore set appContext, the paths and server before the
 * pages or the core use them. The static helpers cast appContext back to this activity.
 */
package com.zaltenor.zihome.service;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaltenor.zihome.service.c.ZibaseC;
import com.zaltenor.zihome.service.link.DeleteAndRestartListener;
import com.zaltenor.zihome.service.link.LockedDialogListener;
import com.zaltenor.zihome.service.link.RadioProtocol;
import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.link.UsbDeviceDetector;
import com.zaltenor.zihome.service.link.UsbDongleConnection;
import com.zaltenor.zihome.service.link.ZibaseManager;
import com.zaltenor.zihome.service.support.PortFinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The launcher activity: starts the console, the core, the dongle modules, USB detection, the BLE
 * manager and the web pages, then handles the request lines the core writes on the console.
 */
public class ZihomeServiceMainActivity extends Activity implements SerialConsole.UpdateListener {

	// Data folders, each ending with a separator
	public static String zihomeDataPath;
	public static String zibaseDataPath;
	public static String userScriptsPath;
	public static String userFilesPath;
	public static String cachePath;
	public static String databasesPath;
	public static String userFacesPath;
	public static String zwaveDefsPath;
	public static String zwaveUpgradesPath;
	public static String bluetoothPath;

	/**
	 * The activity itself. sendCommand, postRequest and speakWithDelay cast it back to
	 * ZihomeServiceMainActivity.
	 */
	public static Context appContext;
	public static SerialConsole server;
	public static RecorderSettings recorderSettings;
	public static ZibaseManager zibaseSession;
	public static BleConnection bleManager;

	/**
	 * Sizes webViews. onCreate has exactly two layout ids, so the count and that id list must
	 * change together.
	 */
	static int webViewCount = 2;
	static WebPage[] webViews = new WebPage[webViewCount];
	static int eventQueueCount = 1;
	@SuppressWarnings("unchecked")
	static LinkedBlockingQueue<String>[] eventQueues = new LinkedBlockingQueue[eventQueueCount];
	static boolean eventQueueActive;
	/**
	 * -1 until a page calls markActivePage.
	 */
	static int activeWebView = -1;

	static final int[] intVariables = new int[100];
	static final float[] floatVariables = new float[100];
	static final String[] stringVariables = new String[100];

	/**
	 * Request code that onActivityResult matches to recognise the voice answer.
	 */
	static final int VOICE_REQUEST = 1;
	static boolean voiceBusy;
	/** The page's function that gets the recognised phrases. */
	static String voiceCallback;
	static int maxVoiceResults = 5;
	static String scannerOptions = "";
	static boolean androidTv;
	static int designIndex;
	static int centralIconsHidden;
	static boolean appInForeground;
	static boolean ttsReady;

	/**
	 * drawPicture and resetDisplay do nothing while overlayCanvas is null.
	 */
	static Bitmap overlayBitmap;
	static Canvas overlayCanvas;

	// Set by DisconnectionNotifier, watched by restartWatch
	public static volatile boolean pendingRestart;
	/**
	 * The text that restartWatch passes to RestartMessageThread.
	 */
	public static String pendingNotice = "";
	public static String restartSource = "";

	/** Runs the queued and delayed commands in order, on the main thread. */
	static Handler queueHandler;

	/**
	 * Both handlers run on the main looper. exitHandler holds only the delayed finish.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	final Handler exitHandler = new Handler(Looper.getMainLooper());
	final DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * One connection per RadioProtocol, filled in onCreate. The RS232 requests and
	 * RecorderSettings.sendData64 look up the RS232SERIAL entry.
	 */
	final Map<RadioProtocol, UsbDongleConnection> protocolModules = new EnumMap<RadioProtocol, UsbDongleConnection>(RadioProtocol.class);
	/**
	 * Keeps the unfinished tail of a line between onBytes calls. Appending and cutting happen
	 * under its lock, so two calls cannot interleave.
	 */
	private final StringBuilder pendingBytes = new StringBuilder();

	ActionBar actionBar;
	ImageView overlayView;
	ImageView paintView;
	TextToSpeech tts;
	AlertDialog logDialog;
	boolean logDialogOpen;
	Menu menuRef;
	boolean menuCreated;
	boolean optionMenuActive;
	int optionIndex;
	String firmwareUpgradeTitle = "";
	boolean exitConfirmed;
	boolean keyReady;
	boolean restartNeeded;
	boolean centralIconsState = true;

	/**
	 * Polls once a second. When pendingRestart is set, it clears the flag so it acts once, shows
	 * the notice and runs MainActivityInitTask 3 seconds later. It then stops polling, because
	 * only the idle branch reposts it.
	 */
	private final Runnable restartWatch = new Runnable() {
		@Override
		public void run() {
			if (pendingRestart) {
				pendingRestart = false;
				new RestartMessageThread(ZihomeServiceMainActivity.this, pendingNotice).start();
				mainHandler.postDelayed(new MainActivityInitTask(ZihomeServiceMainActivity.this), 3000);
			} else {
				mainHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Every folder ends in '/', so file names can be appended directly. For example,
	 * userScriptsPath is the external storage path plus /data/data/zihome/userscripts/.
	 */
	static void setPaths() {
		zihomeDataPath = Environment.getExternalStorageDirectory().getPath() + "/data/data/zihome/";
		zibaseDataPath = Environment.getExternalStorageDirectory().getPath() + "/data/data/zibase/";
		userScriptsPath = zihomeDataPath + "userscripts/";
		userFilesPath = zihomeDataPath + "userfiles/";
		cachePath = zihomeDataPath + "cache/";
		databasesPath = zihomeDataPath + "databases/";
		userFacesPath = zihomeDataPath + "usersfaces/";
		zwaveDefsPath = zihomeDataPath + "zwavedefs/";
		zwaveUpgradesPath = zihomeDataPath + "zwaveupgrades/";
		bluetoothPath = zihomeDataPath + "bluetooth/";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext and queueHandler come first, because the static helpers and the WebPage field
		// initialisers read them.
		appContext = this;
		queueHandler = new Handler(Looper.getMainLooper());
		setPaths();
		setContentView(R.layout.activity_main);

		// The saved layout choices are loaded before any layout task runs.
		SharedPreferences prefs = prefs();
		androidTv = prefs.getBoolean("androidTv", false);
		designIndex = prefs.getInt("design", 0);
		centralIconsHidden = prefs.getInt("centralIconsHidden", 0);
		overlayView = findViewById(R.id.imageViewPaint);

		// ports[0]: requests and answers, ports[1]: the core's log, ports[2..8]: one per dongle
		int[] ports = PortFinder.findFreePorts();
		server = new SerialConsole(this, ports[0], ports[1]);
		recorderSettings = new RecorderSettings(this, server, this);
		// The session is created before checkDataFileLock, whose dialog listeners take it.
		zibaseSession = new ZibaseManager(ports, this);
		checkDataFileLock();
		ZibaseManager.zibaseThread = new Thread(zibaseSession.new NativeStarter());
		ZibaseManager.zibaseThread.start();

		for (RadioProtocol protocol : RadioProtocol.values()) {
			// Ports are matched to enum ordinals, so the first protocol gets ports[2]; reordering
			// RadioProtocol would reassign ports.
			protocolModules.put(protocol, new UsbDongleConnection(protocol, ports[2 + protocol.ordinal()], this, null));
		}
		new UsbDeviceDetector(this, new UsbAttachListener(this));
		mainHandler.post(new AppInitTask(this));
		tts = new TextToSpeech(this, new TtsInitListener(this));
		startService(new Intent(this, NotifService.class));

		int[] webViewIds = {R.id.webView0, R.id.webView1};
		for (int i = 0; i < webViewCount; i++) {
			// Pages are built after server exists, because WebPage reads server into its logger
			// field.
			webViews[i] = new WebPage(this, i, findViewById(webViewIds[i]));
		}
		// The event queue exists only from here on, so an EVENT line processed before this point
		// would fail and be reported as a bad request.
		eventQueues[0] = new LinkedBlockingQueue<String>();

		mainHandler.post(new LayoutAdjuster(this, false, false));
		mainHandler.post(new ActionBarHider(this));
		findViewById(R.id.relative).setOnTouchListener(new RightClickTouchListener(this));
		findViewById(R.id.pushButton).setOnClickListener(new PushButtonListener(this));
		findViewById(R.id.voiceButton).setOnClickListener(new VoiceButtonListener(this));
		findViewById(R.id.menuButton).setOnClickListener(new MenuClickListener(this));
		mainHandler.postDelayed(new EnableFlagTask(this), 1000);
		mainHandler.postDelayed(restartWatch, 1000);
	}

	/**
	 * A ".lock" beside the key data file: offers to delete the file, or to keep it.
	 */
	private void checkDataFileLock() {
		File dataFile = new File(zihomeDataPath + "zodiacertificates.dat");
		File lockFile = new File(zihomeDataPath + "zodiacertificates.dat.lock");
		// The dialog appears only when both files exist; otherwise start-up goes on silently.
		if (dataFile.exists() && lockFile.exists()) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.locked_situation))
					.setPositiveButton("Delete", new DeleteAndRestartListener(zibaseSession, dataFile, lockFile))
					.setNegativeButton("Keep", new LockedDialogListener(zibaseSession)).show();
		}
	}

	/** The user's choices: auto start, Android TV, central icons, design. */
	SharedPreferences prefs() {
		// The same private file is used on every call, so every edit lands in one store.
		return getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		appInForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		appInForeground = false;
	}

	// --- console ---

	@Override
	public void onBytes(byte[] message) {
		// Example: chunks "TOAST:hi\nEVE" and "NT:x\n" produce "TOAST:hi", then "EVENT:x"; "EVE"
		// waits in pendingBytes in between.
		String text = new String(message, StandardCharsets.UTF_8);
		List<String> lines = new ArrayList<String>();
		synchronized (pendingBytes) {
			pendingBytes.append(text);
			int end;
			while ((end = pendingBytes.indexOf("\n")) >= 0) {
				lines.add(pendingBytes.substring(0, end));
				pendingBytes.delete(0, end + 1);
			}
		}
		// Lines are processed outside the lock, so a slow request does not hold up the next chunk.
		for (String line : lines) {
			process(line);
		}
	}

	@Override
	public void onChanged() {
		// The log dialog shows a snapshot, so MessageUpdater is posted to the main thread to
		// refresh it only while it is open.
		if (logDialogOpen) {
			mainHandler.post(new MessageUpdater(this));
		}
	}

	String getLogText() {
		return server.getText();
	}

	/**
	 * Handles one request line of the core: "KEY:" then fields split on ':', the last field keeping
	 * its colons.
	 */
	void process(String line) {
		// Stray CR and LF are stripped, so CRLF input parses the same.
		line = line.replace("\r", "").replace("\n", "");
		// With no colon, the whole line is the key and rest is "". For example, "TOAST:Hi: there"
		// gives key TOAST and rest "Hi: there".
		int colon = line.indexOf(':');
		if (colon < 0) {
			colon = line.length();
		}
		String key = line.substring(0, colon);
		String rest = colon < line.length() ? line.substring(colon + 1) : "";
		try {
			if (key.equals("WEBVIEW")) {
				// The limit of 8 keeps any colons in the last field, the path. Fields are: page,
				// flags, scenario, trigger, error, retries, status, path.
				String[] f = rest.split(":", 8);
				WebPage page = webViews[Integer.parseInt(f[0])];
				int flags = Integer.parseInt(f[1]);
				// Example: flags 0x65 (101) gives openFlags 5, injectPending 0x20 and
				// toggleVisibility true.
				page.openFlags = flags & 0x1F;
				page.injectPending = flags & 0x20;
				page.toggleVisibility = (flags & 0x40) != 0;
				page.scenarioName = f[2];
				page.triggerName = f[3];
				page.lastError = Integer.parseInt(f[4]);
				page.retryCount = Integer.parseInt(f[5]);
				page.lastStatus = Integer.parseInt(f[6]);
				page.basePath = f[7];
				// fileName is cleared so readEmbeddedScript treats f[7] as the file name.
				page.fileName = null;
				// A new page in place of a loaded one asks its running script to stop (exitRequested);
				// onPageFinished clears the request
				if ((flags & 0x60) == 0 && page.urlLoaded) {
					page.pendingJsStops++;
				}
				page.loadPage();
			} else if (key.equals("REFRESH")) {
				// trim accepts a trailing space; an index other than 0 or 1 throws and is reported
				// as a bad request.
				webViews[Integer.parseInt(rest.trim())].refresh();
			} else if (key.equals("EVENT")) {
				eventQueues[0].offer(rest);
				// The list is copied, so functions added or removed meanwhile cannot break the
				// loop. Example: "zone:door:open:onDoor" and rest "zone:door:open:12" inject
				// onDoor("zone:door:open:12"). JSONObject.quote turns rest into a quoted, escaped
				// JS string literal.
				for (String function : new ArrayList<String>(recorderSettings.matchingFunctions)) {
					String[] f = function.split(":");
					if (f.length == 4 && rest.startsWith(f[0] + ":" + f[1] + ":" + f[2])) {
						recorderSettings.webPage.injectJavascript(f[3] + "(" + JSONObject.quote(rest) + ")");
					}
				}
			} else if (key.equals("CALL")) {
				// Example: CALL:beep:3 with a registered "beep:onBeep" runs onBeep("3"). With no
				// args, the function gets "".
				String[] f = rest.split(":", 2);
				String args = f.length > 1 ? f[1] : "";
				for (String function : new ArrayList<String>(recorderSettings.registeredFunctions)) {
					String[] r = function.split(":");
					if (r.length == 2 && r[0].equals(f[0])) {
						recorderSettings.webPage.injectJavascript(r[1] + "(" + JSONObject.quote(args) + ")");
					}
				}
			} else if (key.equals("ASK")) {
				mainHandler.post(new AnswerDialogRunnable(this, rest));
			} else if (key.equals("ASKPAGE")) {
				// Needs a colon, or f[1] throws and becomes a bad request. The two fields reach
				// the dialog in swapped order.
				String[] f = rest.split(":", 2);
				mainHandler.post(new IconDialogRunnable(this, f[1], f[0]));
			} else if (key.equals("ASKICON")) {
				String[] f = rest.split(":", 2);
				mainHandler.post(new IconLabelDialogRunnable(this, f[0], f[1]));
			} else if (key.equals("PROMPT")) {
				String[] f = rest.split(":", 2);
				mainHandler.post(new StringPairRunnable(this, f[0], f.length > 1 ? f[1] : ""));
			} else if (key.equals("SPEAK")) {
				// Format SPEAK:delayMs:text, so SPEAK:500:Hello speaks 0.5 seconds later.
				String[] f = rest.split(":", 2);
				speakWithDelay(f[1], Integer.parseInt(f[0]));
			} else if (key.equals("TOAST")) {
				mainHandler.post(new ToastShortTask(this, rest));
			} else if (key.equals("DRAWHTTP")) {
				// Format name:caption:url. The limit of 3 leaves the URL's own colons intact. The
				// image is saved under that name in the public Pictures folder.
				String[] f = rest.split(":", 3);
				File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), f[0]);
				new HttpImageDownloader(f[2], picture, new PictureReadyCallback(this, f[0], f[1])).start();
			} else if (key.equals("RS232RECEIVERPARAMS")) {
				String[] f = rest.trim().split(" ");
				// Three space-separated integers, passed unchanged to the RS232 connection.
				protocolModules.get(RadioProtocol.RS232SERIAL).setLineSettings(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			} else if (key.equals("BLE")) {
				// BLE:channel:mode:flags:address (the address, last, keeps its colons)
				String[] f = rest.split(":", 4);
				// getRemoteDevice throws IllegalArgumentException for a malformed address, which
				// becomes a bad request.
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(f[3]);
				bleManager.connectDevice(this, Integer.parseInt(f[0]), device, Integer.parseInt(f[1]), Integer.parseInt(f[2]), 0);
			} else if (key.equals("BLEPAIR")) {
				// BLEPAIR:index:mode:type:timeout:code:address, as handleDevice takes them (the address, last, keeps its colons)
				String[] f = rest.split(":", 6);
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(f[5]);
				bleManager.handler.post(new BluetoothDeviceRunnable(bleManager, Integer.parseInt(f[0]), Integer.parseInt(f[1]), device,
						Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
			} else if (key.equals("RESTART")) {
				// restartWatch acts on this at its next one-second check.
				restartNeeded = true;
				pendingRestart = true;
			} else if (key.equals("VOICERECOGNITION")) {
				// VOICERECOGNITION:type:callback:prompt (the prompt, last, keeps its colons)
				String[] f = rest.split(":", 3);
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				// Checks first that some activity can handle recognition, so
				// startActivityForResult does not fail.
				if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
					mainHandler.post(new VoiceMissingToast(this));
				} else {
					// The callback is stored statically, because onActivityResult arrives later
					// with only the request code.
					voiceBusy = true;
					voiceCallback = f[1];
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, f[2]);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxVoiceResults);
					startActivityForResult(intent, VOICE_REQUEST);
				}
			} else if (key.equals("OPENSCANNER")) {
				startActivity(new Intent(this, CameraCustomScanner.class));
			} else if (key.equals("CLOSESCANNER")) {
				// Only a scanner that is currently open receives "stop".
				if (CameraCustomScanner.current != null) {
					CameraCustomScanner.current.sendMessage("stop");
				}
			} else {
				// Unknown keys are only logged; the core gets no answer.
				Log.d("Zihome", "Unknown request: " + line);
			}
		} catch (Exception e) {
			// Any failure, such as a bad number, a missing field or an index out of range, is
			// logged. An error line is also sent back on the console.
			Log.e("Zihome", "Bad request: " + line, e);
			server.sendText("ERROR : bad request " + line);
		}
	}

	/**
	 * The recogniser's answer: its phrases, as one JS array, to the asking page's callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_REQUEST) {
			// voiceBusy is cleared even when the user cancels, so a new request can start.
			voiceBusy = false;
			if (resultCode == RESULT_OK && data != null) {
				// Example: the phrases "turn on" and "turn one" run cb(["turn on","turn one"]) in
				// recorderSettings.currentPage.
				JSONArray phrases = new JSONArray(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
				recorderSettings.currentPage.injectJavascript(voiceCallback + "(" + phrases + ")");
			}
		}
	}

	// --- commands to the core ---

	static void sendCommand(String command, int interruptable) {
		// "LAUNCH:pkg" is handled here by starting that package; every other command goes to the
		// core.
		if (command.startsWith("LAUNCH:")) {
			((ZihomeServiceMainActivity) appContext).launchPackage(command.substring("LAUNCH:".length()));
		} else {
			ZibaseManager.sendCommand(command);
		}
	}

	/**
	 * The delay is given in seconds and converted to a long in milliseconds, so 3 waits 3000 ms. A
	 * delay of 0 still waits for work already queued on the main thread.
	 */
	static void sendQueuedCommand(final String command, int delaySeconds) {
		queueHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCommand(command, 0);
			}
		}, delaySeconds * 1000L);
	}

	/**
	 * Always goes through page 0's device bridge, with 1 for on and 0 for off.
	 */
	static void turnOn(String id) {
		webViews[0].deviceBridge.fullSet(id, 1);
	}

	static void turnOff(String id) {
		webViews[0].deviceBridge.fullSet(id, 0);
	}

	/**
	 * Asks the core synchronously. A null or malformed answer gives an empty object, so callers
	 * never get null.
	 */
	static JSONObject readLabels() {
		String json = ZibaseC.cmdFromJavaWithReturnStr("LOADLABELS");
		try {
			return new JSONObject(json == null ? "{}" : json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * scope "section:f1:f2" gives, for each object of array section, its fields f1 and f2 joined by ':'.
	 */
	static List<String> loadLabels(String scope) {
		// Example: scope "rooms:name:id" with {"rooms":[{"name":"Hall","id":"7"}]} gives
		// ["Hall:7"]. A missing section gives an empty list, and missing fields give "".
		List<String> rows = new ArrayList<String>();
		String[] fields = scope.split(":");
		JSONArray items = readLabels().optJSONArray(fields[0]);
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			StringBuilder row = new StringBuilder();
			for (int f = 1; item != null && f < fields.length; f++) {
				row.append(f > 1 ? ":" : "").append(item.optString(fields[f]));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * The id of the occurrence-th item (0 first), in any section, whose name is label; "" when none.
	 */
	static String labelToId(String label, int occurrence) {
		JSONObject labels = readLabels();
		int found = 0;
		for (Iterator<String> sections = labels.keys(); sections.hasNext(); ) {
			JSONArray items = labels.optJSONArray(sections.next());
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				// found++ counts every match before comparing, so occurrence 1 returns the second
				// match. A negative occurrence always gives "".
				if (item != null && item.optString("name").equals(label) && found++ == occurrence) {
					return item.optString("id");
				}
			}
		}
		return "";
	}

	/**
	 * The intent's action and extras, as one line to the core.
	 */
	public static void forwardToServer(Intent intent) {
		// Example: action A with extra k=5 gives "INTENT:A:k=5". A null action appends "null", and
		// each extra appears as its toString.
		StringBuilder line = new StringBuilder("INTENT:").append(intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				line.append(':').append(key).append('=').append(extras.get(key));
			}
		}
		server.sendText(line.toString());
	}

	void launchPackage(String packageName) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			// The error goes back to the core instead of throwing.
			server.sendText("ERROR : package " + packageName + " not found");
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Posted to queueHandler, so it runs after commands already queued there.
	 */
	static void postRequest(final String packageName) {
		queueHandler.post(new Runnable() {
			@Override
			public void run() {
				((ZihomeServiceMainActivity) appContext).launchPackage(packageName);
			}
		});
	}

	void sendRealtimeDashboard() {
		server.sendText("REALTIMEDASHBOARD");
	}

	// --- speech, toasts, dialogs ---

	static void onTtsReady(ZihomeServiceMainActivity activity) {
		ttsReady = true;
	}

	/**
	 * The delay is in milliseconds. If TTS is not ready when the task runs, the text is only
	 * logged, not kept. QUEUE_ADD lets the text wait behind speech already playing.
	 */
	static void speakWithDelay(final String text, int delayMs) {
		queueHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ttsReady) {
					((ZihomeServiceMainActivity) appContext).tts.speak(text, TextToSpeech.QUEUE_ADD, null, "zihome");
				} else {
					Log.e("Zihome", "TTS not ready: " + text);
				}
			}
		}, delayMs);
	}

	void showToast(boolean longToast, String text) {
		mainHandler.post(longToast ? new ToastLongTask(this, text) : new ToastShortTask(this, text));
	}

	void showPrompt(String title, String value) {
		// The field is prefilled with value. The OK listener receives both the field and the
		// title.
		EditText input = new EditText(this);
		input.setText(value);
		new AlertDialog.Builder(this).setTitle(title).setView(input)
				.setPositiveButton("OK", new TextInputConfirmListener(this, input, title))
				.setNegativeButton("Cancel", new NoOpDialogListener(this)).show();
	}

	static String readText(EditText input) {
		return input.getText().toString();
	}

	/**
	 * Runs callback('value') in the page's script.
	 */
	static void sendDialogResult(ZihomeServiceMainActivity activity, WebPage page, String callback, String value) {
		// quote escapes the value, so quotes or newlines in it cannot break the script.
		page.injectJavascript(callback + "(" + JSONObject.quote(value) + ")");
	}

	// --- display ---

	/**
	 * "file caption": draws the picture file of the public Pictures folder and its caption on the
	 * overlay.
	 */
	boolean drawPicture(String fileAndCaption) {
		// Splits at the first space only, so the caption keeps its spaces. For example, "door.png
		// Front door" draws door.png with the caption "Front door".
		String[] f = fileAndCaption.split(" ", 2);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), f[0]);
		Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (picture == null || overlayCanvas == null) {
			return false;
		}
		// The picture goes at the top-left corner. The caption baseline sits 40 px below the
		// picture's bottom edge.
		overlayCanvas.drawBitmap(picture, 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		overlayCanvas.drawText(f.length > 1 ? f[1] : "", 0, picture.getHeight() + 40, paint);
		return true;
	}

	static void onPictureReady(ZihomeServiceMainActivity activity) {
		Log.d("Zihome", "picture ready");
	}

	static void resetDisplay(ZihomeServiceMainActivity activity) {
		if (overlayCanvas != null) {
			// CLEAR mode makes every pixel fully transparent; BitmapImageUpdater then shows the
			// cleared overlay.
			overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			activity.mainHandler.post(new BitmapImageUpdater(activity));
		}
	}

	static void setCentralIconState(ZihomeServiceMainActivity activity, boolean visible) {
		activity.centralIconsState = visible;
		// Design 3 uses the lighter icon and TV mode the TV layout. For example, design 3 without
		// TV selects imageView_lighter.
		int id = designIndex == 3 ? (androidTv ? R.id.imageView_lighterTv : R.id.imageView_lighter) : (androidTv ? R.id.imageViewTv : R.id.imageView);
		activity.findViewById(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	static void refreshOnTouch(ZihomeServiceMainActivity activity, Handler handler) {
		// Hides the action bar again 5 seconds after a touch.
		handler.postDelayed(new ActionBarHider(activity), 5000);
	}

	// --- options menu and log ---

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuRef = menu;
		menuCreated = true;
		updateOptionsMenu(menu);
		return true;
	}

	void updateOptionsMenu(Menu menu) {
		// Clearing first lets the menu be rebuilt without duplicate items. The item ids are the
		// values onOptionsItemSelected switches on.
		menu.clear();
		menu.add(Menu.NONE, 1, 0, "Log");
		menu.add(Menu.NONE, 11, 1, getUpgradeTitle(menu));
		menu.add(Menu.NONE, 3, 2, "Auto start").setCheckable(true).setChecked(prefs().getBoolean("auto", false));
		menu.add(Menu.NONE, 4, 3, "Android TV").setCheckable(true).setChecked(androidTv);
		menu.add(Menu.NONE, 5, 4, "Hide central icons").setCheckable(true).setChecked(centralIconsHidden != 0);
		menu.add(Menu.NONE, 6, 5, "Design");
		menu.add(Menu.NONE, 2, 6, "Exit");
	}

	/**
	 * The firmware upgrade item's title: how many upgrade files wait in zwaveupgrades/.
	 */
	String getUpgradeTitle(Menu menu) {
		// list() returns null when the folder is missing, which counts as 0.
		String[] files = new File(zwaveUpgradesPath).list();
		String title = "Firmware upgrades: " + (files == null ? 0 : files.length);
		// With a menu, item 11's title is also updated in place.
		MenuItem item = menu == null ? null : menu.findItem(11);
		if (item != null) {
			item.setTitle(title);
		}
		return title;
	}

	static void refreshUpgradeStatus(ZihomeServiceMainActivity activity) {
		activity.firmwareUpgradeTitle = activity.getUpgradeTitle(activity.menuRef);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		optionMenuActive = true;
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		optionMenuActive = false;
	}

	boolean isOptionMenuActive() {
		return optionMenuActive;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		optionIndex = item.getItemId();
		if (optionIndex == 1) {
			showLogDialog();
		} else if (optionIndex == 11) {
			mainHandler.post(new ReloadRunnable(this));
		} else if (optionIndex == 2) {
			// Exit goes through onBackPressed, so the confirmation and the readiness check still
			// apply.
			onBackPressed();
		} else if (optionIndex == 3) {
			prefs().edit().putBoolean("auto", !prefs().getBoolean("auto", false)).apply();
			mainHandler.post(new ItemLoader(this));
		} else if (optionIndex >= 4 && optionIndex <= 6) {
			if (optionIndex == 4) {
				androidTv = !androidTv;
			} else if (optionIndex == 5) {
				centralIconsHidden = centralIconsHidden == 0 ? 1 : 0;
			} else {
				// The design cycles 0 to 4, then wraps: 4 becomes 0.
				designIndex = (designIndex + 1) % 5;
			}
			// All three choices are saved on each toggle, then the layout, the items and the page
			// are refreshed.
			prefs().edit().putBoolean("androidTv", androidTv).putInt("centralIconsHidden", centralIconsHidden).putInt("design", designIndex).apply();
			mainHandler.post(new LayoutAdjuster(this, false, false));
			mainHandler.post(new ItemLoader(this));
			mainHandler.post(new RefreshTask(this));
		}
		return true;
	}

	void showLogDialog() {
		logDialog = new AlertDialog.Builder(this).setTitle("Log").setMessage(getLogText())
				.setPositiveButton("OK", new DialogDismissListener(this)).show();
		// The flag lets onChanged keep the open dialog's text current.
		logDialogOpen = true;
	}

	static void dismissLogDialog(ZihomeServiceMainActivity activity) {
		activity.logDialog.dismiss();
	}

	static void refreshAfterLog(ZihomeServiceMainActivity activity) {
		activity.mainHandler.post(new ActionBarHider(activity));
	}

	// --- exit and restart ---

	@Override
	public void onBackPressed() {
		// Ignored until the app is ready
		if (!keyReady) {
			return;
		}
		new AlertDialog.Builder(this).setMessage("Exit Zihome?")
				.setPositiveButton("Yes", new ConfirmActionListener(this))
				.setNegativeButton("No", new CancelPendingListener(this)).show();
	}

	void exitWithDelay() {
		exitConfirmed = true;
		// finish runs 2 seconds after confirmation.
		exitHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	/**
	 * Starts the app again a second later, then ends this process.
	 */
	void restartProcess() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// The alarm fires 1 second later on the wall clock. killProcess then ends every thread, so
		// the new process rebuilds all static state in onCreate.
		PendingIntent restart = PendingIntent.getActivity(this, 0, intent, 0);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restart);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
