/*
 * Lets a WebView page's JavaScript ask the service to draw, print, clear, speak, listen, scan
 * faces and take pictures, and also offers local helpers such as toasts, battery state and shared
 * variable slots. Most public methods are overloads that fill in defaults and pass the work to
 * sendPrint, sendDraw, sendClearItem, sendAskJs or sendVoiceRecognition. Those helpers check
 * ranges, escape user fields and build a bracketed command string, which goes either to
 * ZibaseManager or to the service's script queue. Each command method returns 1 when a command was
 * built and handed on, and 0 when its input was rejected.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zaltenor.zihome.phonetic.PhoneticEncoder;
import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.link.ZibaseManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class WebAppInterfaceCommands
{
  private SerialConsole console;
  /**
   * These are the write defaults used by the short writeText overloads, and setDefaultWriteOptions
   * replaces all three at once.
   */
  public String defaultAlign;
  public String defaultColor;
  public String defaultStyle;
  /**
   * exitRequested reads this page's stop counter, and voice recognition stores this page as the
   * recorder's current page.
   */
  public WebPage host;
  Context context;

  /**
   * Context and console are read once here from static fields of ZihomeServiceMainActivity, so
   * later changes to those fields are not seen by this instance.
   */
  public WebAppInterfaceCommands(WebPage parent)
  {
    this.context = ZihomeServiceMainActivity.appContext;
    this.console = ZihomeServiceMainActivity.server;

    this.defaultColor = "WHITE";
    this.defaultAlign = "";
    this.defaultStyle = "";

    this.host = parent;
  }

  /**
   * Ids outside 0..100 are rejected with 0 and nothing is sent, and an empty or null color drops
   * the color clause. For example, delay 2, id 5 and color "red" give "droidcmd dly2 [CLEARITEM:5
   * color red]".
   */
  private static int sendClearItem(int delay, int id, String color) {
    boolean ok = true;
    String colorPart = "";
    if ((color != null) && (color.length() != 0)) {
      colorPart = " color " + escapeForCommand(color);
    }
    if ((id < 0) || (id > 100)) {
      ok = false;
    }
    if (ok) {
      String delayPart = "";
      if (delay != 0) {
        delayPart = " dly" + delay + " ";
      }
      ZibaseManager.sendCommand("droidcmd" + delayPart + "[CLEARITEM:" + id + colorPart + "]");
    }
    return ok ? 1 : 0;
  }

  /**
   * The first three characters of style mark width, height and font size as percentages when they
   * are '%'. Only "center" adds an align token, and any other align value is ignored. Ids outside
   * 0..100 and a negative height or font size are rejected, while width is not range-checked. For
   * example, id 3, text "Hi", width 50, height 10, font 12, style "%", color "WHITE", align "" and
   * no delay give "droidprint 3 50% 10 12 WHITE [Hi]".
   */
  private static int sendPrint(int delay, int id, String text, int width, int height, int font, String style, String color, String align)
  {
    boolean ok = true;
    String widthPercent = "";
    String heightPercent = "";
    String fontPercent = "";
    if ((id < 0) || (id > 100)) {
      ok = false;
    }
    if ((height < 0) || (font < 0)) {
      ok = false;
    }
    if (ok) {
      if ((style.length() > 0) && (style.charAt(0) == '%'))
        widthPercent = "%";
      if ((style.length() >= 2) && (style.charAt(1) == '%'))
        heightPercent = "%";
      if ((style.length() >= 3) && (style.charAt(2) == '%'))
        fontPercent = "%";
      String delayPart = "";
      if (delay != 0) {
        delayPart = " dly" + delay + " ";
      }
      String alignPart = "";
      if (align.equals("center")) alignPart = "center ";
      // The text only has its brackets swapped, so colons stay inside it, unlike fields passed
      // through escapeForCommand.
      ZibaseManager.sendCommand("droidprint " + delayPart + id + " " + width + widthPercent + " " + height + heightPercent + " " + font + fontPercent + " " + alignPart + color + " [" + escapeBrackets(text) + "]"); } else {
      if (!ok) return 0;
    }
    return 1;
  }

  /**
   * This is the shared builder for picture, APK picture and shape commands. shapeOrPicture and
   * lastField are escaped and padded with a space only when non-empty, and the first four
   * characters of options mark x, y, width and height as percentages. Any negative coordinate or
   * size rejects the call with 0. For example, DRAWPICT with picture "logo", x 10, y 20, width 30,
   * height 40, options "%%" and no last field gives "droidcmd [DRAWPICT:logo 10% 20% 30 40]".
   */
  private static int sendDraw(int delay, String op, String shapeOrPicture, int x, int y, int width, int height, String options, String lastField) {
    boolean ok = true;
    String xPercent = "";
    String yPercent = "";
    String widthPercent = "";
    String heightPercent = "";
    String delayPart = "";

    if ((x < 0) || (y < 0) || (width < 0) || (height < 0)) {
      ok = false;
    }
    if ((options != null) && (options.length() > 0) && (options.charAt(0) == '%'))
      xPercent = "%";
    if ((options != null) && (options.length() >= 2) && (options.charAt(1) == '%'))
      yPercent = "%";
    if ((options != null) && (options.length() >= 3) && (options.charAt(2) == '%'))
      widthPercent = "%";
    if ((options != null) && (options.length() >= 4) && (options.charAt(3) == '%'))
      heightPercent = "%";
    if ((shapeOrPicture != null) && (shapeOrPicture.length() > 0))
      shapeOrPicture = escapeForCommand(shapeOrPicture) + " ";
    if ((lastField != null) && (lastField.length() > 0))
      lastField = " " + escapeForCommand(lastField);
    if (delay != 0) {
      delayPart = " dly" + delay + " ";
    }
    if (ok) {
      // A circle only sends its three values; the fourth is left out.
      if ((!op.equals("DRAWFORM")) || (!shapeOrPicture.contains("circle")))
        ZibaseManager.sendCommand("droidcmd " + delayPart + "[" + op + ":" + shapeOrPicture + x + xPercent + " " + y + yPercent + " " + width + widthPercent + " " + height + heightPercent + lastField + "]"); else
        ZibaseManager.sendCommand("droidcmd " + delayPart + "[" + op + ":" + shapeOrPicture + x + xPercent + " " + y + yPercent + " " + width + widthPercent + " " + lastField + "]");
    }
    return ok ? 1 : 0;
  }

  /**
   * The request goes to the service script queue, and the prompt gets the same replacements as
   * escapeForCommand. This page and maxResults are written to static service state before sending,
   * so a later request from any page overwrites them. While voiceBusy is set nothing is sent and 0
   * is returned, even though those values have already been written. A null prompt or callback
   * returns 0 and changes nothing.
   */
  private int sendVoiceRecognition(String type, String prompt, String callback, int maxResults, int delay)
  {
    boolean ok = true;

    if ((prompt == null) || (callback == null)) ok = false;
    if (ok) {
      ZihomeServiceMainActivity.recorderSettings.currentPage = this.host;
      ZihomeServiceMainActivity.maxVoiceResults = maxResults;
      if (!ZihomeServiceMainActivity.voiceBusy) ZihomeServiceMainActivity.sendCommand("SCRIPT:droidcmd dly" + delay + " [VOICERECOGNITION:" + type + ":" + escapeForCommand(callback) + ":" + prompt.replaceAll(":", " ").replaceAll("\\[", "{").replaceAll("]", "}") + "]", 0);  else
        ok = false;
    }
    return ok ? 1 : 0;
  }

  /**
   * Colons separate fields and square brackets enclose each command, so these characters are
   * replaced in user-supplied fields: "a:b[c]" becomes "a b{c}". replaceAll takes regular
   * expressions, which is why the bracket is written "\\[".
   */
  private static String escapeForCommand(String text) {
    String escaped = text.replaceAll(":", " ");
    escaped = escaped.replaceAll("\\[", "{");
    escaped = escaped.replaceAll("]", "}");
    return escaped;
  }

  /**
   * Unlike escapeForCommand, this keeps colons, and String.valueOf turns a null text into the word
   * "null".
   */
  private static String escapeBrackets(String text) {
    return String.valueOf(text).replace('[', '{').replace(']', '}');
  }

  /**
   * mode selects the question form: 0 from askQuestion, 1 from askForLine and 2 from
   * askBinaryQuestion. Only the request is escaped, and the keywords are inserted as given.
   */
  private static void sendAskJs(String request, String validatedKeywords, int mode) {
    String escapedRequest = escapeForCommand(request);
    ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [ASKJS:" + mode + ":" + escapedRequest + ":" + validatedKeywords + "]", 0);
  }

  @JavascriptInterface
  public final int armFaceDetection(int time, String command)
  {
    return armFaceDetection(time, command, 0);
  }

  /**
   * Face detection is face recognition for who "#" with a window of "0-" plus time, so time 30
   * gives when "0-30".
   */
  @JavascriptInterface
  public final int armFaceDetection(int time, String command, int delay) {
    return armFaceRecognition("#", "0-" + time, command, delay);
  }

  @JavascriptInterface
  public final int armFaceRecognition(String who, String when, String command) {
    return armFaceRecognition(who, when, command, 0);
  }

  /**
   * String.valueOf turns null arguments into the word "null", and no input is rejected, so this
   * always returns 1.
   */
  @JavascriptInterface
  public final int armFaceRecognition(String who, String when, String command, int delay) {
    ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd dly" + delay + " [ONFACERECOGNITION:" + escapeForCommand(String.valueOf(who)) + ":" + escapeForCommand(String.valueOf(when)) + ":" + escapeForCommand(String.valueOf(command)) + ":javascript]", 0);
    return 1;
  }

  /**
   * This five-field form puts action before command. It rejects the call only when all four
   * strings are null, and any single null is sent as the word "null".
   */
  @JavascriptInterface
  public final int armFaceRecognition(String who, String when, String action, String command, int delay) {
    boolean ok = true;
    if ((who == null) && (when == null) && (action == null) && (command == null))
      ok = false;
    if (ok) { ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd dly" + delay + "  [ONFACERECOGNITION:" + escapeForCommand(String.valueOf(who)) + ":" + escapeForCommand(String.valueOf(when)) + ":" + escapeForCommand(String.valueOf(action)) + ":" + escapeForCommand(String.valueOf(command)) + "]", 0);
    }
    return ok ? 1 : 0;
  }

  /**
   * Returns 1 once the request is queued; a null request or keyword list sends nothing.
   */
  @JavascriptInterface
  public final int askBinaryQuestion(String request, String validatedKeywords)
  {
    int sendStatus = 0;
    if ((request != null) && (validatedKeywords != null)) {
      sendStatus = 1;
      sendAskJs(request, validatedKeywords, 2);
    }
    return sendStatus;
  }

  /**
   * Same contract as askQuestion, written with the status preset to 1 and cleared on null input.
   */
  @JavascriptInterface
  public final int askForLine(String request, String validatedKeywords) {
    int sendStatus = 1;
    if ((request != null) && (validatedKeywords != null)) {
      sendAskJs(request, validatedKeywords, 1);
    } else {
      sendStatus = 0;
    }
    return sendStatus;
  }

  @JavascriptInterface
  public final int askQuestion(String request, String validatedKeywords) {
    int sendStatus = 0;
    if ((request != null) && (validatedKeywords != null)) {
      sendStatus = 1;
      sendAskJs(request, validatedKeywords, 0);
    }
    return sendStatus;
  }

  /**
   * Registering a null receiver returns the last sticky battery intent without installing a
   * listener. The level is then scaled to a percentage: level 45 on scale 100 gives 0.45 and then
   * 45. Rounding handles scales other than 100, so 7 of 9 gives 78.
   */
  @JavascriptInterface
  public final int battLevel() {
    IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    Intent batteryStatus = this.context.registerReceiver(null, ifilter);

    int level = batteryStatus.getIntExtra("level", -1);
    int scale = batteryStatus.getIntExtra("scale", -1);

    float batteryPct = (float) level / scale;

    return Math.round(batteryPct * 100.0F);
  }

  /**
   * Clears all arming by sending the five-field recognition form with who, action and command set
   * to "null" and when set to "0".
   */
  @JavascriptInterface
  public final int clearAllFaceArming()
  {
    return armFaceRecognition("null", "0", "null", "null", 0);
  }

  @JavascriptInterface
  public final int clearAllFaceArming(int delay) {
    return armFaceRecognition("null", "0", "null", "null", delay);
  }

  /**
   * APK picture names are lowercased and hyphens become underscores, so "My-Logo" is sent as
   * "my_logo". relocateXY is the percentage flag string, and relocatePos goes out as the last
   * field.
   */
  @JavascriptInterface
  public final int clearApkPict(String pictureName, int x, int y, int xL, int yL)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(0, "CLEARAPK", pictureName, x, y, xL, yL, "", "");
  }

  @JavascriptInterface
  public final int clearApkPict(String pictureName, int x, int y, int xL, int yl, String relocateXY)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(0, "CLEARAPK", pictureName, x, y, xL, yl, relocateXY, "");
  }

  @JavascriptInterface
  public final int clearApkPict(String pictureName, int x, int y, int xL, int yL, String relocateXY, String relocatePos)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(0, "CLEARAPK", pictureName, x, y, xL, yL, relocateXY, relocatePos);
  }

  @JavascriptInterface
  public final int clearApkPict(String pictureName, int x, int y, int xL, int yl, String relocateXY, String relocatePos, int delay)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(delay, "CLEARAPK", pictureName, x, y, xL, yl, relocateXY, relocatePos);
  }

  /**
   * Works like clearApkPict, except that the picture name is sent as given apart from escaping.
   */
  @JavascriptInterface
  public final int clearPict(String pictureName, int x, int y, int xL, int yL)
  {
    return sendDraw(0, "CLEARPICT", pictureName, x, y, xL, yL, "", "");
  }

  @JavascriptInterface
  public final int clearPict(String pictureName, int x, int y, int xL, int yl, String relocateXY)
  {
    return sendDraw(0, "CLEARPICT", pictureName, x, y, xL, yl, relocateXY, "");
  }

  @JavascriptInterface
  public final int clearPict(String pictureName, int x, int y, int xL, int yl, String relocateXY, String relocatePos)
  {
    return sendDraw(0, "CLEARPICT", pictureName, x, y, xL, yl, relocateXY, relocatePos);
  }

  @JavascriptInterface
  public final int clearPict(String pictureName, int x, int y, int xL, int yl, String relocateXY, String relocatePos, int delay)
  {
    return sendDraw(delay, "CLEARPICT", pictureName, x, y, xL, yl, relocateXY, relocatePos);
  }

  /**
   * A non-empty color goes into the CLEARITEM color clause.
   */
  @JavascriptInterface
  public final int clearWriteText(int id) {
    return sendClearItem(0, id, "");
  }

  @JavascriptInterface
  public final int clearWriteText(int id, String cColor) {
    return sendClearItem(0, id, cColor);
  }

  @JavascriptInterface
  public final int clearWriteText(int id, String cColor, int delay) {
    return sendClearItem(delay, id, cColor);
  }

  /**
   * Mirrors armFaceDetection by disarming who "#".
   */
  @JavascriptInterface
  public final int disarmFaceDetection() {
    return disarmFaceRecognition("#", 0);
  }

  @JavascriptInterface
  public final int disarmFaceDetection(int delay) {
    return disarmFaceRecognition("#", delay);
  }

  @JavascriptInterface
  public final int disarmFaceRecognition(String who) {
    return disarmFaceRecognition(who, 0);
  }

  /**
   * Sends when "0", action "null" and command "remove" for the given who, and always returns 1.
   */
  @JavascriptInterface
  public final int disarmFaceRecognition(String who, int delay) {
    ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd dly" + delay + " [ONFACERECOGNITION:" + escapeForCommand(String.valueOf(who)) + ":0:null:remove]", 0);
    return 1;
  }

  /**
   * Uses the same name normalisation as clearApkPict.
   */
  @JavascriptInterface
  public final int drawApkPict(String pictureName, int x, int y, int xL, int yL)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(0, "DRAWAPK", pictureName, x, y, xL, yL, "", "");
  }

  @JavascriptInterface
  public final int drawApkPict(String pictureName, int x, int y, int xL, int yl, String relocateXY)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(0, "DRAWAPK", pictureName, x, y, xL, yl, relocateXY, "");
  }

  @JavascriptInterface
  public final int drawApkPict(String pictureName, int x, int y, int xL, int yl, String relocateXY, int delay)
  {
    pictureName = pictureName.toLowerCase().replaceAll("-", "_");
    return sendDraw(delay, "DRAWAPK", pictureName, x, y, xL, yl, relocateXY, "");
  }

  /**
   * The radius travels in the width slot and height is 0. options flag x, y and radius, and color
   * is sent as the last field after the radius.
   */
  @JavascriptInterface
  public final int drawCircle(int x, int y, int radius, String options, String color, int delay)
  {
    return sendDraw(delay, "DRAWFORM", "circle", x, y, radius, 0, options, color);
  }

  @JavascriptInterface
  public final int drawPict(String pictureName, int x, int y, int xL, int yL)
  {
    return sendDraw(0, "DRAWPICT", pictureName, x, y, xL, yL, "", "");
  }

  @JavascriptInterface
  public final int drawPict(String pictureName, int x, int y, int xL, int yl, String relocateXY)
  {
    return sendDraw(0, "DRAWPICT", pictureName, x, y, xL, yl, relocateXY, "");
  }

  @JavascriptInterface
  public final int drawPict(String pictureName, int x, int y, int xL, int yl, String relocateXY, int delay)
  {
    return sendDraw(delay, "DRAWPICT", pictureName, x, y, xL, yl, relocateXY, "");
  }

  /**
   * A rectangle is a DRAWFORM with an empty shape name, so the command starts directly with the x
   * value.
   */
  @JavascriptInterface
  public final int drawRect(int x, int y, int width, int height, String options, String color, int delay) {
    return sendDraw(delay, "DRAWFORM", "", x, y, width, height, options, color);
  }

  /**
   * Returns the host page's pendingJsStops value unchanged.
   */
  @JavascriptInterface
  public final int exitRequested() {
    return this.host.pendingJsStops;
  }

  @JavascriptInterface
  public final void gc()
  {
    System.gc();
  }

  /**
   * Returns 1 for USB or AC power. A missing plugged extra reads as -1 and gives 0.
   */
  @JavascriptInterface
  public final int isPowered() {
    int plugged = 0;
    IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    Intent batteryStatus = this.context.registerReceiver(null, ifilter);

    int chargePlug = batteryStatus.getIntExtra("plugged", -1);
    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

    // Wireless charging (4) is only taken into account above API 16.
    if ((usbCharge) || (acCharge) || ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) && ((usbCharge) || (acCharge) || (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS)))) {
      plugged = 1;
    }
    return plugged;
  }

  @JavascriptInterface
  public final int launchFaceScanner(String callbackUrlIfNoScan, String callbackPageIfFound, String callbackJsIfFound) {
    return launchFaceScannerPrim(callbackUrlIfNoScan, callbackPageIfFound, callbackJsIfFound);
  }

  /**
   * Any null callback rejects the call. When the app is not in the foreground, TRYTOWAKEUP is
   * queued first and OPENSCANNER follows with a delay argument of 4 instead of 0.
   */
  @JavascriptInterface
  public final int launchFaceScannerPrim(String callbackUrlIfNoScan, String callbackPageIfFound, String callbackJsIfFound) {
    boolean ok = true;
    if ((callbackUrlIfNoScan == null) || (callbackPageIfFound == null) || (callbackJsIfFound == null)) ok = false;
    if (ok) {
      String noScanUrl = "";
      String foundPage = "";
      String foundJs = "";
      int delay = 0;
      if (callbackUrlIfNoScan != null) noScanUrl = escapeForCommand(callbackUrlIfNoScan);
      if (callbackPageIfFound != null) foundPage = escapeForCommand(callbackPageIfFound);
      if (callbackJsIfFound != null) foundJs = escapeForCommand(callbackJsIfFound);
      if (!ZihomeServiceMainActivity.appInForeground) {
        ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
        delay = 4;
      }
      ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [OPENSCANNER:" + noScanUrl + ":" + foundPage + ":" + foundJs + "]", delay);
    }
    return ok ? 1 : 0;
  }

  /**
   * Two strings match when their PhoneticEncoder codes are equal, and a null on either side gives
   * 0 without encoding anything.
   */
  @JavascriptInterface
  public final int phoneticCompare(String s1, String s2) {
    boolean ok = s1 == null || s2 == null ? false : PhoneticEncoder.encode(s1).equals(PhoneticEncoder.encode(s2));
    return ok ? 1 : 0;
  }

  @JavascriptInterface
  public final String phoneticSignature(String s) {
    return PhoneticEncoder.encode(s);
  }

  @JavascriptInterface
  public final void setBleSensorPollingTime(int time)
  {
    // Ignored when no BLE manager exists.
    if (ZihomeServiceMainActivity.bleManager != null)
      ZihomeServiceMainActivity.bleManager.setPollingTime(time);
  }

  /**
   * Only later writeText calls without custom options use these values, and text already sent is
   * unaffected.
   */
  @JavascriptInterface
  public final void setDefaultWriteOptions(String style, String fontColor, String align)
  {
    this.defaultStyle = style;
    this.defaultColor = fontColor;
    this.defaultAlign = align;
  }

  @JavascriptInterface
  public final void setScannerOptions(String scannerOptions) {
    // A null value leaves the previous options in place.
    if (scannerOptions != null) ZihomeServiceMainActivity.scannerOptions = scannerOptions;
  }

  @JavascriptInterface
  public final void speaks(String text)
  {
    speaks(text, 0);
  }

  @JavascriptInterface
  public final void speaks(String text, int delayInMilliSeconds)
  {
    // The text is logged at error level with tag "Zihome" before the delayed speech request is
    // handed over.
    Log.e("Zihome", "speaks:" + text);
    ZihomeServiceMainActivity.speakWithDelay(text, delayInMilliSeconds);
  }

  /**
   * Passes its argument in the first callback slot, with "scanner" and "null" for the other two.
   */
  @JavascriptInterface
  public final int startFaceScanner(String callbackIfFound)
  {
    return launchFaceScannerPrim(callbackIfFound, "scanner", "null");
  }

  /**
   * Without a prompt, the request uses type "action", an empty prompt and five results.
   */
  @JavascriptInterface
  public final int startVoiceRecognition(String scriptCallback)
  {
    return sendVoiceRecognition("action", "", scriptCallback, 5, 0);
  }

  @JavascriptInterface
  public final int startVoiceRecognition(String customStartingPrompt, String scriptCallback)
  {
    return startVoiceRecognition(customStartingPrompt, scriptCallback, 5);
  }

  /**
   * Custom prompts use type "user", and maxResults is stored for the service.
   */
  @JavascriptInterface
  public final int startVoiceRecognition(String customStartingPrompt, String scriptCallback, int maxResults) {
    return sendVoiceRecognition("user", customStartingPrompt, scriptCallback, maxResults, 0);
  }

  /**
   * timeToSay is sent as the command's dly value.
   */
  @JavascriptInterface
  public final int startVoicedAction(String selectedAction, int timeToSay, String scriptCallback)
  {
    return sendVoiceRecognition("action", selectedAction, scriptCallback, 5, timeToSay);
  }

  @JavascriptInterface
  public final int stopFaceScanner() {
    ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [CLOSESCANNER]", 0);
    return 1;
  }

  @JavascriptInterface
  public final int takeCamPict(String filename)
  {
    Log.d("ZiBASE ", "takeCamPict = " + filename);
    return takeCamPict("front", filename, "null");
  }

  @JavascriptInterface
  public final int takeCamPict(String filename, String callback) {
    return takeCamPict("front", filename, callback);
  }

  /**
   * A null camera, filename or script rejects the call with 0, and the short overloads use camera
   * "front" and script "null". Wake-up handling matches launchFaceScannerPrim.
   */
  @JavascriptInterface
  public final int takeCamPict(String camera, String filename, String script) {
    boolean ok = true;
    if ((camera == null) || (filename == null) || (script == null)) ok = false;
    if (ok) {
      String cameraPart = "";
      String fileNamePart = "";
      String scriptPart = "";
      int delay = 0;
      if (filename != null) cameraPart = escapeForCommand(camera);
      if (filename != null) fileNamePart = escapeForCommand(filename);
      if (script != null) scriptPart = escapeForCommand(script);
      if (!ZihomeServiceMainActivity.appInForeground) {
        ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
        delay = 4;
      }
      ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [TAKECAMPICT:" + cameraPart + ":" + fileNamePart + ":" + scriptPart + "]", delay);
    }
    return ok ? 1 : 0;
  }

  /**
   * Each USB device appears as "vendorId=<id>:ifc:<interface count>" on its own line in one short
   * toast, and with no devices only the header shows.
   */
  @JavascriptInterface
  public final void testUSB() {
    String txt = "testUSB:\n";

    UsbManager usbMgr = (UsbManager)this.context.getSystemService("usb");

    HashMap devices = usbMgr.getDeviceList();

    Iterator deviceIterator = devices.values().iterator();

    while (deviceIterator.hasNext())
    {
      UsbDevice dev = (UsbDevice)deviceIterator.next();

      txt = txt + "vendorId=" + dev.getVendorId() + ":";
      txt = txt + String.format("ifc:%d\n", new Object[] { Integer.valueOf(dev.getInterfaceCount()) });
    }
    Toast.makeText(this.context, txt, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public final void toast(String txt)
  {
    Toast.makeText(this.context, txt, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public final void toastFloat(float value) {
    String txt = " " + Float.toString(value) + " ";
    Toast.makeText(this.context, txt, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public final void toastInt(int number) {
    String txt = " " + Integer.toString(number) + " ";
    Toast.makeText(this.context, txt, Toast.LENGTH_SHORT).show();
  }

  /**
   * Each trace reaches the serial console as one line, prefixed with "TRACE JS - ".
   */
  @JavascriptInterface
  public final void trace(String txt) {
    this.console.sendText("TRACE JS - " + txt + "\n");
  }

  /**
   * Returns the default locale's language code, such as "en" or "fr".
   */
  @JavascriptInterface
  public final String usedLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Slots 0..99 of the service's static arrays are shared by every page and bridge. Out-of-range
   * reads return 0, 0.0 or "" and out-of-range writes are dropped.
   */
  @JavascriptInterface
  public final float varFloat(int index) {
    if ((index < 0) || (index >= 100)) {
      return 0.0F;
    }
    return ZihomeServiceMainActivity.floatVariables[index];
  }

  @JavascriptInterface
  public final void varFloat(int index, float floatValue) {
    if ((index < 0) || (index >= 100)) {
      return;
    }
    ZihomeServiceMainActivity.floatVariables[index] = floatValue;
  }

  @JavascriptInterface
  public final int varInt(int index) {
    if ((index < 0) || (index >= 100)) {
      return 0;
    }
    return ZihomeServiceMainActivity.intVariables[index];
  }

  @JavascriptInterface
  public final void varInt(int index, int value) {
    if ((index < 0) || (index >= 100)) {
      return;
    }
    ZihomeServiceMainActivity.intVariables[index] = value;
  }

  @JavascriptInterface
  public final String varStr(int index) {
    if ((index < 0) || (index >= 100)) {
      return "";
    }
    return ZihomeServiceMainActivity.stringVariables[index];
  }

  @JavascriptInterface
  public final void varStr(int index, String value) {
    if ((index < 0) || (index >= 100)) {
      return;
    }
    ZihomeServiceMainActivity.stringVariables[index] = value;
  }

  /**
   * Queues the same wake-up command that is sent before scanner and camera requests.
   */
  @JavascriptInterface
  public final void wakeUp() {
    ZihomeServiceMainActivity.sendQueuedCommand("SCRIPT:droidcmd [TRYTOWAKEUP]", 0);
  }

  /**
   * These overloads use the instance defaults, while the custom ones bypass them for that call
   * only.
   */
  @JavascriptInterface
  public final int writeText(int id, String text, int width, int height, int fontSize)
  {
    return sendPrint(0, id, text, width, height, fontSize, this.defaultStyle, this.defaultColor, this.defaultAlign);
  }

  @JavascriptInterface
  public final int writeText(int id, String text, int width, int height, int fontSize, int delay)
  {
    return sendPrint(delay, id, text, width, height, fontSize, this.defaultStyle, this.defaultColor, this.defaultAlign);
  }

  @JavascriptInterface
  public final int writeText(int id, String text, int width, int height, int fontSize, String customStyle, String customColor, String customAlign)
  {
    return sendPrint(0, id, text, width, height, fontSize, customStyle, customColor, customAlign);
  }

  @JavascriptInterface
  public final int writeText(int id, String text, int width, int height, int fontSize, String customStyle, String customColor, String customAlign, int delay)
  {
    return sendPrint(delay, id, text, width, height, fontSize, customStyle, customColor, customAlign);
  }
}
