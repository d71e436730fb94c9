/*
 * Returns a fixed files subfolder appended to CommonUtil's root path, whether or not hasSDCard
 * reports a card.
 */
package com.valrorio.rrtxt.imageutil;

public class FileManager {
	
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.geniusgithub/files/";
		} else {
			return CommonUtil.getRootFilePath() + "com.geniusgithub/files/";
		}
	}

}
