/*
 * Wraps system services for the rest of the app. Network checks go through getActiveNetwork, which
 * yields null when there is no connectivity service or no active network, so each network query
 * treats null as offline or unknown. The jump overloads start activities, and the Class overload
 * builds an explicit intent and passes it to the plain one. getApnType, getPhoneType and
 * getAvailMemory take no context and reach the services through RrTxtApplication.getInstance, so
 * the application's onCreate must have run first.
 */
package com.valrorio.rrtxt.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valrorio.rrtxt.stack.RrTxtApplication;

/**
 * Network state, version and activity start helpers.
 */
public class ActivityUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetWorkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiActive(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A connected mobile network gives false here, while isNetWorkAvailable gives true for it.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void jump(Context context, Intent intent) {
		context.startActivity(intent);
	}

	/**
	 * The cast needs context to be an Activity, and the result comes back to that activity's
	 * onActivityResult with requestCode.
	 */
	public static void jump(Context context, Intent intent, int requestCode) {
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	@SuppressWarnings("rawtypes")
	public static void jump(Context context, Class cls) {
		jump(context, new Intent(context, cls));
	}

	public static String getVersionCode(Context context) {
		return VersionUtils.getVersionCode(context);
	}

	public static String getVersionName(Context context) {
		return VersionUtils.getVersionName(context);
	}

	/**
	 * The active network's type name in lower case, e.g. "wifi" or "mobile", or "unknown".
	 */
	public static String getApnType() {
		NetworkInfo info = getActiveNetwork(RrTxtApplication.getInstance());
		return info == null || info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase();
	}

	public static int getPhoneType() {
		TelephonyManager tm = (TelephonyManager) RrTxtApplication.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
	}

	/**
	 * Available memory in bytes.
	 */
	public static long getAvailMemory() {
		ActivityManager am = (ActivityManager) RrTxtApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills mi in place; availMem is read only after this call.
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
}
