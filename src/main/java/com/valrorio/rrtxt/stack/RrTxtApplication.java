package com.valrorio.rrtxt.stack;

import android.app.Application;

import com.valrorio.rrtxt.log.RrTxtLogger;
import com.valrorio.rrtxt.utils.OtherUtils;

/**
 * The application object, reachable from anywhere through getInstance.
 */
public class RrTxtApplication extends Application {

	private static RrTxtApplication instance;

	/** When set, the next pushed activity clears the stack below it. */
	private static boolean clear_activity_stack = false;

	private static boolean upFlag = true;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// A crash is logged under rrTxt/log, then the previous handler ends the app
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				RrTxtLogger.getInstance().saveCrashExceptionLog(ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static RrTxtApplication getInstance() {
		return instance;
	}

	public static boolean isClear_activity_stack() {
		return clear_activity_stack;
	}

	public static void setClear_activity_stack(boolean clear) {
		clear_activity_stack = clear;
	}

	public static void setUpFlag(boolean flag) {
		upFlag = flag;
	}

	public static boolean isSDCardAvailable() {
		return OtherUtils.existSD();
	}
}
