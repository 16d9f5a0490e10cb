/*
 * Lets a WebView page's JavaScript switch and dim items, raise alerts, read item values and set
 * RS232 serial parameters. Switching goes through one fullSet, which formats an ONOFF command.
 * Alerts resolve a label to an id and send a sev script. Reads pass an id, sometimes prefixed, to
 * ZibaseC.retrieveValue. Most work is delegated to static members of ZihomeServiceMainActivity, so
 * every page shares the same state.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.c.ZibaseC;

public final class WebAppInterfaceDevice
{
  private SerialConsole traceLog;
  public WebPage host;
  Context context;

  public WebAppInterfaceDevice(WebPage parent)
  {
    this.context = ZihomeServiceMainActivity.appContext;
    this.traceLog = ZihomeServiceMainActivity.server;

    this.host = parent;

    // Reads host.pageId, so the parent page must be non-null.
    Log.d("Zihome ", ">>>>>>>WebAppInterfaceDevice CONTRUCTOR " + this.host.pageId + "<<<<<<<<<<<");
  }

  /**
   * Makes the same replacements as the command bridge, but a null id becomes the word "null"
   * instead of failing.
   */
  private static String escapeForCommand(String request) {
    String escapedRequest = String.valueOf(request).replaceAll(":", " ");
    escapedRequest = escapedRequest.replaceAll("\\[", "{");
    escapedRequest = escapedRequest.replaceAll("]", "}");
    return escapedRequest;
  }

  /**
   * setAlert, resetAlert and simulateAlert call this with severities 1, 0 and 2, so their argument
   * is looked up as a label with qualifier 0.
   */
  @JavascriptInterface
  public final int FullAlert(String label, int sev)
  {
    return FullAlertById(labelToId(label), sev);
  }

  /**
   * Sends "SCRIPT:sev <sev> <id>", so sev 1 and id "A5" give "SCRIPT:sev 1 A5". An empty id sends
   * nothing and returns 0.
   */
  @JavascriptInterface
  public final int FullAlertById(String id, int sev)
  {
    boolean cmdSent = false;

    if (id.length() != 0)
    {
      String args = "sev " + sev + ' ' + id;

      ZihomeServiceMainActivity.sendCommand("SCRIPT:" + args, 0);
      cmdSent = true;
    }
    return cmdSent ? 1 : 0;
  }

  /**
   * For baud 9600, 8 data bits and 1 stop bit this builds "RS232RECEIVERPARAMS:9600 8 1\n" and
   * hands it straight to the recorder's command handler rather than sending it.
   */
  @JavascriptInterface
  public final void changeRs232SerialRecParams(int baudRate, int databits, int stopBits)
  {
    RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
    String request = "RS232RECEIVERPARAMS:" + baudRate + " " + databits + " " + stopBits + "\n";
    settings.commandHandler.process(request);
  }

  @JavascriptInterface
  public final void dim(String id, int dimValue)
  {
    // Dimming is operation 2, with the level in the dimValue slot.
    fullSet(id, 2, 0, dimValue, 0, 0, 0);
  }

  @JavascriptInterface
  public final void fullSet(String id, int op)
  {
    fullSet(id, op, 0, 0, 0, 0, 0);
  }

  @JavascriptInterface
  public final void fullSet(String id, int op, int var)
  {
    fullSet(id, op, var, 0, 0, 0, 0);
  }

  @JavascriptInterface
  public final void fullSet(String id, int op, int var, int dimValue)
  {
    fullSet(id, op, var, dimValue, 0, 0, 0);
  }

  @JavascriptInterface
  public final void fullSet(String id, int op, int var, int dimValue, int confirmation)
  {
    fullSet(id, op, var, dimValue, confirmation, 0, 0);
  }

  @JavascriptInterface
  public final void fullSet(String id, int op, int var, int dimValue, int confirmation, int during)
  {
    fullSet(id, op, var, dimValue, confirmation, during, 0);
  }

  /**
   * Every shorter overload ends here with zeros for the missing fields, so fullSet("A1", 1) sends
   * "ONOFF:[A1] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0".
   */
  @JavascriptInterface
  public final void fullSet(String id, int op, int var, int dimValue, int confirmation, int during, int after) {
    ZihomeServiceMainActivity.sendCommand("ONOFF:[" + escapeForCommand(id) + "] OP:" + op + " VAR:" + var + " DIMVAL:" + dimValue + " PROT:" + confirmation + " DURING:" + during + " AFTER:" + after, 0);
  }

  @JavascriptInterface
  public final String labelToId(String itemName)
  {
    return labelToIdWithQual(itemName, 0);
  }

  @JavascriptInterface
  public final String labelToIdWithQual(String itemName, int qual) {
    return ZihomeServiceMainActivity.labelToId(itemName, qual);
  }

  @JavascriptInterface
  public final void off(String id)
  {
    ZihomeServiceMainActivity.turnOff(id);
  }

  @JavascriptInterface
  public final void on(String id)
  {
    ZihomeServiceMainActivity.turnOn(id);
  }

  @JavascriptInterface
  public final void presetRs232SerialBaudrate(int baudrate)
  {
    presetRs232SerialBaudrate(baudrate, 8, 1, 0);
  }

  /**
   * Stores the settings under key RS232SERIAL as one comma-joined string, such as "9600,8,1,0"
   * from the short overload at 9600 baud. apply writes asynchronously, and nothing here pushes the
   * values to an open port.
   */
  @JavascriptInterface
  public final void presetRs232SerialBaudrate(int baudrate, int databits, int stopBits, int parity) {
    SharedPreferences preferences = ZihomeServiceMainActivity.recorderSettings.context.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = preferences.edit();
    prefsEditor.putString("RS232SERIAL", baudrate + "," + databits + "," + stopBits + "," + parity);
    prefsEditor.apply();
  }

  /**
   * Passes the id unchanged, while value and zError add the prefixes "#0" and "#1".
   */
  @JavascriptInterface
  public final int readRaw(String itemId)
  {
    return ZibaseC.retrieveValue(itemId);
  }

  @JavascriptInterface
  public final int resetAlert(String id)
  {
    return FullAlert(id, 0);
  }

  @JavascriptInterface
  public final int sendData64ToRs232Serial(String data64) {
    // The data is handed over as given, and the boolean result is mapped to 1 or 0.
    return ZihomeServiceMainActivity.recorderSettings.sendData64(data64) ? 1 : 0;
  }

  @JavascriptInterface
  public final int setAlert(String id)
  {
    return FullAlert(id, 1);
  }

  @JavascriptInterface
  public final int simulateAlert(String id)
  {
    return FullAlert(id, 2);
  }

  @JavascriptInterface
  public final int value(String id)
  {
    return ZibaseC.retrieveValue("#0" + id);
  }

  @JavascriptInterface
  public final void value(String id, int op)
  {
    fullSet(id, op);
  }

  @JavascriptInterface
  public final int zError(String id)
  {
    return ZibaseC.retrieveValue("#1" + id);
  }

  /**
   * Identical to zError.
   */
  @JavascriptInterface
  public final int zerror(String id)
  {
    return ZibaseC.retrieveValue("#1" + id);
  }
}
