package com.valrorio.rrtxt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's one preference file. Each key keeps the type it is saved with, so a
 * key must be read back through the same overload.
 */
public class SharedprefUtil {

	private static final String PREF_NAME = "rrtxt";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void save(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).commit();
	}

	public static void save(Context context, String key, int value) {
		getPref(context).edit().putInt(key, value).commit();
	}

	public static void save(Context context, String key, float value) {
		getPref(context).edit().putFloat(key, value).commit();
	}

	public static void savelong(Context context, String key, long value) {
		getPref(context).edit().putLong(key, value).commit();
	}

	public static String get(Context context, String key, String defValue) {
		return getPref(context).getString(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return getPref(context).getInt(key, defValue);
	}

	public static float get(Context context, String key, float defValue) {
		return getPref(context).getFloat(key, defValue);
	}

	public static long getlong(Context context, String key, long defValue) {
		return getPref(context).getLong(key, defValue);
	}
}
