/*
 * Stand-in for the Umeng update SDK (not served): only the members the app calls. It finds no
 * update, so nothing is shown. Part of stubs/, named in the README.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
