/*
 * Robolectric tests that call the page's bridge objects directly from Java, the way the page
 * script calls them. start launches the app through AppTestSupport and takes the first WebPage
 * with its android, device and zibase bridges. Most bridge calls return 1 when accepted and 0 when
 * refused, and queue text commands for the core. sent waits until the activity log shows the
 * expected text, and notSent uses a later sync-script marker to prove that refused calls sent
 * nothing. Some tests use AppTestSupport.Core to send requests to the core channel and read its
 * lines. The tests also read and set static state on ZihomeServiceMainActivity, so flags they
 * change are reset.
 */
package com.zaltenor.zihome.service;

import static android.os.Looper.getMainLooper;
import static com.zaltenor.zihome.service.AppTestSupport.idle;
import static com.zaltenor.zihome.service.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The page's bridges (android, device, zibase, recorder), called as the page's script calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {

    /**
     * The name Lamp is both actuator A1 and scenario 7, so label lookups must use a qualifier to
     * reach the scenario.
     */
    private static final String LABELS = "{\"actuators\":[{\"name\":\"Lamp\",\"id\":\"A1\"}],\"scenarios\":[{\"name\":\"Lamp\",\"id\":\"7\"}]}";

    private ZihomeServiceMainActivity activity;
    private WebPage page;
    private WebAppInterfaceCommands android;
    private WebAppInterfaceDevice device;
    private WebAppInterfaceZibase zibase;

    /**
     * Every test calls this first; all bridges come from webViews[0], while tests that need the
     * second page take webViews[1] themselves.
     */
    private void start() {
        activity = AppTestSupport.startApp();
        page = ZihomeServiceMainActivity.webViews[0];
        android = page.androidBridge;
        device = page.deviceBridge;
        zibase = page.zibaseBridge;
    }

    /** Runs the queued commands until the core has logged the text. */
    private void sent(String text) {
        // waitFor polls for up to 5000 ms; on failure the message shows the whole log.
        assertTrue(text + " not in " + activity.getLogText(), waitFor(() -> activity.getLogText().contains(text), 5000));
    }

    /** The marker reaches the core after the texts would have: none of them did. */
    private void notSent(String marker, String... texts) {
        // Absence is checked only after the marker shows up, not after a fixed delay, so a slow
        // core cannot make the check pass too early.
        zibase.syncScript(marker);
        sent(marker);
        for (String text : texts) {
            assertFalse(text, activity.getLogText().contains(text));
        }
    }

    private int count(String text) {
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences even at the end of the log. For example, "aXbX" split on "X"
        // gives three pieces, so the count is 2. Pattern.quote makes brackets literal.
        return activity.getLogText().split(Pattern.quote(text), -1).length - 1;
    }

    private void writeLabels() throws Exception {
        // The labels file in the app's data folder, which the bridges' label lookups and config
        // reads use.
        Files.write(new File(ZihomeServiceMainActivity.zihomeDataPath, "zodialabels.dat").toPath(), LABELS.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void drawing() {
        start();
        // These defaults fill the unit, color and alignment that writeText leaves out; the unit is
        // appended to x only, as in "10% 20".
        android.setDefaultWriteOptions("%", "RED", "center");
        assertEquals(1, android.writeText(1, "Hi [x]", 10, 20, 3));
        // Square brackets in the text become braces, since the command itself uses brackets.
        sent("droidprint 1 10% 20 3 center RED [Hi {x}]");
        assertEquals(1, android.clearWriteText(1, "BLUE"));
        sent("[CLEARITEM:1 color BLUE]");
        assertEquals(1, android.drawRect(1, 2, 3, 4, "", "GREEN", 0));
        sent("droidcmd [DRAWFORM:1 2 3 4 GREEN]");
        assertEquals(1, android.drawCircle(5, 6, 7, "%", "GREEN", 0));
        // With the "%" unit, only the first coordinate carries it.
        sent("droidcmd [DRAWFORM:circle 5% 6 7  GREEN]");
        assertEquals(1, android.drawPict("pic.png", 1, 2, 3, 4));
        sent("droidcmd [DRAWPICT:pic.png 1 2 3 4]");
        assertEquals(1, android.clearPict("pic.png", 1, 2, 3, 4));
        sent("droidcmd [CLEARPICT:pic.png 1 2 3 4]");
        assertEquals(1, android.drawApkPict("My-Icon", 1, 2, 3, 4));
        // The icon name is lowercased and its hyphen becomes an underscore.
        sent("droidcmd [DRAWAPK:my_icon 1 2 3 4]");
        assertEquals(1, android.clearApkPict("My-Icon", 1, 2, 3, 4, "", "", 5));
        // The last argument, 5, becomes the dly5 prefix.
        sent("dly5 [CLEARAPK:my_icon 1 2 3 4]");

        // Id 101, id -1 and a negative size are refused with 0, and notSent confirms none reached
        // the core.
        assertEquals(0, android.writeText(101, "bad1", 1, 2, 3));
        assertEquals(0, android.clearWriteText(-1, "bad2"));
        assertEquals(0, android.drawRect(1, 2, -3, 4, "", "bad3", 0));
        notSent("drawing done", "bad1", "bad2", "bad3");
    }

    @Test
    public void faceAndCamera() {
        start();
        // Detection arms the "#" name with range 0 to the given 10.
        assertEquals(1, android.armFaceDetection(10, "onFace"));
        assertEquals(1, android.armFaceRecognition("Ann", "8-18", "lamp on", "onAnn", 0));
        assertEquals(1, android.disarmFaceRecognition("Ann"));
        assertEquals(1, android.clearAllFaceArming());
        assertEquals(1, android.launchFaceScanner("noscan.html", "found.html", "onFound"));
        assertEquals(1, android.stopFaceScanner());
        sent("SCRIPT:droidcmd dly0 [ONFACERECOGNITION:#:0-10:onFace:javascript]");
        sent("[ONFACERECOGNITION:Ann:8-18:lamp on:onAnn]");
        sent("SCRIPT:droidcmd dly0 [ONFACERECOGNITION:Ann:0:null:remove]");
        sent("[ONFACERECOGNITION:null:0:null:null]");
        sent("SCRIPT:droidcmd [OPENSCANNER:noscan.html:found.html:onFound]");
        sent("SCRIPT:droidcmd [CLOSESCANNER]");
        // Null arguments are refused instead of being sent.
        assertEquals(0, android.armFaceRecognition(null, null, null, null, 0));
        assertEquals(0, android.launchFaceScannerPrim(null, "p", "js"));
        assertEquals(0, android.takeCamPict("front", null, "js"));

        // not in front: wake the device up first, then the command 4 s later
        ZihomeServiceMainActivity.appInForeground = false;
        assertEquals(1, android.takeCamPict("back", "x.jpg", "onPict"));
        sent("SCRIPT:droidcmd [TRYTOWAKEUP]");
        // The picture command must not come before the delay has passed.
        notSent("face wait", "TAKECAMPICT");
        // Advances the main looper by 4 seconds of virtual time, which releases the delayed
        // command.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        sent("SCRIPT:droidcmd [TAKECAMPICT:back:x.jpg:onPict]");
        android.wakeUp();
        // wakeUp sends its own wake request, making two in the log.
        assertTrue(waitFor(() -> count("[TRYTOWAKEUP]") == 2, 5000));
    }

    @Test
    public void voiceAndQuestions() {
        start();
        assertEquals(1, android.startVoiceRecognition("Say it", "onHeard", 3));
        assertEquals(1, android.startVoicedAction("lights", 2, "onLights"));
        // The one-argument form sends an action recognition with an empty prompt and dly0.
        assertEquals(1, android.startVoiceRecognition("onAny"));
        assertEquals(0, android.startVoiceRecognition(null, "onNothing", 3));
        ZihomeServiceMainActivity.voiceBusy = true;
        // voiceBusy is static, so finally clears it even when the assert fails, keeping it from
        // leaking into later tests.
        try {
            assertEquals(0, android.startVoicedAction("busy", 0, "onBusy"));
        } finally {
            ZihomeServiceMainActivity.voiceBusy = false;
        }
        sent("SCRIPT:droidcmd dly0 [VOICERECOGNITION:user:onHeard:Say it]");
        // The 2 passed to startVoicedAction becomes dly2.
        sent("SCRIPT:droidcmd dly2 [VOICERECOGNITION:action:onLights:lights]");
        sent("SCRIPT:droidcmd dly0 [VOICERECOGNITION:action:onAny:]");

        assertEquals(1, android.askQuestion("Lamp on?", "yes,no"));
        assertEquals(1, android.askForLine("Name: ", "*"));
        assertEquals(1, android.askBinaryQuestion("Sure?", "yes"));
        assertEquals(0, android.askQuestion(null, "noAsk0"));
        assertEquals(0, android.askForLine("noAsk1", null));
        assertEquals(0, android.askBinaryQuestion(null, "noAsk2"));
        sent("SCRIPT:droidcmd [ASKJS:0:Lamp on?:yes,no]");
        // The colon inside "Name: " becomes a space, because colons separate the command's fields.
        sent("SCRIPT:droidcmd [ASKJS:1:Name  :*]");
        sent("SCRIPT:droidcmd [ASKJS:2:Sure?:yes]");
        notSent("voice done", "onNothing", "onBusy", "noAsk0", "noAsk1", "noAsk2");

        // the engine reports itself ready to the activity's listener
        ZihomeServiceMainActivity.ttsReady = false;
        // Makes the default locale report as available before the simulated successful init
        // reaches the activity's listener.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(ZihomeServiceMainActivity.ttsReady);
        android.speaks("Hello there");
        // Speaking happens on queued work, so the looper is idled before checking the spoken text.
        idle();
        assertEquals("Hello there", tts.getLastSpokenText());

        assertEquals(1, android.phoneticCompare("Smith", "Smyth"));
        assertEquals(0, android.phoneticCompare("Smith", "Jones"));
        assertEquals(0, android.phoneticCompare(null, "Smith"));
        assertEquals("SM0", android.phoneticSignature("Smith"));
        android.setScannerOptions("front");
        assertEquals("front", ZihomeServiceMainActivity.scannerOptions);
    }

    @Test
    public void deviceFacts() throws Exception {
        start();
        // Level 53 of scale 100 gives 53; plugged 2 reads as powered and plugged 0 as not, taken
        // from the sticky broadcast.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 53).putExtra("scale", 100);
        activity.sendStickyBroadcast(new Intent(battery).putExtra("plugged", 2));
        assertEquals(53, android.battLevel());
        assertEquals(1, android.isPowered());
        activity.sendStickyBroadcast(new Intent(battery).putExtra("plugged", 0));
        assertEquals(0, android.isPowered());
        assertEquals(Locale.getDefault().getLanguage(), android.usedLanguage());
        android.setBleSensorPollingTime(30);
        assertEquals(30, ZihomeServiceMainActivity.bleManager.pollingTime);

        android.testUSB();
        assertEquals("testUSB:\n", ShadowToast.getTextOfLatestToast());
        android.toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        android.toastInt(7);
        // Integers and floats are toasted with a space on each side.
        assertEquals(" 7 ", ShadowToast.getTextOfLatestToast());
        android.toastFloat(1.5f);
        assertEquals(" 1.5 ", ShadowToast.getTextOfLatestToast());
        // The Core is a resource, so try-with-resources closes it when the block ends.
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            android.trace("hello core");
            assertNotNull(core.readUntil("TRACE JS - hello core"));
        }

        android.varInt(99, 5);
        android.varFloat(99, 2.5f);
        android.varStr(99, "kept");
        assertEquals(5, android.varInt(99));
        // the slots are the app's: the other page reads them too
        assertEquals(2.5f, ZihomeServiceMainActivity.webViews[1].androidBridge.varFloat(99), 0f);
        assertEquals("kept", android.varStr(99));
        // Index 100 and index -1 are out of range: the writes are ignored and reads give 0, 0f and
        // "".
        android.varInt(100, 6);
        android.varFloat(-1, 6f);
        android.varStr(100, "lost");
        assertEquals(0, android.varInt(100));
        assertEquals(0f, android.varFloat(-1), 0f);
        assertEquals("", android.varStr(100));
    }

    @Test
    public void control() throws Exception {
        start();
        writeLabels();
        device.on("A1");
        // on sends OP:1 with every other field 0.
        sent("ONOFF:[A1] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0");
        assertEquals(1, device.value("A1"));
        assertEquals(0, device.zError("A1") + device.zerror("A1"));
        device.dim("A1", 40);
        assertEquals(40, device.value("A1"));
        device.off("A1");
        assertEquals(0, device.value("A1"));
        // Setting a value for B2, which no label names, is still read back.
        device.value("B2", 1);
        assertEquals(1, device.value("B2"));
        // The six numbers fill OP, VAR, DIMVAL, PROT, DURING and AFTER in that order.
        device.fullSet("C3", 1, 2, 3, 4, 5, 6);
        sent("ONOFF:[C3] OP:1 VAR:2 DIMVAL:3 PROT:4 DURING:5 AFTER:6");
        zibase.varShort(4, 12);
        // A core variable set through zibase is read from the device bridge under the name $V4.
        assertEquals(12, device.readRaw("$V4"));

        assertEquals("A1", device.labelToId("Lamp"));
        // Qualifier 1 picks the scenario named Lamp, id 7, while the plain lookup gives actuator
        // A1.
        assertEquals("7", device.labelToIdWithQual("Lamp", 1));
        assertEquals("", device.labelToId("Fan"));
        assertEquals(1, device.setAlert("Lamp"));
        assertEquals(1, device.resetAlert("Lamp"));
        assertEquals(1, device.simulateAlert("Lamp"));
        assertEquals(1, device.FullAlertById("Z9", 3));
        // set, reset and simulate send levels 1, 0 and 2 for A1; FullAlertById sends its given
        // level 3 for Z9.
        sent("SCRIPT:sev 1 A1");
        sent("SCRIPT:sev 0 A1");
        sent("SCRIPT:sev 2 A1");
        sent("SCRIPT:sev 3 Z9");
        // An unknown label is refused and nothing is sent.
        assertEquals(0, device.FullAlert("Fan", 4));
        notSent("alert done", "sev 4");
    }

    @Test
    public void rs232() throws Exception {
        start();
        device.presetRs232SerialBaudrate(9600);
        // The preset is stored in the shared preferences as baud rate, 8, 1, 0.
        assertEquals("9600,8,1,0", activity.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", 0).getString("RS232SERIAL", null));
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            device.changeRs232SerialRecParams(19200, 8, 1);
            android.trace("RS232 done");
            // no "bad request" about it comes first
            assertTrue(core.readUntil("RS232").contains("TRACE JS - RS232 done"));
        }
        assertEquals(0, device.sendData64ToRs232Serial("AQID"));
    }

    @Test
    public void scripts() {
        start();
        zibase.asyncScript("lamp on");
        sent("SCRIPT:lamp on");
        zibase.syncScript("VSET 5 9");
        sent("VSET 5 9");
        assertEquals(1, zibase.injectJS("go()", "inlay"));
        // The "inlay" source becomes 0 and "sdcard" becomes 3; the number after the comma is the
        // optional argument, 0 when omitted.
        sent("SCRIPT:droidjs 0 UTF8 JSE1 [go()],0");
        assertEquals(1, zibase.injectJS("run.js", 2, "sdcard"));
        sent("SCRIPT:droidjs 3 UTF8 JSE1 [run.js],2");
        // The "web" source and a null source are refused.
        assertEquals(0, zibase.injectJS("web.js", "web"));
        assertEquals(0, zibase.injectJS("none.js", null));
        notSent("scripts done", "web.js", "none.js");

        // Registers a fake launchable app so that launch can resolve the package's main activity.
        ComponentName main = new ComponentName("com.example.player", "com.example.player.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        zibase.launch("com.example.player");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void coreValues() {
        start();
        zibase.varShort(3, 42);
        assertEquals(42, zibase.varShort(3));
        zibase.varStr(2, "a[b]");
        // Brackets are stored as braces, as with drawn text.
        assertEquals("a{b}", zibase.varStr(2));
        zibase.varStr(3, new String(new char[300]).replace('\0', 'x'));
        // A 300-character string is too long, so the slot reads back empty.
        assertEquals("", zibase.varStr(3));

        long seconds;
        int[] parts;
        // Repeats until secondsCnt is the same before and after, so all parts come from one second
        // even across a tick.
        do {
            seconds = zibase.secondsCnt();
            parts = new int[] {zibase.currentSeconds(), zibase.currentMinutes(), zibase.currentHours(), zibase.currentDay(),
                    zibase.currentMonth(), zibase.currentYear(), zibase.currentWeekDay(), zibase.varSx(6)};
        } while (seconds != zibase.secondsCnt());
        assertEquals(System.currentTimeMillis() / 1000, seconds, 5);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        // The month is 1-based, the weekday counts from 0 on Sunday, and varSx(6) gives the year.
        assertArrayEquals(new int[] {c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.YEAR)}, parts);

        zibase.calendar(3, 255);
        // 255 is sent as hex ff.
        sent("CSET 3 ff");
        String id = zibase.myId();
        assertTrue(id, id.length() > 0 && activity.getLogText().contains("id=" + id + " data="));
        assertEquals("Zihome UTF-8: \u00e9 \u00e8 \u00e0 \u00e7 \u00fc \u20ac", zibase.testUtf());
        zibase.virtualProbeTemp(5, 21.5f, 40f);
        zibase.virtualProbeLight(6, 300f);
        zibase.virtualProbePower(7, 100.5f, 2500f);
        // Decimal values are sent as integers: 21.5 becomes 215, 100.5 becomes 1005, and 2500
        // becomes 25.
        sent("vprob OS CA2C0005 215 40 1000 0 0 1000 0 0");
        sent("vprob OS DA780006 300 0 1000 0 0 1000 0 0");
        sent("vprob OWL 20007 1005 25 1000 0 0 1000 0 0");
        // Index -1 and probe 256 are out of range, so nothing for them may reach the core.
        zibase.varShort(-1, 8);
        zibase.virtualProbeTemp(256, 1f, 1f);
        notSent("values done", "VSET -1", "CA2C0100", "CCWV3");
    }

    @Test
    public void config() throws Exception {
        start();
        writeLabels();
        // Each actuator's name and id fields are joined with a colon inside brackets.
        assertEquals("[Lamp:A1]", zibase.getConfigInfos("actuators:name:id"));
        assertEquals(LABELS, zibase.getRawConfig());
        assertEquals("", zibase.getConfigInfos(null));
        assertTrue(waitFor(() -> count("LOADLABELS") == 2, 5000));
        zibase.scenariosLabelsTest();
        // scenariosLabelsTest adds one more LOADLABELS to the log.
        assertTrue(waitFor(() -> count("LOADLABELS") == 3, 5000));
    }

    @Test
    public void events() throws Exception {
        start();
        RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // A malformed entry is logged as an error, and adding a duplicate is logged as
            // discarded.
            zibase.addMatchingFunction("bad");
            assertNotNull(core.readUntil("ERROR : the syntax of 'bad' is not recognized"));
            zibase.addMatchingFunction("sensor:Door:D1:onDoor");
            zibase.addMatchingFunction("sensor:Door:D1:onDoor");
            assertNotNull(core.readUntil("WARNING : The item 'sensor:Door:D1:onDoor' is discarded"));
            zibase.addRegisteredFunction("bell:onBell");
            zibase.addRegisteredFunction("bell:onBell");
            assertNotNull(core.readUntil("WARNING : The item 'bell:onBell' is discarded"));

            core.request("EVENT:sensor:Door:D1:open");
            // A matching event calls the function with the whole event as a quoted string and also
            // queues it.
            assertTrue(waitFor(() -> "onDoor(\"sensor:Door:D1:open\")".equals(shadowOf(page.webView).getLastEvaluatedJavascript()), 5000));
            assertEquals(1, zibase.waitingRealTimeEvents());
            assertEquals("sensor:Door:D1:open", zibase.realTimeEvent());
            // A call for the registered name passes on the text after the name.
            core.request("CALL:bell:ring:2");
            assertTrue(waitFor(() -> "onBell(\"ring:2\")".equals(shadowOf(page.webView).getLastEvaluatedJavascript()), 5000));
            core.request("EVENT:other");
            // realTimeEvent took the earlier event off the queue, so the unmatched one leaves
            // exactly one waiting.
            assertTrue(waitFor(() -> zibase.waitingRealTimeEvents() == 1, 5000));
            zibase.clearRealTimeEvents();
            assertEquals(0, zibase.waitingRealTimeEvents());
        }
        zibase.subMatchingFunction("sensor:Door:D1:onDoor");
        assertFalse(settings.matchingFunctions.contains("sensor:Door:D1:onDoor"));
        zibase.clearMatchingFunctions();
        assertTrue(settings.matchingFunctions.isEmpty());
        zibase.addRegisteredFunction("door:onDoorCall");
        zibase.subRegisteredFunction("bell:onBell");
        assertEquals("[door:onDoorCall]", settings.registeredFunctions.toString());
        zibase.clearRegisteredFunctions();
        assertTrue(settings.registeredFunctions.isEmpty());
    }

    @Test
    public void pageFacts() throws Exception {
        start();
        WebPage page1 = ZihomeServiceMainActivity.webViews[1];
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // Page 1's request carries the scenario Morning, the trigger Clock and the values 3, 2
            // and 1 that the page registers below.
            core.request("WEBVIEW:1:12:Morning:Clock:3:2:1:x");
            assertNotNull(core.readUntil("WEBVIEWReqTaken:1"));
            idle();
            // the page registers lastError, retryCount, lastStatus
            assertArrayEquals(new int[] {3, 2, 1, 0}, new int[] {page1.zibaseBridge.varIx(0), page1.zibaseBridge.varIx(1), page1.zibaseBridge.varIx(2), page1.zibaseBridge.varIx(3)});
            assertEquals("Morning", page1.zibaseBridge.calledByScenario());
            assertEquals("Clock", page1.zihomeBridge.triggeredBy());
            assertEquals(0, page1.androidBridge.exitRequested());
            // a new page asks the running script to stop, until a page has loaded
            core.request("WEBVIEW:1:12:Evening:Bell:0:0:0:x");
            assertNotNull(core.readUntil("WEBVIEWReqTaken:1"));
            // A second request before any page has loaded sets exitRequested to 1; triggeredBy
            // reads the same from the zibase bridge.
            assertEquals(1, page1.androidBridge.exitRequested());
            assertEquals("Bell", page1.zibaseBridge.triggeredBy());
            // After a simulated successful page load, the next request logs that the previous
            // script stopped and clears exitRequested.
            shadowOf(page1.webView).performSuccessfulPageLoadClientCallbacks();
            core.request("WEBVIEW:1:12:Night:Bell:0:0:0:x");
            assertNotNull(core.readUntil("Previous Javascript Stopped"));
            assertEquals(0, page1.androidBridge.exitRequested());
        }
    }

    @Test
    public void recorder() {
        start();
        WebAppInterfaceRecorder recorder = page.recorderBridge;
        RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
        assertEquals(1, recorder.setDirRollUp("vGPIO1", 2, 30));
        assertEquals("vGPIO1 2 30", settings.dirRollUpGpio + " " + settings.dirRollUpMode + " " + settings.dirRollUpValue);

        assertEquals(1, recorder.setFileType("all", "csv"));
        assertEquals(1, recorder.setFileType("vGPIO2", "txt"));
        assertEquals(0, recorder.setFileType("vGPIO1", "xml"));
        assertEquals(0, recorder.setFileType("vGPIO9", "txt"));
        // There are five slots, one per vGPIO number: csv is stored as 1 and txt as 0; xml and
        // vGPIO9 are refused.
        assertArrayEquals(new int[] {1, 1, 0, 1, 1}, settings.fileTypes);

        assertEquals(1, recorder.setSepa("all", ";", "yyyy"));
        assertEquals(1, recorder.setSepa("vGPIO0", ",", "dd"));
        assertEquals(0, recorder.setSepa("gpio", "|", "mm"));
        // "all" fills every slot and vGPIO0 then overrides slot 0; "gpio" without a number is
        // refused.
        assertArrayEquals(new String[] {",", ";", ";", ";", ";"}, settings.separators);
        assertArrayEquals(new String[] {"dd", "yyyy", "yyyy", "yyyy", "yyyy"}, settings.dateFormats);

        assertEquals(1, recorder.setMode("all", 1, 5));
        assertEquals(1, recorder.setMode("vGPIO3", 2));
        assertEquals(0, recorder.setMode("vGPIO7", 3, 3));
        assertEquals(0, recorder.setMode("vGPIO12", 4));
        assertEquals(0, recorder.setMode("vGPIO10", 4, 4));
        assertArrayEquals(new int[] {1, 1, 1, 2, 1}, settings.modes);
        // The two-argument setMode stores parameter 0; vGPIO7, vGPIO12 and vGPIO10 are refused and
        // leave the slots unchanged.
        assertArrayEquals(new int[] {5, 5, 5, 0, 5}, settings.modeParameters);
    }
}
