/*
 * Shows the help page in a full-window WebView that loads the address held in
 * Constants._SETTING_HELP.
 */
package com.valrorio.rrtxt.index.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.valrorio.rrtxt.Constants;
import com.valrorio.rrtxt.R;

/**
 * 使用帮助: shows the help page from the assets.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be turned off before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		WebView helpwebview = (WebView) findViewById(R.id.helpwebview);
		helpwebview.loadUrl(Constants._SETTING_HELP);
	}
}
