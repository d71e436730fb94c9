/*
 * Wires the settings page held in activity.booksetting_view. Three rows open other screens (help,
 * update, and the umeng feedback screen). Two pairs of rows each flip an integer flag in the
 * default shared preferences, "allow_wifi_download_set_flag" and "allow_ttg_download_img_flag",
 * and repaint their backgrounds to match. init must run first, because it fills the view fields
 * that the click handlers and checkSettingWifi paint. checkSettingWifi repaints both groups from
 * the stored flags without writing them.
 */
package com.valrorio.rrtxt.activity.index;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.HelpActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.activity.UpdateActivity;
import com.umeng.fb.FeedbackAgent;

public class IndexSetting {

	/**
	 * Serves as the Context for preferences and intents, and supplies booksetting_view, where
	 * every row and button is looked up.
	 */
	private IndexActivity activity;
	/**
	 * These view fields stay null until init runs, so calling a click handler or checkSettingWifi
	 * before init throws NullPointerException.
	 */
	private LinearLayout allow_back_linear;
	private LinearLayout refused_wifi_linear;
	private LinearLayout allow_wifi_linear;
	private TextView allow_wifi;
	private TextView refused_wifi;
	private LinearLayout three_dont_show_linear;
	private LinearLayout close_threeg_linear;
	private LinearLayout open_threeg_linear;
	private TextView open_threeg;
	private TextView clolse_threeg;

	public IndexSetting(IndexActivity activity) {
		this.activity = activity;
	}

	/**
	 * Looks up every row and button in booksetting_view and attaches a listener to seven rows. The
	 * feedback, version and help rows stay local because only their listeners need them. Each cast
	 * throws ClassCastException if the layout declares a different view type for that id.
	 */
	public void init() {
		RelativeLayout feedback_linear = (RelativeLayout) activity.booksetting_view
				.findViewById(R.id.feedback_linear);
		RelativeLayout version_refresh_relative = (RelativeLayout) activity.booksetting_view
				.findViewById(R.id.version_refresh_relative);
		RelativeLayout user_help_relative = (RelativeLayout) activity.booksetting_view
				.findViewById(R.id.user_help_relative);
		allow_back_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.allow_back_linear);
		refused_wifi_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.refused_wifi_linear);
		allow_wifi_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.allow_wifi_linear);
		three_dont_show_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.three_dont_show_linear);
		close_threeg_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.close_threeg_linear);
		open_threeg_linear = (LinearLayout) activity.booksetting_view
				.findViewById(R.id.open_threeg_linear);
		allow_wifi = (TextView) activity.booksetting_view
				.findViewById(R.id.allow_wifi);
		refused_wifi = (TextView) activity.booksetting_view
				.findViewById(R.id.refused_wifi);
		open_threeg = (TextView) activity.booksetting_view
				.findViewById(R.id.open_threeg);
		clolse_threeg = (TextView) activity.booksetting_view
				.findViewById(R.id.clolse_threeg);

		feedback_linear.setOnClickListener(clickFeekBack());
		version_refresh_relative.setOnClickListener(clickVersionCheck());
		user_help_relative.setOnClickListener(clickHelp());
		allow_wifi_linear.setOnClickListener(clickWifiAllow());
		refused_wifi_linear.setOnClickListener(clickWifiRefused());
		close_threeg_linear.setOnClickListener(click3GClose());
		open_threeg_linear.setOnClickListener(click3GOpen());
	}

	/**
	 * Acts as a toggle, not a fixed "refuse": it reads the flag (missing counts as 1) and writes
	 * the opposite value. For example, a stored 1 becomes 0 and shows the second look; a second
	 * tap writes 1 again and restores the first look.
	 */
	private OnClickListener clickWifiRefused() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferenceManager.getDefaultSharedPreferences(activity)
						.getInt("allow_wifi_download_set_flag", 1) == 1) {
					// Flag 0 look: allow_wifi_linear_02 behind the pair, allow button roll,
					// refused button on. This matches the else branch of checkSettingWifi, so a
					// later repaint keeps the same look.
					allow_back_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_02);
					allow_wifi.setBackgroundResource(R.drawable.setting_btn_roll);
					refused_wifi.setBackgroundResource(R.drawable.setting_btn_on);
					// commit writes synchronously, so the next click or checkSettingWifi re-reads
					// the new value; preferences are fetched fresh on each use.
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_wifi_download_set_flag", 0)
							.commit();
				} else {
					// Any stored value other than 1 lands here and is normalised to 1, with the
					// look checkSettingWifi uses for 1.
					allow_back_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_01);
					allow_wifi.setBackgroundResource(R.drawable.setting_btn_off);
					refused_wifi
							.setBackgroundResource(R.drawable.setting_btn_roll);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_wifi_download_set_flag", 1)
							.commit();
				}
			}
		};
	}

	/**
	 * Has the same body as clickWifiRefused, so tapping either row of the pair flips the same
	 * flag. For example, a stored 0 becomes 1 whichever row is pressed.
	 */
	private OnClickListener clickWifiAllow() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferenceManager.getDefaultSharedPreferences(activity)
						.getInt("allow_wifi_download_set_flag", 1) == 1) {
					allow_back_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_02);
					allow_wifi.setBackgroundResource(R.drawable.setting_btn_roll);
					refused_wifi.setBackgroundResource(R.drawable.setting_btn_on);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_wifi_download_set_flag", 0)
							.commit();
				} else {
					allow_back_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_01);
					allow_wifi.setBackgroundResource(R.drawable.setting_btn_off);
					refused_wifi
							.setBackgroundResource(R.drawable.setting_btn_roll);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_wifi_download_set_flag", 1)
							.commit();
				}
			}
		};
	}

	private OnClickListener clickHelp() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the help screen on top of the host activity; nothing here waits for a
				// result.
				activity.startActivity(new Intent(activity, HelpActivity.class));
			}
		};
	}

	private OnClickListener clickVersionCheck() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens UpdateActivity; no version data is read or passed from here.
				activity.startActivity(new Intent(activity,
						UpdateActivity.class));
			}
		};
	}

	private OnClickListener clickFeekBack() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a new umeng FeedbackAgent on every click, bound to the host activity, and
				// opens its feedback screen.
				FeedbackAgent agent = new FeedbackAgent(activity);
				agent.startFeedbackActivity();

			}
		};
	}

	/**
	 * Public toggle for "allow_ttg_download_img_flag". It mirrors the wifi toggle: 1 becomes 0
	 * with three_dont_show_linear on allow_wifi_linear_02, open_threeg roll and clolse_threeg on;
	 * anything else becomes 1 with the opposite look.
	 */
	public OnClickListener click3GClose() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferenceManager.getDefaultSharedPreferences(activity)
						.getInt("allow_ttg_download_img_flag", 1) == 1) {
					three_dont_show_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_02);
					open_threeg
							.setBackgroundResource(R.drawable.setting_btn_roll);
					clolse_threeg.setBackgroundResource(R.drawable.setting_btn_on);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_ttg_download_img_flag", 0)
							.commit();
				} else {
					// Same drawables as the flag-1 branch of checkSettingWifi, so the click result
					// and a later refresh agree.
					three_dont_show_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_01);
					open_threeg
							.setBackgroundResource(R.drawable.setting_btn_off);
					clolse_threeg
							.setBackgroundResource(R.drawable.setting_btn_roll);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_ttg_download_img_flag", 1)
							.commit();
				}
			}
		};
	}

	/**
	 * Has the same body as click3GClose, so either row of this pair flips the flag the same way.
	 * For example, a stored 1 becomes 0 whichever row is tapped.
	 */
	public OnClickListener click3GOpen() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferenceManager.getDefaultSharedPreferences(activity)
						.getInt("allow_ttg_download_img_flag", 1) == 1) {
					three_dont_show_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_02);
					open_threeg
							.setBackgroundResource(R.drawable.setting_btn_roll);
					clolse_threeg.setBackgroundResource(R.drawable.setting_btn_on);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_ttg_download_img_flag", 0)
							.commit();
				} else {
					three_dont_show_linear
							.setBackgroundResource(R.drawable.allow_wifi_linear_01);
					open_threeg
							.setBackgroundResource(R.drawable.setting_btn_off);
					clolse_threeg
							.setBackgroundResource(R.drawable.setting_btn_roll);
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putInt("allow_ttg_download_img_flag", 1)
							.commit();
				}
			}
		};
	}

	/**
	 * Covers both flags, not only the wifi one. It only paints and never writes, so it can be
	 * called repeatedly after init to re-sync the views with stored preferences.
	 */
	public void checkSettingWifi() {
		// Only a stored value of exactly 1 shows the allow look. A missing key is read as 1 here
		// and shows the allow look, as in the click handlers.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getInt(
				"allow_wifi_download_set_flag", 1) == 1) {
			allow_back_linear.setBackgroundResource(R.drawable.allow_wifi_linear_01);
			allow_wifi.setBackgroundResource(R.drawable.setting_btn_off);
			refused_wifi.setBackgroundResource(R.drawable.setting_btn_roll);
		} else {
			allow_back_linear.setBackgroundResource(R.drawable.allow_wifi_linear_02);
			allow_wifi.setBackgroundResource(R.drawable.setting_btn_roll);
			refused_wifi.setBackgroundResource(R.drawable.setting_btn_on);
		}
		// A missing key reads as 1. Any other stored value, such as 0, gives the second look, in
		// the same way the toggles decide.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getInt(
				"allow_ttg_download_img_flag", 1) == 1) {
			three_dont_show_linear.setBackgroundResource(R.drawable.allow_wifi_linear_01);
			open_threeg.setBackgroundResource(R.drawable.setting_btn_off);
			clolse_threeg.setBackgroundResource(R.drawable.setting_btn_roll);
		} else {
			three_dont_show_linear.setBackgroundResource(R.drawable.allow_wifi_linear_02);
			open_threeg.setBackgroundResource(R.drawable.setting_btn_roll);
			clolse_threeg.setBackgroundResource(R.drawable.setting_btn_on);
		}
	}

}
