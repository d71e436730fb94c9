package com.valrorio.rrtxt.iccpbase.utils;

/**
 * String checks for HttpUtil's request parameters.
 */
public class StrUtils {

	/**
	 * True when every value is neither null nor empty.
	 */
	public static boolean areNotEmpty(String... values) {
		for (String value : values) {
			if (value == null || value.length() == 0) {
				return false;
			}
		}
		return true;
	}
}
