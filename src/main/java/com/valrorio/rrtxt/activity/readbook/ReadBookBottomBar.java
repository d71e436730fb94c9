/*
 * Builds and drives the bottom menu of the reading screen as a popup anchored at the bottom of the
 * page view. It has five entries: night/day background, screen rotation, options panel, chapter
 * download panel and book directory. init must run before show, because show wraps the view that
 * init inflates, and each show creates a fresh PopupWindow. State is shared through the activity
 * and the default SharedPreferences: screen_anyway_mode together with a portrait configuration
 * decides whether the options and download panels open above the bar or replace it, and
 * bg_style_set_flag holds the background style toggled here.
 */
package com.valrorio.rrtxt.activity.readbook;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.activity.ReadBookDirectoryActivity;
import com.valrorio.rrtxt.utils.NetworkUtils;

public class ReadBookBottomBar {
	
	private ReadBookActivity activity;
	/**
	 * Root view inflated by init; show wraps it in a popup and showDownloadConfirm reads its
	 * height, so init must have run first.
	 */
	public View popviewbottom;
	/**
	 * Stays null until the first show; isShowing treats null as hidden.
	 */
	public PopupWindow mButtomPop = null;
	public TextView night_read;
	public ImageView night_read_img;
	public TextView anyway_text;
	public TextView downfilesize;
	public LinearLayout download_read_linear;
	public LinearLayout options_read_linear;
	
	public ReadBookBottomBar(ReadBookActivity activity){
		this.activity = activity;
	}
	
	public void init() {
		final LayoutInflater inflaterDl = (LayoutInflater) activity
				.getSystemService("layout_inflater");
		popviewbottom = inflaterDl.inflate(R.layout.menu_bottom, null);
		LinearLayout night_read_linear = (LinearLayout) popviewbottom.findViewById(R.id.night_read_linear);
		night_read_linear.setOnClickListener(clickReadModel());
		night_read_img = (ImageView) popviewbottom
				.findViewById(R.id.night_read_img);
		night_read = (TextView) popviewbottom.findViewById(R.id.night_read);
		LinearLayout anyway_read_linear = (LinearLayout) popviewbottom.findViewById(R.id.anyway_read_linear);
		anyway_read_linear.setOnClickListener(clickAnyway());
		TextView anyway_text = (TextView) popviewbottom
				.findViewById(R.id.anyway_text);
		// 读取横竖屏方式，默认为 0
		int pl_mode = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("screen_anyway_mode", 0);
		// Only a saved mode of 0 while the configuration reports portrait (orientation 1) gets the
		// anyway_text label; any other state gets shuscreen_text. The same two-part test is
		// repeated in each click handler and in showDownloadConfirm.
		if (pl_mode == 0
				&& activity.getResources().getConfiguration().orientation == 1) {
			anyway_text.setText(activity.getString(R.string.anyway_text));
		} else {
			anyway_text.setText(activity.getString(R.string.shuscreen_text));
		}
		options_read_linear = (LinearLayout) popviewbottom
				.findViewById(R.id.options_read_linear);
		options_read_linear.setOnClickListener(clickOption());
		download_read_linear = (LinearLayout) popviewbottom
				.findViewById(R.id.download_read_linear);
		download_read_linear.setOnClickListener(clickDownload());
		LinearLayout bookdir_read_linear = (LinearLayout) popviewbottom
				.findViewById(R.id.bookdir_read_linear);
		bookdir_read_linear.setOnClickListener(clickDirectory());
		
		// A stored bg_style_set_flag of 4 shows the sun icon and the read_night_white text; any
		// other value, including the default 1, shows the night icon.
		if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("bg_style_set_flag", 1) == 4){
			night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_sun);
			night_read.setText(activity.getString(R.string.read_night_white));
		}else{
			night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
			night_read.setText(activity.getString(R.string.read_night_black));
		}
	}
	
	public boolean isShowing() {
		if (mButtomPop == null) {
			return false;
		}
		return mButtomPop.isShowing();
	}
	
	public void show(){
		if (!isShowing()) {
			// -1 and -2 are the layout constants for match-parent width and wrap-content height,
			// so the bar spans the screen and is as tall as its content.
			mButtomPop = new PopupWindow(popviewbottom, -1, -2);
			mButtomPop.showAtLocation(activity.mPageWidget, Gravity.BOTTOM,
					0, 0);
		}
	}
	
	public void dismiss(){
		if(isShowing()){
			// Clears the highlight that clickDownload puts on the download entry, so the next show
			// starts unhighlighted.
			download_read_linear.setBackgroundColor(activity.getResources().getColor(R.color.menu_top_bg_color));
			mButtomPop.dismiss();
		}
	}
	
	public OnClickListener clickReadModel() {
		return new  OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The options and download panels are closed before the style flips.
				if (activity.option_bar.isShowing())
					activity.option_bar.dismiss();
				if (activity.mDownloadPop != null && activity.mDownloadPop.isShowing())
					activity.mDownloadPop.dismiss();
				// Flips the flag between 4 and 1, and the icon and label with it: 4 becomes 1 with
				// the night icon, and any value other than 4 becomes 4 with the sun icon.
				if (PreferenceManager.getDefaultSharedPreferences(activity)
						.getInt("bg_style_set_flag", 1) == 4) {
					night_read_img
							.setBackgroundResource(R.drawable.read_icon_bottom_night);
					night_read.setText(activity
							.getString(R.string.read_night_black));
					PreferenceManager
							.getDefaultSharedPreferences(activity).edit()
							.putInt("bg_style_set_flag", 1).commit();
				} else {
					night_read_img
							.setBackgroundResource(R.drawable.read_icon_bottom_sun);
					night_read.setText(activity
							.getString(R.string.read_night_white));
					PreferenceManager
							.getDefaultSharedPreferences(activity).edit()
							.putInt("bg_style_set_flag", 4).commit();
				}
				activity.closeBar();
				// 主要是为了更换页面背景
				activity.mPageWidget.refresh();
				activity.option_bar.setSelectBgCicle();
				mButtomPop.update();
			}
		};
	}
	
	
	private OnClickListener clickAnyway() {
		return new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				int pl_model = PreferenceManager.getDefaultSharedPreferences(
						activity).getInt("screen_anyway_mode", 0);
				// Mode 0 in portrait requests landscape (0) and stores mode 1; otherwise it
				// requests portrait (1) and stores mode 0, so a saved mode of 1 returns to
				// portrait on the next click.
				if (pl_model == 0
						&& activity.getResources().getConfiguration().orientation == 1) {
					activity.setRequestedOrientation(0);
					PreferenceManager
							.getDefaultSharedPreferences(activity).edit()
							.putInt("screen_anyway_mode", 1)
							.commit();
				} else {
					activity.setRequestedOrientation(1);
					PreferenceManager
							.getDefaultSharedPreferences(activity)
							.edit()
							.putInt("screen_anyway_mode", 0)
							.commit();
				}
			}
		};
	}
	
	private OnClickListener clickOption() {
		return new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				int anywaypl = PreferenceManager.getDefaultSharedPreferences(
						activity).getInt("screen_anyway_mode", 0);
				if (anywaypl == 0
						&& activity.getResources().getConfiguration().orientation == 1) {
					// In the portrait case the entry toggles. A second click closes the options
					// panel and clears its highlight; a first click closes the download panel,
					// clears the download highlight and highlights options.
					if (activity.option_bar.isShowing()) {
						activity.option_bar.option_pop.dismiss();
						options_read_linear
								.setBackgroundColor(activity.getResources()
										.getColor(R.color.menu_top_bg_color));
					} else {
						if (activity.mDownloadPop != null
								&& activity.mDownloadPop.isShowing()) {
							activity.mDownloadPop.dismiss();
						}
						download_read_linear.setBackgroundColor(activity.getResources()
								.getColor(R.color.menu_top_bg_color));
						options_read_linear.setBackgroundColor(activity
								.getResources().getColor(
										R.color.menu_top_click_bg_color));
						activity.option_bar.show();
					}
				} else {
					// Outside the portrait case, the bottom and top bars close and the options
					// panel opens on its own.
					if (isShowing()) {
						dismiss();
						activity.top_bar.dismiss();
					}
					activity.option_bar.show();
				}
			}
		};
	}
	
	private OnClickListener clickDownload() {
		return new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				int anyway_mode = PreferenceManager.getDefaultSharedPreferences(
						activity).getInt("screen_anyway_mode", 0);
				if (anyway_mode == 0
						&& activity.getResources().getConfiguration().orientation == 1) {
					// Toggles like the options entry: a second click closes the download panel and
					// resets its highlight, while a first click closes options and opens a new,
					// highlighted download panel.
					if (activity.mDownloadPop != null
							&& activity.mDownloadPop.isShowing()) {
						activity.mDownloadPop.dismiss();
						download_read_linear.setBackgroundColor(activity.getResources()
								.getColor(R.color.menu_top_bg_color));
					} else {
						if (activity.option_bar.isShowing())
							activity.option_bar.option_pop.dismiss();
						showDownloadConfirm();
						download_read_linear.setBackgroundColor(activity
								.getResources().getColor(
										R.color.menu_top_click_bg_color));
					}
				} else {
					if (isShowing()) {
						dismiss();
						activity.top_bar.mTopPop.dismiss();
					}
					showDownloadConfirm();
				}
			}
		};
	}
	
	private OnClickListener clickDirectory() {
		return new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// open the book directory
				Intent intent = new Intent(activity,
						ReadBookDirectoryActivity.class);
				// Passes the current book's id, title, cover, status and last read chapter, with
				// from set to readbook, to the directory screen.
				intent.putExtra("book_id",
						activity.book.getBookId());
				intent.putExtra("title",
						activity.book.getTitle());
				intent.putExtra("cover_img",
						activity.book.getCoverImg());
				intent.putExtra("status",
						activity.book.getStatus());
				intent.putExtra("last_read_chapter_id",
						activity.book.getLastReadChapterId());
				intent.putExtra("from",
						"readbook");
				activity.startActivity(intent);
			}
		};
	}
	
	/**
	 * Inflates menu_download and shows it as a new popup stored in activity.mDownloadPop, which
	 * the click handlers above later check and dismiss.
	 */
	private void showDownloadConfirm() {
		final LayoutInflater inflaterDl = (LayoutInflater) activity
				.getSystemService("layout_inflater");
		View popview = inflaterDl.inflate(R.layout.menu_download, null);
		LinearLayout linear_menu_download = (LinearLayout) popview
				.findViewById(R.id.linear_menu_download);
		linear_menu_download.getBackground().setAlpha(505);
		linear_menu_download.invalidate();
		LinearLayout cancel_download = (LinearLayout) popview
				.findViewById(R.id.cancel_download_linear);
		LinearLayout start_download = (LinearLayout) popview
				.findViewById(R.id.start_download_linear);
		LinearLayout have_wifi_promt_linear = (LinearLayout) popview
				.findViewById(R.id.have_wifi_promt_linear);
		LinearLayout no_wifi_promt_linear = (LinearLayout) popview
				.findViewById(R.id.no_wifi_promt_linear);

		activity.mDownloadPop = new PopupWindow(popview, -1, -2);
		if (!activity.mDownloadPop.isShowing()) {
			int anyway = PreferenceManager.getDefaultSharedPreferences(activity)
					.getInt("screen_anyway_mode", 0);
			int navHeight = 0;
			// In the portrait case the panel is raised by the bottom bar's measured height so that
			// it sits just above that bar; otherwise it sits at the bottom edge.
			if (anyway == 0
					&& activity.getResources().getConfiguration().orientation == 1) {
				navHeight = activity.bottom_bar.popviewbottom.getHeight();
			}
			activity.mDownloadPop.showAtLocation(activity.mPageWidget,
					Gravity.BOTTOM, 0, navHeight);
			// The activity itself handles clicks on the cancel and start rows.
			cancel_download.setOnClickListener(activity);
			start_download.setOnClickListener(activity);
			// When Wi-Fi is active, have_wifi_promt_linear is hidden and no_wifi_promt_linear is
			// shown; otherwise the visibility from the layout stays.
			if (NetworkUtils.isWifiActive(activity)) {
				have_wifi_promt_linear.setVisibility(View.GONE);
				no_wifi_promt_linear.setVisibility(View.VISIBLE);
			}
		} else if (activity.mDownloadPop.isShowing()) {
			activity.mDownloadPop.dismiss();
		}
	}
}
