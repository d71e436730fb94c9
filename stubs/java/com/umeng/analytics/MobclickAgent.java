/*
 * Stand-in for the Umeng analytics SDK (not served in the needed version): only the members the
 * app calls, and they record nothing. Part of stubs/, named in the README.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
