/*
 * Exercises the main activity end to end under Robolectric. Each test starts the app through
 * AppTestSupport.startApp and then drives it in one of three ways: through the UI (menu items,
 * touches, back presses), through AppTestSupport.Core, which sends core requests such as WEBVIEW,
 * ASK or RESTART and reads the lines the app answers with, or by setting the activity's static
 * fields. Results are read from shadows: toasts, dialogs, web views, alarms and started
 * activities. Work posted to the paused main looper runs only when a test idles it, so idle and
 * idleFor calls are what let timed steps such as exit and restart go ahead.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltenor.zihome.service.link.ZibaseManager;
import com.zaltenor.zihome.service.support.ZihomeBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZihomeServiceMainActivityTest {

    /**
     * Missing parent folders are created first, so seed files can be written before the app has
     * made its own folders. An existing file is overwritten.
     */
    private static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that fall due,
     * reaching delayed steps without real waiting.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startPreparesDataAndStartsEveryPart() throws Exception {
        // setPaths sets the static paths before startApp, so the seed files below land where the
        // start will look for them.
        ZihomeServiceMainActivity.setPaths();
        // an old Zibase folder, and a user-locked copy of a bundled ZWave file
        write(ZihomeServiceMainActivity.zibaseDataPath + "zodiacertificates.dat", "certs");
        write(ZihomeServiceMainActivity.zibaseDataPath + "userscripts/old.html", "old");
        write(ZihomeServiceMainActivity.zwaveDefsPath + "genuine_patches.json", "mine");
        // The empty .lock sibling marks this copy as the user's, and the bundled copy must not
        // overwrite it, as read back below.
        write(ZihomeServiceMainActivity.zwaveDefsPath + "genuine_patches.json.lock", "");

        ZihomeServiceMainActivity activity = AppTestSupport.startApp();

        for (String folder : new String[] {ZihomeServiceMainActivity.userScriptsPath, ZihomeServiceMainActivity.userFacesPath,
                ZihomeServiceMainActivity.zwaveUpgradesPath, ZihomeServiceMainActivity.bluetoothPath}) {
            assertTrue(folder, new File(folder).isDirectory());
        }
        assertEquals("mine", read(ZihomeServiceMainActivity.zwaveDefsPath + "genuine_patches.json"));
        // Files from the old folder end up under the new data path and the userscripts folder, and
        // a toast reports that several files were retrieved.
        assertEquals("certs", read(ZihomeServiceMainActivity.zihomeDataPath + "zodiacertificates.dat"));
        assertEquals("old", read(ZihomeServiceMainActivity.userScriptsPath + "old.html"));
        assertEquals(ShadowToast.getTextOfLatestToast(), activity.getString(R.string.retrieve_old_zibase_multi_files));
        // the core got the data folder and all nine ports, and logs on the second one
        String log = activity.getLogText();
        assertTrue(log, log.contains("data=" + ZihomeServiceMainActivity.zihomeDataPath));
        assertTrue(log, log.contains(AppTestSupport.ports[0] + "," + AppTestSupport.ports[1]) && log.contains("," + AppTestSupport.ports[8]));
        assertEquals(7, activity.protocolModules.size());
        assertNotNull(ZihomeServiceMainActivity.bleManager);
        // The activity registers itself as the recorder settings' command handler.
        assertSame(activity, ZihomeServiceMainActivity.recorderSettings.commandHandler);
    }

    @Test
    public void bundledFilesAreCopiedAndConsoleCarriesLogAndInputs() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        // With no lock file here, the bundled copy is written; a key found only in that copy
        // proves it.
        assertTrue(read(ZihomeServiceMainActivity.zwaveDefsPath + "genuine_patches.json").contains("ManufacturerSpecificData"));

        // Each command is awaited in the log before the next is sent, which fixes their order. The
        // wait results are ignored; the dialog check below fails if either line never arrived.
        ZibaseManager.sendCommand("FIRST");
        AppTestSupport.waitFor(() -> activity.getLogText().contains("FIRST"), 5000);
        ZibaseManager.sendCommand("SECOND");
        AppTestSupport.waitFor(() -> activity.getLogText().contains("SECOND"), 5000);
        shadowOf(activity).clickMenuItem(1);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Menu item 1 shows the log in a dialog, newest line first. The DOTALL pattern needs a
        // timestamped SECOND line, then FIRST, then the start message.
        assertTrue(shown, shown.matches("(?s)\\(\\d\\d:\\d\\d:\\d\\d\\) SECOND.*FIRST.*started.*"));

        // The microphone feature is declared before the clicks, so the voice button acts as it
        // would on a device with a microphone.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // A touch at (12, 34) reaches the core with float coordinates; the push and voice
            // buttons send push0 and push1.
            activity.findViewById(R.id.relative).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
            assertNotNull(core.readUntil("TOUCH : 12.0 34.0"));
            activity.findViewById(R.id.pushButton).performClick();
            assertNotNull(core.readUntil("push0"));
            activity.findViewById(R.id.voiceButton).performClick();
            assertNotNull(core.readUntil("push1"));
        }
    }

    @Test
    public void webViewRequestsOpenEachSourceInTheNamedPage() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        WebPage page0 = ZihomeServiceMainActivity.webViews[0];
        WebPage page1 = ZihomeServiceMainActivity.webViews[1];
        ShadowWebView view0 = shadowOf(page0.webView);
        ShadowWebView view1 = shadowOf(page1.webView);
        write(ZihomeServiceMainActivity.userScriptsPath + "page.html", "<p>file page</p>");
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // inline JS, window on (8)
            core.request("WEBVIEW:0:8:Morning:Clock:0:0:0:go(1)");
            assertNotNull(core.readUntil("WEBVIEWReqTaken:0"));
            AppTestSupport.waitFor(() -> view0.getLastLoadDataWithBaseURL() != null, 5000);
            // An inline source is wrapped in a script element and loaded as data.
            assertEquals("<script type=\"text/javascript\">go(1)</script>", view0.getLastLoadDataWithBaseURL().data);
            assertEquals(View.VISIBLE, page0.webView.getVisibility());
            assertSame(page0.androidBridge, view0.getJavascriptInterface("android"));
            assertSame(page0.zihomeBridge, view0.getJavascriptInterface("zihome"));
            // File URLs get neither universal nor cross-file access, and the page bridge reports
            // the scenario name given in the request.
            assertFalse(page0.webView.getSettings().getAllowUniversalAccessFromFileURLs());
            assertFalse(page0.webView.getSettings().getAllowFileAccessFromFileURLs());
            assertEquals("Morning", page0.zibaseBridge.calledByScenario());

            // a userscripts/ file, window off, JS off (16)
            core.request("WEBVIEW:1:19:s:t:0:0:0:page.html");
            AppTestSupport.waitFor(() -> view1.getLastLoadDataWithBaseURL() != null, 5000);
            // 19 is 16 + 3. The file is read from userScriptsPath and comes back with a trailing
            // newline, although it was written without one.
            assertEquals("<p>file page</p>\n", view1.getLastLoadDataWithBaseURL().data);
            assertEquals(View.INVISIBLE, page1.webView.getVisibility());
            assertFalse(page1.webView.getSettings().getJavaScriptEnabled());

            // 9 and 10 are 8 plus 1 and 8 plus 2: an address given without a scheme is opened over
            // http or over https, and the http open is logged.
            core.request("WEBVIEW:0:9:s:t:0:0:0:example.org/x");
            assertNotNull(core.readUntil("INFO : Open http://example.org/x"));
            assertEquals("http://example.org/x", view0.getLastLoadedUrl());
            // no native bridges for plain http; other sources get them back
            assertNull(view0.getJavascriptInterface("android"));
            core.request("WEBVIEW:0:10:s:t:0:0:0:example.org/y");
            AppTestSupport.waitFor(() -> "https://example.org/y".equals(view0.getLastLoadedUrl()), 5000);
            assertSame(page0.androidBridge, view0.getJavascriptInterface("android"));
            // 12 with an empty source clears the cache, reports it, and loads a page holding EMPTY
            // SCRIPT.
            core.request("WEBVIEW:0:12:s:t:0:0:0:");
            assertNotNull(core.readUntil("Cached data are cleared"));
            assertTrue(view0.getLastLoadDataWithBaseURL().data.contains("EMPTY SCRIPT"));

            // A missing file is reported with its folder and its name, and the page is still
            // announced ready afterwards.
            core.request("WEBVIEW:1:3:s:t:0:0:0:missing.html");
            assertNotNull(core.readUntil("ERROR : File Error ! Path=" + ZihomeServiceMainActivity.userScriptsPath + "  File=missing.html"));
            assertNotNull(core.readUntil("WEBVIEWReady:1"));

            // Calling the client's onPageFinished directly plays the end of a load, which must
            // make the app send WEBVIEWReady for that page.
            view0.getWebViewClient().onPageFinished(page0.webView, "about:blank");
            assertNotNull(core.readUntil("WEBVIEWReady:0"));
        }
    }

    @Test
    public void webViewInjectsTogglesAndRefreshes() throws Exception {
        AppTestSupport.startApp();
        WebPage page = ZihomeServiceMainActivity.webViews[0];
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            core.request("WEBVIEW:0:8:s:t:0:0:0:<p>page</p>");
            assertNotNull(core.readUntil("WEBVIEWReqTaken:0"));
            // Flag 32 evaluates the source as JavaScript in the loaded page, turning each &quote;
            // into a double quote.
            core.request("WEBVIEW:0:32:s:t:0:0:0:refresh(&quote;now&quote;)");
            AppTestSupport.waitFor(() -> shadowOf(page.webView).getLastEvaluatedJavascript() != null, 5000);
            assertEquals("refresh(\"now\")", shadowOf(page.webView).getLastEvaluatedJavascript());

            // Flag 64 hides the page. Its go(2) source also becomes the page's stored source, so
            // the refresh below reloads that rather than the earlier <p>page</p>.
            core.request("WEBVIEW:0:64:s:t:0:0:0:go(2)");
            AppTestSupport.waitFor(() -> page.webView.getVisibility() == View.INVISIBLE, 5000);
            assertEquals(View.INVISIBLE, page.webView.getVisibility());

            // the refresher loads the page's last source again
            core.request("REFRESH:0");
            assertNotNull(core.readUntil("WEBVIEWReqTaken:0"));
            AppTestSupport.waitFor(() -> shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("go(2)"), 5000);
            assertEquals("<script type=\"text/javascript\">go(2)</script>", shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void dialogsSpeechToastsAndPictures() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        WebPage page = ZihomeServiceMainActivity.webViews[0];
        // The default locale is made available and init success is delivered by hand, so the
        // speech engine is ready for SPEAK.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Port 0 picks a free local port; the server returns the central_icon resource as the
        // picture for DRAWHTTP.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/pic.png", exchange -> {
            try (InputStream png = activity.getResources().openRawResource(R.drawable.central_icon)) {
                byte[] body = png.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        // Kept so the end of the test can show that drawing an overlay leaves the central icon's
        // drawable in place.
        Drawable centralIcon = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            core.request("ASK:Open the door?");
            AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("Open the door?", ((TextView) ask.findViewById(R.id.draw_text)).getText().toString());
            // The left button answers YES and the middle one answers NO.
            ask.findViewById(R.id.l_button_dial).performClick();
            assertNotNull(core.readUntil("ANSWER : YES"));

            core.request("ASKICON:central_icon:Lamp on?");
            AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != ask, 5000);
            ShadowDialog.getLatestDialog().findViewById(R.id.m_button_dial).performClick();
            assertNotNull(core.readUntil("ANSWER : NO"));

            core.request("ASKPAGE:onAnswer:Sure?");
            // Read before the request is handled, so this is still the previous dialog. The wait
            // then holds out for the dialog ASKPAGE opens, whose answer goes to onAnswer in the
            // page rather than to the core.
            Dialog askPage = ShadowDialog.getLatestDialog();
            AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != askPage, 5000);
            ShadowDialog.getLatestDialog().findViewById(R.id.m_button_dial).performClick();
            AppTestSupport.idle();
            assertEquals("onAnswer(\"NO\")", shadowOf(page.webView).getLastEvaluatedJavascript());

            core.request("PROMPT:onName:Bob");
            AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(prompt).getView()).setText("Alice");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertEquals("onName(\"Alice\")", shadowOf(page.webView).getLastEvaluatedJavascript());

            core.request("SPEAK:0:Good morning");
            AppTestSupport.waitFor(() -> "Good morning".equals(shadowOf(activity.tts).getLastSpokenText()), 5000);
            core.request("TOAST:Hello");
            AppTestSupport.waitFor(() -> "Hello".equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertEquals("Hello", ShadowToast.getTextOfLatestToast());

            // The fields are the file name, the title and the URL, whose own colons stay in the
            // last field. The picture is saved under the public Pictures folder before
            // DRAWHTTPREADY is sent.
            core.request("DRAWHTTP:pic.png:Front door:http://127.0.0.1:" + http.getAddress().getPort() + "/pic.png");
            assertNotNull(core.readUntil("DRAWHTTPREADY:ready"));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pic.png").length() > 0);
            AppTestSupport.idle();
            // the overlay shows in its own view; the central icon keeps its drawable
            assertSame(activity.findViewById(R.id.imageViewPaint), activity.overlayView);
            assertSame(ZihomeServiceMainActivity.overlayBitmap, ((BitmapDrawable) activity.overlayView.getDrawable()).getBitmap());
            assertSame(centralIcon, ((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        } finally {
            // The server runs outside the app, so it is stopped here even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void pageVoiceRequestStartsTheRecognizerAndItsPhrasesReachThePage() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        WebPage page = ZihomeServiceMainActivity.webViews[0];
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // no recognizer on the device: only a toast
            core.request("VOICERECOGNITION:user:onHeard:Say it");
            assertTrue(AppTestSupport.waitFor(() -> "Voice recognizer not present".equals(ShadowToast.getTextOfLatestToast()), 5000));
            // With no recognizer resolving, no activity is started.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            ResolveInfo recognizer = new ResolveInfo();
            recognizer.activityInfo = new ActivityInfo();
            recognizer.activityInfo.packageName = "voice.app";
            recognizer.activityInfo.name = "voice.app.Recognizer";
            // A resolver registered for the recognize-speech intent makes a recognizer present
            // from here on.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
            assertEquals(1, page.androidBridge.startVoiceRecognition("Say it: now", "onHeard", 3));
            // The page's call returns 1 and logs the request with each colon in the prompt turned
            // into a space, as colons separate the fields: "Say it: now" becomes "Say it  now".
            assertTrue(AppTestSupport.waitFor(() -> activity.getLogText().contains("[VOICERECOGNITION:user:onHeard:Say it  now]"), 5000));
            core.request("VOICERECOGNITION:user:onHeard:Say it: now");
            // The intent carries the core request's prompt, whose colon survives because it sits
            // in the last field, and the maximum of 3 results given by the page's call.
            assertTrue(AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
            Intent listen = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("Say it: now", listen.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
            assertEquals(3, listen.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
            // while it listens, a page's new request is refused and sends nothing
            assertEquals(0, page.androidBridge.startVoicedAction("lights", 0, "onLights"));
            ZibaseManager.sendCommand("voice marker");
            AppTestSupport.waitFor(() -> activity.getLogText().contains("voice marker"), 5000);
            assertFalse(activity.getLogText().contains("onLights"));

            // A result with two phrases frees the recognizer and calls onHeard in the page with
            // the phrases as a JSON array.
            shadowOf(activity).receiveResult(listen, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lights on", "light son"))));
            AppTestSupport.idle();
            assertFalse(ZihomeServiceMainActivity.voiceBusy);
            assertEquals("onHeard([\"lights on\",\"light son\"])", shadowOf(page.webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void optionsMenuSwitchesAutoStartTvCentralIconsAndDesign() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        SharedPreferences prefs = activity.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", Context.MODE_PRIVATE);
        View icon = activity.findViewById(R.id.imageView);
        View tvIcon = activity.findViewById(R.id.imageViewTv);
        // Pass 1 turns menu items 3 to 5 on and pass 2 turns them back off; together they switch
        // auto, androidTv and centralIconsHidden.
        for (int pass = 1; pass <= 2; pass++) {
            boolean on = pass == 1;
            for (int item = 3; item <= 5; item++) {
                shadowOf(activity).clickMenuItem(item);
            }
            AppTestSupport.idle();
            assertEquals(on, prefs.getBoolean("auto", false));
            assertEquals(on, prefs.getBoolean("androidTv", false));
            assertEquals(on ? 1 : 0, prefs.getInt("centralIconsHidden", 0));
            for (int item = 3; item <= 5; item++) {
                assertEquals(on, activity.menuRef.findItem(item).isChecked());
            }
            // the TV icon view takes the central icon's place, hidden or shown as chosen
            assertEquals(on ? View.INVISIBLE : View.VISIBLE, (on ? tvIcon : icon).getVisibility());
            // With auto on and storage mounted, a boot broadcast must start the main activity.
            if (on) {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                new ZihomeBroadcastReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
                assertTrue(AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
                assertEquals(ZihomeServiceMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
        View screen = activity.findViewById(R.id.relative);
        // Item 6 sets design to 1 and gives the screen its second background.
        shadowOf(activity).clickMenuItem(6);
        AppTestSupport.idle();
        assertEquals(1, prefs.getInt("design", 0));
        assertEquals(R.drawable.app_background2, shadowOf(screen.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backAsksToConfirmThenYesLeavesAndNoCancels() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        // Start-up tasks due within the first second have run before the back press.
        idleFor(1000);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // 500 ms after yes, the exit is still pending and the activity is not yet finishing.
        idleFor(500);
        assertFalse(activity.isFinishing());

        // a second back, answered no: the pending exit and the pending BLE commands are dropped
        ZihomeServiceMainActivity.bleManager.pendingAddresses.add("00:11:22:33:44:55");
        activity.onBackPressed();
        // Answering no drops the exit pending from the first yes, so the activity still runs 3 s
        // later. It also empties the BLE manager's pending addresses.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        idleFor(3000);
        assertFalse(activity.isFinishing());
        assertTrue(ZihomeServiceMainActivity.bleManager.pendingAddresses.isEmpty());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // 2 s after yes, the exit has taken effect.
        idleFor(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingRestartShowsItsMessageAndRestartsTheApp() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        // as a dongle disconnection leaves it
        ZihomeServiceMainActivity.pendingNotice = "dongle gone";
        ZihomeServiceMainActivity.restartSource = "USB";
        ZihomeServiceMainActivity.pendingRestart = true;
        // Idling lets the app see the flag. The toast is restart_msg3 followed by the source and
        // the notice as (USB:dongle gone).
        idleFor(1000);
        String expected = activity.getString(R.string.restart_msg3) + "(USB:dongle gone).";
        assertTrue(AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Three more seconds lead to the restart: an alarm is scheduled, the activity finishes and
        // its own process is killed.
        idleFor(3000);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void coreRestartRequestShowsTheCoreMessageAndRestartsTheApp() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            core.request("RESTART");
            // The RESTART request only sets restartNeeded; the message and the alarm come once the
            // main looper is idled.
            assertTrue(AppTestSupport.waitFor(() -> activity.restartNeeded, 5000));
        }
        idleFor(1000);
        String expected = activity.getString(R.string.restart_msg1) + " (C code)";
        assertTrue(AppTestSupport.waitFor(() -> ShadowToast.showedToast(expected), 5000));
        idleFor(3000);
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void lockedDataFileOffersToKeepOrDeleteIt() throws Exception {
        ZihomeServiceMainActivity.setPaths();
        String data = ZihomeServiceMainActivity.zihomeDataPath + "zodiacertificates.dat";
        write(data, "certs");
        // A .lock sibling on a data file makes the start ask whether to keep or delete that file.
        write(data + ".lock", "");
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.locked_situation), shadowOf(dialog).getMessage().toString());

        // Both answers go to the same dialog. No keeps the file and repeats the message as a
        // toast; yes deletes the file and its lock and asks for a restart.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(new File(data).exists());
        assertEquals(activity.getString(R.string.locked_situation), ShadowToast.getTextOfLatestToast());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(new File(data).exists());
        assertFalse(new File(data + ".lock").exists());
        assertEquals(activity.getString(R.string.restart_the_app), ShadowToast.getTextOfLatestToast());
    }
}
