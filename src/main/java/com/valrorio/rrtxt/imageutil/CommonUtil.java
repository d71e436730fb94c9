package com.valrorio.rrtxt.imageutil;

import android.os.Environment;

import com.valrorio.rrtxt.utils.OtherUtils;

/**
 * Storage checks for FileManager.
 */
public class CommonUtil {

	public static boolean hasSDCard() {
		return OtherUtils.existSD();
	}

	/**
	 * The SD card root, or the phone's data folder without one; ends in a slash.
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}
}
