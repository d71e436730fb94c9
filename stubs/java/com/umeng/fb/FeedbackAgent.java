/*
 * Stand-in for the Umeng feedback SDK (not served): only the members the app calls. Its feedback
 * screen is the SDK's own, so startFeedbackActivity opens nothing. Part of stubs/, named in the
 * README.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
	}
}
