/*
 * Setters that page scripts call to configure recording. Every call writes straight into the one
 * RecorderSettings held statically by ZihomeServiceMainActivity, so all pages share and overwrite
 * the same configuration. A vGPIO string is turned into an index by RecorderSettings.parseIndex:
 * -2 fans out to indices 0 through 4, and any other negative is rejected. Results come back as
 * ints, 1 on success and 0 on rejection, so the script can test them.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class  WebAppInterfaceRecorder {

    Context             context;
    public WebPage     page;


	public WebAppInterfaceRecorder(final WebPage page) {
		super();
		context			= ZihomeServiceMainActivity.appContext;
		this.page			= page;
        Log.d("Zihome ", ">>>>>>>WebAppInterfaceRecorder CONTRUCTOR " + page.pageId + "<<<<<<<<<<<");
	}


	/**
	 * Stores the directory roll-up settings
	 *
	 * @param gpioString
	 * @param rollUpMode
	 * @param rollUpValue
	 * @return always 1
	 */
	@JavascriptInterface
	public final int setDirRollUp(String gpioString, int rollUpMode, int rollUpValue) {
		// No validation is done: the three values are stored as given, and the return is 1 even
		// for a gpio string that cannot be parsed.
		RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
		settings.dirRollUpMode = rollUpMode;
		settings.dirRollUpValue = rollUpValue;
		settings.dirRollUpGpio = gpioString;
		return 1;
	}


	/**
	 * Defines the file type for a vGPIO
	 *
	 * @param gpioString
	 * @param fileType			"txt" or "csv"
	 */
	@JavascriptInterface
	public final int setFileType(String gpioString, String fileType) {
		int res = 0;
		RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
		int gpioIndex = RecorderSettings.parseIndex(gpioString);

		int fileTypeInt = 0;
		// Matching is exact and case-sensitive, so "CSV" is refused. An unknown type returns 0
		// before any setting changes.
		if (fileType.equals("txt") ) {
			fileTypeInt = 0;
		} else if (fileType.equals("csv") ) {
			fileTypeInt = 1;
		} else {
			// Unknown file type
			return (res);
		}

		if (gpioIndex == -2) { // All gpios
			for (int index=0; index<=4; ++index) {
				settings.applyFileType(index, fileTypeInt);
			}
			res = 1;

		} else if (gpioIndex < 0) {
			// Error : Wrong gpio index
			res = 0;

		} else {
			settings.applyFileType(gpioIndex, fileTypeInt);
			res = 1;
		}

		return res;
	}


	/**
	 * Builds columns separator and date format for CSV extension
	 *
	 * @param gpioString
	 * @param	separator
	 * @param	dateFormat
	 */
	@JavascriptInterface
	public final int setSepa(String gpioString, String separator, String dateFormat) {
		int res = 1;

        RecorderSettings settings = ZihomeServiceMainActivity.recorderSettings;
		int gpioIndex = RecorderSettings.parseIndex(gpioString);

		if (gpioIndex == -2) { // All gpios
			for (int index=0; index<=4; ++index) {
				settings.applySepa(index, separator, dateFormat);
			}
			res = 1;

		} else if (gpioIndex < 0) {
			// Error : Wrong gpio index
			res = 0;

		} else {
			settings.applySepa(gpioIndex, separator, dateFormat);
			res = 1;
		}
		return res;
	}


	/**
	 * Defines the running mode for a vGPIO
	 *
	 * @param gpioString
	 * @param mode
	 */
	@JavascriptInterface
	public final int setMode(String gpioString, int mode) {
		return setMode( gpioString,  mode,  0);
	}



	/**
	 * Defines the running mode for a vGPIO
	 *
	 * @param gpioString
	 * @param mode
	 * @param modeParameter
	 */
	@JavascriptInterface
	public final int setMode(String gpioString, int mode, int modeParameter) {
		// Parsing and validation of gpioString happen inside applyMode, and its result is passed
		// back as is. The two-argument overload uses modeParameter 0.
		return ZihomeServiceMainActivity.recorderSettings.applyMode(gpioString, mode, modeParameter);
	}

};
