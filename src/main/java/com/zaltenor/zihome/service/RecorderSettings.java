/*
 * Shared settings between the pages and the activity. The activity's EVENT and CALL handlers read
 * matchingFunctions and registeredFunctions, then inject matching calls into webPage. The
 * five-slot arrays are indexed by the vGPIO number that parseIndex extracts. sendData64 reaches
 * the serial dongle through the activity's protocolModules map.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.util.Base64;

import com.zaltenor.zihome.service.link.RadioProtocol;
import com.zaltenor.zihome.service.link.SerialConsole;
import com.zaltenor.zihome.service.link.UsbDongleConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * What the pages set for the app: the JS functions they registered, the vGPIO recorder settings
 * (indexes 0..4), and the way to the RS232 serial dongle.
 */
public final class RecorderSettings {
	Context context;
	SerialConsole logger;
	ZihomeServiceMainActivity commandHandler;
	WebPage webPage;
	WebPage currentPage;
	/**
	 * Entries of the form "a:b:c:fn". An EVENT line starting with "a:b:c" runs fn(line) in
	 * webPage.
	 */
	final List<String> matchingFunctions = new ArrayList<String>();
	/**
	 * Entries of the form "name:fn". A CALL:name:args line runs fn("args") in webPage.
	 */
	final List<String> registeredFunctions = new ArrayList<String>();

	String dirRollUpGpio = "";
	int dirRollUpMode;
	int dirRollUpValue;
	final int[] fileTypes = new int[5];
	final String[] separators = new String[5];
	final String[] dateFormats = new String[5];
	final int[] modes = new int[5];
	final int[] modeParameters = new int[5];

	RecorderSettings(Context context, SerialConsole logger, ZihomeServiceMainActivity commandHandler) {
		this.context = context;
		this.logger = logger;
		this.commandHandler = commandHandler;
	}

	final void clearMatching() {
		matchingFunctions.clear();
	}

	final void clearRegistered() {
		registeredFunctions.clear();
	}

	/**
	 * "vGPIO3" gives 3 (a trailing number 0..4), "all" gives -2, anything else ("vGPIO12") -1.
	 */
	static int parseIndex(String gpio) {
		if (gpio == null || gpio.length() == 0) {
			return -1;
		}
		if (gpio.equalsIgnoreCase("all")) {
			return -2;
		}
		char last = gpio.charAt(gpio.length() - 1);
		// The regex needs a last digit from 0 to 4, with any earlier character being a non-digit.
		// So "4" alone gives 4, "ALL" gives -2, and "x5" gives -1.
		return gpio.matches("(.*\\D)?[0-4]") ? last - '0' : -1;
	}

	/**
	 * index must be 0..4, or the array store throws; nothing here checks it.
	 */
	final void applyFileType(int index, int fileType) {
		fileTypes[index] = fileType;
	}

	final void applySepa(int index, String separator, String dateFormat) {
		separators[index] = separator;
		dateFormats[index] = dateFormat;
	}

	/**
	 * @return 1 when the mode is kept, 0 for a wrong vGPIO
	 */
	final int applyMode(String gpio, int mode, int modeParameter) {
		int gpioIndex = parseIndex(gpio);
		if (gpioIndex == -1) {
			return 0;
		}
		// -2 fills all five slots. For example, applyMode("all", 2, 30) sets modes[0..4] to 2 and
		// modeParameters[0..4] to 30, then returns 1.
		for (int index = 0; index <= 4; ++index) {
			if (gpioIndex == -2 || gpioIndex == index) {
				modes[index] = mode;
				modeParameters[index] = modeParameter;
			}
		}
		return 1;
	}

	/**
	 * Writes the decoded bytes to the RS232 serial dongle; false when it is not connected or the
	 * text is not Base64.
	 */
	final boolean sendData64(String data64) {
		// The dongle is looked up on every call, so a reconnect is picked up without any state
		// here.
		UsbDongleConnection dongle = commandHandler.protocolModules.get(RadioProtocol.RS232SERIAL);
		if (dongle == null || !dongle.connected || data64 == null) {
			return false;
		}
		byte[] bytes;
		try {
			bytes = Base64.decode(data64, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on bad padding, which becomes false
			// instead of an exception to the page.
			return false;
		}
		dongle.onBytes(bytes);
		return true;
	}
}
