/*
 * Full-screen reader: it loads the book named by the launching intent, picks which chapter to
 * open, and draws its text through a page-turning widget that also shows battery, time and chapter
 * progress. Chapter text is read from a local file when one exists; otherwise a background HTTP
 * request fetches it, saves it to that file and calls the loader again with requests turned off,
 * so a second miss ends instead of looping. Touches, flings and volume keys pass through a gesture
 * detector into the widget or the menu bars, and the widget's loadingFlag and errorFlag decide
 * which gestures may turn pages. Reading position goes to the book record when the book is on the
 * shelf, otherwise to per-book preference keys that firstLoading reads back. The system screen-off
 * timeout is raised in onResume and restored from a saved preference in onPause, onStop and
 * onDestroy.
 */
package com.valrorio.rrtxt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.readbook.MyHandler;
import com.valrorio.rrtxt.activity.readbook.PageWidget;
import com.valrorio.rrtxt.activity.readbook.ReadBookBottomBar;
import com.valrorio.rrtxt.activity.readbook.ReadBookOptionBar;
import com.valrorio.rrtxt.activity.readbook.ReadBookTopBar;
import com.valrorio.rrtxt.entrys.BookEntry;
import com.valrorio.rrtxt.entrys.ChapterEntry;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReadBookActivity extends BaseActivity {
	/**
	 * Two minutes in milliseconds (120000); onResume raises the system screen-off timeout to this
	 * only when the current value is shorter.
	 */
	private static final long SCREEN_DELAY_TIME = 2 * 60 * 1000;
	private static final int READ_BOOK_TAL_RESULT = 0;
	private GestureDetector detector;
	/**
	 * Static so the minute timer can reach it; the timer posts message 9 here, and onDestroy sets
	 * it to null so later ticks post nothing.
	 */
	public static Handler myHandler;// 用于消息传递
	public PageWidget mPageWidget;// 翻页控件对象
	/**
	 * Set to the screen width in portrait and to the screen height in landscape, both read from dm
	 * before the orientation is forced.
	 */
	public int visit_width;// 可见宽度
	public DisplayMetrics dm = new DisplayMetrics();// 手机分辨率
	public ReadBookTopBar top_bar;// 上面标题栏
	public ReadBookBottomBar bottom_bar;// 下面标题栏
	public ReadBookOptionBar option_bar;// 选项按钮栏

	/**
	 * Half-width, offset below centre and height of the retry button area that
	 * showMenuClickScreenMiddle checks while no_network_promt is 1.
	 */
	public int b_left = OtherUtils.dpToPx(50);// 分别为 点击出错时，重新加载按钮的 左 上 高度
	public int b_top = OtherUtils.dpToPx(30);
	public int b_height = OtherUtils.dpToPx(30);

	private PopupWindow exitPop; // 结束当前窗口弹出框
	public TextView downfilesize;
	private PopupWindow welcomePop = null;
	/**
	 * Steps 0, 1, 2 through the three tip images in showWelcome; a tap on the third image closes
	 * the tips.
	 */
	private int showTipsFlag = 0;
	public PopupWindow mDownloadPop = null;

	public WindowManager.LayoutParams layoutParam = null;

	private BatteryReceiver batteryReceiver = null;// 电池更新时，提醒更新状态
	public InterstitialAd interAd;// 插屏广告
	private Intent intent;// 调用段传递的参数
	public BookEntry book = new BookEntry();// 获取到对应的书本详细
	public Runnable loadingClickRunnable = null;// 加载出错时，点击重新加载按钮后执行的任务
	/**
	 * Chapters parsed from server responses, keyed by order number, so the next and previous
	 * lookups work for books without database rows; dropped in onNewIntent when the book id
	 * changes.
	 */
	private SparseArray<ChapterEntry> chapters=null;//从服务器返回的
	private Timer minuteTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		// Metrics are read before setRequestedOrientation, which is why the landscape branch below
		// takes heightPixels as the visible width.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 设置全屏
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		detector = new GestureDetector(this);
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.BATTERY_CHANGED");// 电池更新
		batteryReceiver = new BatteryReceiver();
		// Registered on the application context, so onDestroy must unregister it on that same
		// context.
		getApplicationContext().registerReceiver(batteryReceiver, intentFilter);

		layoutParam = getWindow().getAttributes();// 窗口属性，用于设置亮度
		top_bar = new ReadBookTopBar(this);// 呼出菜单的顶部的bar,里面包含了app名称和返回按钮
		bottom_bar = new ReadBookBottomBar(this);// 呼出菜单的底部bar,里面包含了下载和设置选项
		option_bar = new ReadBookOptionBar(this);// 里面包含了目录字号背景查询切换横竖屏夜间模式等等选项
		top_bar.init();
		bottom_bar.init();
		option_bar.init();

		// 系统亮度
		String sys_linit = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("system_screen_lingit_set_flag", null);
		// Custom brightness applies only while no system-brightness key is stored; the default is
		// 0.5, and a stored 0 becomes 0.01 so the window never gets a brightness of exactly zero.
		if (sys_linit == null) {
			// 自定义的亮度
			float param = PreferenceManager.getDefaultSharedPreferences(this)
					.getFloat("screen_lingit_set_flag", 0.5f);
			if (param == 0)// 不设置默认最低亮度
				param = 0.01f;
			layoutParam.screenBrightness = param;
			getWindow().setAttributes(layoutParam);
		}

		final int anyway=PreferenceManager.getDefaultSharedPreferences(this).getInt("screen_anyway_mode", 0);
		// Portrait is kept only when the mode is 0 and the device is in portrait now; any other
		// mode, or a landscape start, forces landscape.
		if (anyway==0&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			visit_width = dm.widthPixels;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			visit_width = dm.heightPixels;
		}

		mPageWidget = new PageWidget(this);// 翻页
		mPageWidget.setOnTouchListener(this);
		// The widget is the whole content view; its touches go to onTouch and from there to the
		// gesture detector.
		setContentView(mPageWidget);

		myHandler = new MyHandler(this);

		// 每分钟通知刷新系统时间
		minuteTimer = new Timer();
		// Fires at once and then every 60000 ms on the timer's own thread; it only posts a
		// message, so the refresh itself runs on the handler's thread.
		minuteTimer.schedule(new TimerTask() {
			public void run() {
				if (myHandler != null) {
					Message msg = myHandler.obtainMessage(9);
					msg.sendToTarget();
				}
			}
		}, 0, 60000);

		mPageWidget.title = intent.getStringExtra("title");
		// Flags are set before the loader thread starts, so page-turn gestures are ignored until
		// getChapterContent clears them.
		mPageWidget.loadingFlag = true;
		mPageWidget.errorFlag = false;
		// The first load runs off the UI thread because it reads the database and chapter files.
		new Thread(new Runnable() {
			public void run() {
				firstLoading();
			}
		}).start();

		// 百度插屏广告
		interAd = new InterstitialAd(this);
		interAd.setListener(new InterstitialAdListener() {
			@Override
			public void onAdClick(InterstitialAd arg0) {
			}

			@Override
			public void onAdDismissed() {
				// A new ad is requested after each dismissal so the next one is ready.
				interAd.loadAd();
			}

			@Override
			public void onAdFailed(String arg0) {
			}

			@Override
			public void onAdPresent() {
			}

			@Override
			public void onAdReady() {

			}
		});
		interAd.loadAd();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The cached server chapters are kept only when the new intent opens the same book id.
		this.intent = intent;
		if (intent.getIntExtra("book_id", 0) != book.getBookId()) chapters = null;
		// Open bars are closed, then the same loading sequence as onCreate runs for the new
		// intent.
		if (hasPopWindowShowing()) closeBar();
		mPageWidget.title = intent.getStringExtra("title");
		mPageWidget.loadingFlag = true;
		mPageWidget.errorFlag = false;
		new Thread(new Runnable() {
			public void run() {
				firstLoading();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 延长屏幕超时时间
		long defTimeOut = android.provider.Settings.System.getInt(
				getContentResolver(),
				android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 15 * 1000);

		// The current system timeout (15000 if it cannot be read) is stored so pause, stop and
		// destroy can put it back. onPause restores it before the next onResume reads it, so the
		// stored value stays the user's own setting.
		PreferenceManager
				.getDefaultSharedPreferences(ReadBookActivity.this)
				.edit()
				.putFloat("screen_timeout",
						defTimeOut)
				.commit();
		// Example: a 30000 ms timeout is below 120000, so it becomes 120000; a 300000 ms timeout
		// is left as is.
		if (defTimeOut < SCREEN_DELAY_TIME) {
			android.provider.Settings.System.putInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					(int) SCREEN_DELAY_TIME);
		}
	}

	protected void onDestroy() {
		float screentimeout = PreferenceManager.getDefaultSharedPreferences(
				this).getFloat("screen_timeout", 15000);

		// A stored value of zero or less is never written back.
		if (screentimeout > 0)
			android.provider.Settings.System.putInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					(int) screentimeout);
		// Cleared first so timer ticks that land during teardown find no handler.
		myHandler=null;
		if (minuteTimer != null) minuteTimer.cancel();
		if (batteryReceiver != null) getApplicationContext().unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		float screentimeout = PreferenceManager.getDefaultSharedPreferences(
				this).getFloat("screen_timeout", 15000);

		if (screentimeout > 0)
			android.provider.Settings.System.putInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					(int) screentimeout);
	}

	protected void onRestart() {
		super.onRestart();
	}

	// 获取焦点后才出现用户帮助
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		String promtbookread = PreferenceManager.getDefaultSharedPreferences(
				this).getString("promt_bookread", null);
		// Tips are shown on each focus gain until promt_bookread is stored, and a second copy is
		// not opened while one is showing.
		if (promtbookread == null && (welcomePop == null || !welcomePop.isShowing())) {
			showWelcome();
		}
	}

	protected void onStop() {
		float screentimeout = PreferenceManager.getDefaultSharedPreferences(
				this).getFloat("screen_timeout", 15000);

		if (screentimeout > 0)
			android.provider.Settings.System.putInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					(int) screentimeout);
		super.onStop();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_download_linear:
			if (mDownloadPop.isShowing()) {
				mDownloadPop.dismiss();
				bottom_bar.download_read_linear
						.setBackgroundColor(getResources().getColor(
								R.color.menu_top_bg_color));
			}
			break;
		case R.id.start_download_linear:
			// Stores 1 when the download starts without an active Wi-Fi link and 0 with one.
			if (!NetworkUtils.isWifiActive(this)) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("chche_3g_network_flag", 1).commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("chche_3g_network_flag", 0).commit();
			}
			if (mDownloadPop.isShowing()) {
				mDownloadPop.dismiss();
				bottom_bar.download_read_linear
						.setBackgroundColor(getResources().getColor(
								R.color.menu_top_bg_color));
			}
			if (NetworkUtils.isNetWorkAvailable(this)) {
				DialogUtils.showCustomToastNoImg(
						toast,
						this,
						R.id.toast_show_text,
						getString(R.string.allready_download_in_back),
						false);
				// The book is saved before downloading, and a download starts only if none is
				// registered for this book id, so repeated taps do not start a second one.
				book.save(bookDao);
				if (bookDownloader.get(book.getBookId()) == null) {
					bookDownloader.startDownload(book);
				}
			} else {
				DialogUtils.showCustomToastNoImg(toast, this,
						R.id.toast_show_text,
						getString(R.string.network_is_unconnect),
						false);
			}
			break;
		}
	}

	public boolean onTouch(View v, MotionEvent e) {
		return detector.onTouchEvent(e);// 交给手势检测器处理
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The placeholder item makes the menu key reach onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	// 菜单键切换菜单栏的显示
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (hasPopWindowShowing()) {
			closeBar();
		} else {
			showBar();
		}
		// Returning false keeps the system menu from opening; the key only toggles the reader
		// bars.
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys are consumed on release as well, so the system volume does not change;
			// onKeyDown turns the pages.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOk = false;
		// 处理声音键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume down sends the widget a down and up pair at the bottom-right pixel, the same
			// as a tap in that corner; volume up does the same at pixel (1,1).
			mPageWidget.doTouchEventDown(MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_DOWN, dm.widthPixels - 1,
					dm.heightPixels - 1, 0));
			mPageWidget.doTouchEvent(MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_UP, dm.widthPixels - 1,
					dm.heightPixels - 1, 0));
			isOk = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mPageWidget.doTouchEventDown(MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_DOWN, 1, 1, 0));
			mPageWidget.doTouchEvent(MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_UP, 1, 1, 0));
			isOk = true;
		}// 处理返回键
		else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back closes things in this order: open bars, then the exit popup, then asks to
			// shelve a book that has an id, has no stored record and was not opened with
			// not_alter_add; only after that does it finish.
			if (hasPopWindowShowing()) {
				closeBar();
				isOk = true;
			} else if (exitPop != null && exitPop.isShowing()) {
				exitPop.dismiss();
				isOk = true;
			} else if (book.getBookId()>0 && bookDao.fetchBookCount(book.getBookId()) == 0
					&& !intent.getBooleanExtra("not_alter_add", false)) {
				showAddBookConfirm();
				isOk = true;
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("no_network_promt", 0).commit();
				finish();
				isOk = true;
			}
		} else {
			isOk = super.onKeyDown(keyCode, event);
		}
		return isOk;
	}

	// onFling 如果在一个view上向下向上向左向右快速移动并释放，这个方法就用上
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!mPageWidget.loadingFlag && !mPageWidget.errorFlag) {
			// Horizontal travel under 15 px either way counts as a tap. Example: x going from 300
			// to 290 is 10 px, so the middle-area check runs instead of a page turn.
			if (e1.getX() - e2.getX() < 15 && e1.getX() - e2.getX() > -15) {
				showMenuClickScreenMiddle(e1.getX(), e1.getY());
			} else {
				if (hasPopWindowShowing()) {
					closeBar();
				} else {
					mPageWidget.doTouchEvent(e2);
				}
			}
		}
		return true;
	}

	// onScroll是拖动
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Drags move the page only while nothing is loading or failed; with bars open, a drag just
		// closes them.
		if (!mPageWidget.loadingFlag && !mPageWidget.errorFlag) {
			if (hasPopWindowShowing()) {
				closeBar();
			} else {
				mPageWidget.doTouchEvent(e2);
			}
		}
		return true;
	}

	// onDown是触摸时按下的方法
	public boolean onDown(MotionEvent e) {
		// Every press reaches the widget, even during loading, so later move and up events have a
		// starting point.
		mPageWidget.doTouchEventDown(e);
		return true;
	}

	public boolean onTouchEvent(MotionEvent e) {
		// Only up events reaching the activity directly are passed on, to finish a page drag.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			mPageWidget.doTouchEvent(e);
		}
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// 如果菜单项没有显现 并且不是加载界面，则单击事件将触发到看书请求
		if (hasPopWindowShowing()) {
			closeBar();
		} else {
			if (!mPageWidget.loadingFlag) {
				// In the error state, a tap inside the widget's retry rectangle retries when the
				// network is up; a tap anywhere else opens the bars.
				if (mPageWidget.errorFlag) {
					if (mPageWidget.loading_network_button_rect != null
							&& e.getX() >= mPageWidget.loading_network_button_rect.left
							&& e.getX() <= mPageWidget.loading_network_button_rect.right
							&& e.getY() >= mPageWidget.loading_network_button_rect.top
							&& e.getY() <= mPageWidget.loading_network_button_rect.bottom) {
						if (NetworkUtils.isNetWorkAvailable(this)) {
							// A failed request leaves loadingClickRunnable set to repeat the same
							// action; without one, the first load runs again.
							if (loadingClickRunnable != null)
								new Thread(loadingClickRunnable).start();
							else {
								mPageWidget.loadingFlag = true;
								mPageWidget.errorFlag = false;
								new Thread(new Runnable() {
									public void run() {
										firstLoading();
									}
								}).start();
							}
						} else {
							DialogUtils.showCustomToastNoImg(toast, this,
									R.id.toast_show_text,
									getString(R.string.please_check_network_connect),
									false);
						}
					} else {
						showBar();
					}
				} else {
					// A page turn happens only when the middle-area check did not take the tap and
					// no load has started meanwhile.
					if (!showMenuClickScreenMiddle(e.getX(), e.getY())
							&& !mPageWidget.loadingFlag
							&& !mPageWidget.errorFlag)
						mPageWidget.doTouchEvent(e);
				}
			}
		}
		return true;
	}

	private void firstLoading() {
		// A book missing from the database is built from the intent extras. Its last-read chapter
		// and position come from the per-book preference keys that setContentPostion writes, and
		// the chapter id falls back to that of the chapter held now.
		book = bookDao.fetchBook(intent.getIntExtra("book_id", 0));
		if(book==null){
			book=new BookEntry();
			book.setBookId(intent.getIntExtra("book_id", 0));
			book.setTitle(intent.getStringExtra("title"));
			book.setCoverImg(intent.getStringExtra("cover_img"));
			book.setVersion(intent.getIntExtra("version", 0));
			book.setLastReadChapterId(PreferenceManager
					.getDefaultSharedPreferences(this)
					.getInt("read_book_last_read_book_last_chapter_id"+book.getBookId(),chapter.getChapterId()));
			book.setLastReadChapterContentPosition(PreferenceManager
					.getDefaultSharedPreferences(this)
					.getInt("read_book_last_read_book_content_position"+book.getBookId(), 0));			
		}
		mPageWidget.title=book.getTitle();
		int chapter_id=intent.getIntExtra("chapter_id", 0);
		// Chapter choice: an explicit chapter_id extra first, then the last-read chapter, then the
		// book's first chapter.
		if (chapter_id>0) {
			chapter=bookDao.fetchChapter(book.getBookId(), chapter_id);
		}else{
			int last_read_chapter_id=book.getLastReadChapterId();
			if(last_read_chapter_id>0){
				chapter=bookDao.fetchChapter(book.getBookId(), last_read_chapter_id);						
			}else{
				chapter=bookDao.fetchFirstChapter(book.getBookId());
			}
		}
		// Only shelved books get a new last-read time and a cleared new-content mark.
		if(book.isInDb()){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			String last_read_time = df.format(new Date());
			book.setHasNew(0);
			book.setLastReadTime(last_read_time);
			book.save(bookDao);
		}
		// Requests are allowed here, so a missing chapter file leads to a download.
		getChapterContent(true,"firstLoading",false);
	}

	private void showWelcome() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.book_read_tips, null);
		final LinearLayout book_shelf_tip = (LinearLayout) popview
				.findViewById(R.id.book_shelf_tip);
		book_shelf_tip.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.reader_page));
		welcomePop = new PopupWindow(popview, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Tapping the tip image cycles through the images; the third tap stores promt_bookread so
		// onWindowFocusChanged stops showing the tips.
		if (!welcomePop.isShowing()) {
			welcomePop.showAtLocation(getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
			book_shelf_tip.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switch (showTipsFlag) {
					case 0:
						book_shelf_tip
								.setBackgroundResource(R.drawable.reader_option);
						showTipsFlag = 1;
						break;
					case 1:
						book_shelf_tip
								.setBackgroundResource(R.drawable.reader_down);
						showTipsFlag = 2;
						break;
					default:
						PreferenceManager
								.getDefaultSharedPreferences(
										ReadBookActivity.this).edit()
								.putString("promt_bookread", "yes").commit();
						welcomePop.dismiss();
						break;
					}
				}
			});
		}
	}

	public void closeBar() {
		if (hasPopWindowShowing()) {
			option_bar.dismiss();
			bottom_bar.dismiss();
			top_bar.dismiss();
			if(mDownloadPop!=null&&mDownloadPop.isShowing()) mDownloadPop.dismiss();
			// FLAG_FORCE_NOT_FULLSCREEN is the mask, so this only clears that flag, and the
			// full-screen flag set in onCreate takes effect again.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	public void showBar() {
		// Only the top and bottom bars open here; the option bar and download popup are opened
		// elsewhere and only closed by closeBar.
		if (!top_bar.isShowing())  top_bar.show();
		if (!bottom_bar.isShowing()) bottom_bar.show();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	// 判断用户是否单击了屏幕中间区域，靠X,Y轴进行判断
	// 如果判断到属于中间部位，系统将会弹出菜单选项
	private boolean showMenuClickScreenMiddle(float x, float y) {
		boolean flag = false;
		// While no_network_promt is 1, a button-sized area below the centre acts as a reload
		// button. It spans 2*b_left wide and runs from b_top to b_top+b_height below the vertical
		// centre; a tap there reloads or shows a toast and returns true.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"no_network_promt", 0) == 1) {
			int left = dm.widthPixels / 2 - b_left;
			int top = dm.heightPixels / 2 + b_top;
			int right = dm.widthPixels / 2 + b_left;
			int bottom = dm.heightPixels / 2 + b_top + b_height;
			if (x > (left) && x < (right) && y > top && y < bottom) {
				if (NetworkUtils.isNetWorkAvailable(this)) {
					getChapterContent(true,"firstLoading",false);
				} else {
					DialogUtils.showCustomToastNoImg(toast, this,
							R.id.toast_show_text,
							getString(R.string.network_is_unconnect),
							false);
				}
				flag = true;
				return flag;
			}
		}
		// Central region: 26.375% to 73.625% of the width and 23.9% to 76.1% of the height.
		// Example: on 800x1280 it is x 211 to 589 and y about 306 to 974.
		float xMin = dm.widthPixels * 0.26375f;
		float xMax = dm.widthPixels - (dm.widthPixels * 0.26375f);
		float yMin = dm.heightPixels * 0.239f;
		float yMax = dm.heightPixels - (dm.heightPixels * 0.239f);
		if (x > xMin && x < xMax && y > yMin && y < yMax) {
			// Only the inner part, a further 8% of the width and 8.75% of the height in from each
			// edge, opens the bars (about x 275 to 525 and y 418 to 862 on 800x1280). The outer
			// ring still returns true, so a tap there neither opens bars nor turns the page.
			if (x > xMin + (dm.widthPixels * .08)
					&& x < xMax - (dm.widthPixels * .08)
					&& y > yMin + (dm.heightPixels * .0875)
					&& y < yMax - (dm.heightPixels * .0875)) {
				showBar();
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * action is one of firstLoading, fetchNext or fetchPre. request_if_not_exists false means a
	 * missing file is left alone, which is how the call made after a download avoids asking again.
	 * topJump shows the chapter title as a toast and changes where the page lands.
	 */
	public void getChapterContent(boolean request_if_not_exists, String action, boolean topJump) {// 获得书本阅读内容
		ChapterEntry pre_chapter=null;
		ChapterEntry next_chapter=null;
		if (action=="fetchNext") {
			// The neighbour is looked up by order number plus or minus one, first in the database
			// for shelved books, then in the server chapter cache.
			if (book!=null&&chapter!=null&&book.isInDb()) {
				next_chapter=bookDao.fetchChapterByOrderNumber(book.getBookId(),chapter.getOrderNumber()+1);
			}
			if (next_chapter==null&&chapters!=null) {
				next_chapter=chapters.get(chapter.getOrderNumber()+1);
			}
		}
		if (action=="fetchPre") {
			if (book!=null&&chapter!=null&&book.isInDb()) {
				pre_chapter=bookDao.fetchChapterByOrderNumber(book.getBookId(),chapter.getOrderNumber()-1);
			}
			if (pre_chapter==null&&chapters!=null) {
				pre_chapter=chapters.get(chapter.getOrderNumber()-1);
			}
		}
		// Content is shown only when the target chapter (the current one for firstLoading, the
		// neighbour otherwise) is known and its file exists.
		if (chapter!=null&&((action=="firstLoading"&&OtherUtils.chapterFileExists(chapter))
				||((action=="fetchNext"&&(next_chapter!=null&&OtherUtils.chapterFileExists(next_chapter)))
						||(action=="fetchPre"&&(pre_chapter!=null&&OtherUtils.chapterFileExists(pre_chapter)))))) {
				if (action=="fetchNext"&&next_chapter!=null) chapter=next_chapter;
				if (action=="fetchPre"&&pre_chapter!=null) chapter=pre_chapter;
				String content=OtherUtils.getChapterContent(chapter);
				// Line-break markup is replaced only in non-empty text.
				if (!"".equals(content)) {
					content=OtherUtils.replaceAllBr(content);
				}
				
				// The progress label reads "order/total", with the total from the database chapter
				// count or else from the count the server sent. Example: order 12 of 340 gives
				// "12/340".
				if(bookDao.fetchChapterCount(book.getBookId())>0){
					mPageWidget.setCurrChapter(chapter.getOrderNumber()+"/"+bookDao.fetchChapterCount(book.getBookId()));
				}else{
					mPageWidget.setCurrChapter(chapter.getOrderNumber()+"/"+book.getExtData("chapter_count"));
				}
				if (topJump) {
					DialogUtils.showCustomToastNoImg(toast, this,
							R.id.toast_show_text,
							chapter.getTitle(),
							false);
				}
				if (book.isInDb()) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
					String last_read_time = df.format(new Date());
					book.setHasNew(0);
					book.setLastReadTime(last_read_time);
					book.save(bookDao);
				}
				mPageWidget.openbook(content);
				// The book title and the chapter word are removed from the chapter title to
				// shorten the heading.
				mPageWidget.chapterTitle = chapter.getTitle().replace(book.getTitle(), "").replace(getResources().getString(R.string.textchapter), "");
				// Going back without topJump starts at the end of the previous chapter so the
				// reader lands on its last page; with topJump it starts at the beginning.
				if (action=="fetchPre") {
					if (topJump) {
						mPageWidget.setMPosition(0);
						mPageWidget.pageNext(false);
					} else {
						mPageWidget.setMPositionToEnd();
						mPageWidget.pagePre(false);
					}
					
				} else {
					if (action=="fetchNext") {
						mPageWidget.setMPosition(0);
						if (topJump) {
							mPageWidget.pageNext(true);
						} else {
							mPageWidget.pageNext(false);
						}
					} else if (action=="firstLoading") {
						// A saved position is restored only if this chapter is the one last read;
						// otherwise reading starts at 0.
						if (chapter.getChapterId() > 0
								&& chapter.getChapterId() == book.getLastReadChapterId()) {
							mPageWidget.setMPosition(book.getLastReadChapterContentPosition());
						} else {
							mPageWidget.setMPosition(0);
						}
						mPageWidget.pageNext(false);
					}
				}
				mPageWidget.loadingFlag = false;
				mPageWidget.errorFlag = false;
				// postInvalidate is used because this runs on worker threads as well as the UI
				// thread.
				mPageWidget.postInvalidate();
		} else if(request_if_not_exists){
			requestChapterContent(action,topJump,false);
		}
	}

	private void requestChapterContent(final String action, final boolean topJump,final boolean preLoad) {
		// Runs on the UI thread; preLoad means a background prefetch, which never changes the
		// widget's loading or error state.
		runOnUiThread(new Runnable() {
			
			public void run() {
				if (!NetworkUtils.isNetWorkAvailable(ReadBookActivity.this)) {
					if (!preLoad) {
						mPageWidget.loadingFlag = false;
						mPageWidget.errorFlag = true;
						mPageWidget.postInvalidate();
					}
				}else{
					String url = null;
					// Next and previous requests are made relative to the current chapter id. A
					// plain load asks for the chapter's own text, or for the chapter after id 0,
					// the book's first, when no chapter id is known.
					if (action=="fetchNext") {
						if (chapter!=null&&chapter.getChapterId()>0) {
							url = "http://cdn.example/mobile/data/contentNext/" + book.getBookId() + "/" + chapter.getChapterId() + ".html";				
						}
					}else if(action=="fetchPre"){
						if (chapter!=null&&chapter.getChapterId()>0) {
							url = "http://cdn.example/mobile/data/contentPre/" + book.getBookId() + "/" + chapter.getChapterId() + ".html";				
						}						
					}else{
						if (chapter!=null&&chapter.getChapterId()>0) {
							url = "http://cdn.example/mobile/data/content/" + book.getBookId() + "/" + chapter.getChapterId() + ".html";				
						}else{
							url = "http://cdn.example/mobile/data/contentNext/" + book.getBookId() + "/0.html";				
						}
					}
					final HttpTask requestTask = new HttpTask(ReadBookActivity.this,url);
					// The running task is also kept in the shared httpTask field.
					httpTask = requestTask;
					requestTask.execute(new Runnable() {
						public void run() {
							// Next and previous responses, and loads with no known chapter, carry
							// a whole chapter record. Other loads return just the text, which is
							// saved to the current chapter's file.
							if (action=="fetchNext"||action=="fetchPre"||chapter==null||chapter.getChapterId()<=0) {
									ChapterEntry new_chapter=new ChapterEntry();
									new_chapter.setBookId(book.getBookId());
									// The record needs at least five parts: id, order number,
									// total chapter count, title and text. Fewer parts, or a first
									// three that are not integers, count as a failure.
									String[] data=requestTask.result.split("=====chapter_split_flag=====");
									int new_chapter_id;
									int new_order_number;
									try {
										if (data.length<5) throw new NumberFormatException();
										new_chapter_id=Integer.parseInt(data[0]);
										new_order_number=Integer.parseInt(data[1]);
										Integer.parseInt(data[2]);
									} catch (NumberFormatException e) {
										if (!preLoad) {
											mPageWidget.loadingFlag = false;
											mPageWidget.errorFlag = true;
											mPageWidget.postInvalidate();
										}
										return;
									}
									if (data[0]!=null) {
										new_chapter.setChapterId(new_chapter_id);
									}
									if (data[1]!=null) {
										new_chapter.setOrderNumber(new_order_number);
									}
									if (data[2]!=null) {
										book.setExtData("chapter_count", data[2]);
									}
									if (data[3]!=null) {
										new_chapter.setTitle(data[3]);
									}
									if (data[4]!=null) {
										OtherUtils.saveChapterContent(new_chapter, data[4]);
									}
									// The new chapter is cached by order number so the follow-up
									// getChapterContent call finds it as the neighbour.
									if(chapters==null) chapters=new SparseArray<ChapterEntry>();
									chapters.put(new_chapter.getOrderNumber(), new_chapter);
									// It becomes the current chapter only when none was known; for
									// next and previous, getChapterContent makes the switch.
									if (chapter==null||chapter.getChapterId()<=0) {
										chapter=new_chapter;
									}
								} else {
									OtherUtils.saveChapterContent(chapter, requestTask.result);
								}
							// Requests are off in this reload, so a file that is still missing
							// leaves the screen in its loading state and does not start another
							// request.
							if(!preLoad) getChapterContent(false,action,topJump);
						}
					}, new Runnable() {
						public void run() {
							if (!preLoad) {
								mPageWidget.loadingFlag = false;
								mPageWidget.errorFlag = true;
								mPageWidget.postInvalidate();
								// The retry task repeats the same action with requests allowed;
								// onSingleTapUp starts it when the retry button is tapped.
								loadingClickRunnable=new Thread(new Runnable() {
									public void run() {
										mPageWidget.loadingFlag = true;
										mPageWidget.errorFlag = false;
										mPageWidget.postInvalidate();
										getChapterContent(true,action,false);
									}
								});
							}
						}
					});
				}
			}
		});
	}
	
	public boolean hasPopWindowShowing() {
		// True if any of the three bars or the download popup is showing; gestures use this to
		// close menus instead of turning pages.
		return (option_bar.isShowing() || (mDownloadPop != null
				&& mDownloadPop.isShowing()) || bottom_bar.isShowing() || top_bar
					.isShowing());
	}

	// 下载确认提示框
	public void showDownloadConfirm(Context context, String topPromt,
			String showcontent, String comfirmtxt, String canceltxt) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// Below API 14 a different dialog layout is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			window.setContentView(R.layout.alert_dialog_lsdk);
		}else{
			window.setContentView(R.layout.alert_dialog_hsdk);			
		}
		TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
		TextView content = (TextView) window.findViewById(R.id.content);
		// The size label is kept in a field so it can be reached outside this dialog.
		downfilesize = (TextView) window.findViewById(R.id.filesize);
		toppromt.setText(topPromt);
		content.setText(showcontent);
		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		// Confirm starts the download; only cancel closes the dialog.
		comfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				bookDownloader.startDownload(book);
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
		cancel.setText(canceltxt);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}

	// 是否加入书单
	public void showAddBookConfirm() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = getWindow().getDecorView();
		View view = layoutInflater.inflate(
				R.layout.join_bookshelf_alert_dialog, null);
		TextView content = (TextView) view.findViewById(R.id.content);
		LinearLayout comfirm = (LinearLayout) view
				.findViewById(R.id.delete_linear);
		LinearLayout cancel = (LinearLayout) view
				.findViewById(R.id.cancel_linear);
		exitPop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (!exitPop.isShowing()) {
			exitPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			content.setText(getString(R.string.love_this_book_join_bookshelf));
			// Confirm shelves the book by saving it with a fresh last-read time on a background
			// thread, then leaves.
			comfirm.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					exitPop.dismiss();
					new Thread(new Runnable() {
						public void run() {
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss",Locale.getDefault());
							String last_read_time = df.format(new Date());
							book.setLastReadTime(last_read_time);
							book.save(bookDao);
						}
					}).start();
					PreferenceManager.getDefaultSharedPreferences(
							ReadBookActivity.this).edit()
							.putInt("no_network_promt", 0).commit();
					finish();
				}
			});
			// Cancel removes the book's chapter rows and its saved chapter directory on a
			// background thread, then leaves; both buttons reset no_network_promt first.
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					exitPop.dismiss();
					new Thread(new Runnable() {
						public void run() {
							bookDao.deleteAllChapter(book.getBookId());
							OtherUtils.deleteDirectory(OtherUtils
									.getBookSavePath(book.getBookId()));
						}
					}).start();

					PreferenceManager.getDefaultSharedPreferences(
							ReadBookActivity.this).edit()
							.putInt("no_network_promt", 0).commit();
					finish();
				}
			});
		}
	}

	// 提示框，确认或取消后关闭当前界面
	public void alert(Context context, String topPromt, String showcontent,
			String comfirmtxt) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.alert_dialog_read);
		TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
		TextView content = (TextView) window.findViewById(R.id.content);
		toppromt.setText(topPromt);
		content.setText(showcontent);
		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		// Cancelling the dialog also finishes the screen, the same as pressing confirm.
		dlg.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
				dlg.cancel();
				dlg.dismiss();
			}
		});
		comfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}

	public boolean isFirstChapter() {
		return chapter!=null&&chapter.getOrderNumber()==1;
	}

	public boolean isLastChapter() {
		if (chapter!=null) {
			// The total comes from the book's database count first, then the server-sent
			// chapter_count, then the chapter table count; with none known this returns false, so
			// loading the next chapter is still tried.
			if (book.isInDb()&&book.getChapterCount(bookDao)>0) return (chapter.getOrderNumber()==book.getChapterCount(bookDao));
			if (book.getExtData("chapter_count")!=null&&Integer.parseInt(book.getExtData("chapter_count"))>0) return (chapter.getOrderNumber()==Integer.parseInt(book.getExtData("chapter_count")));
			if (bookDao.fetchChapterCount(book.getBookId())>0) return (chapter.getOrderNumber()==bookDao.fetchChapterCount(book.getBookId()));
		}
		return false;
	}

	public void nextChapter(boolean preload) {// 下一章：预加载时章节文件不存在则联网下载，否则加载下一章内容
		// A preload fetches the next chapter in the background only when it is unknown or its file
		// is missing; nothing on screen changes.
		if (preload) {
			ChapterEntry next_chapter=null;
			if (book!=null&&chapter!=null&&book.isInDb()) {
				next_chapter=bookDao.fetchChapterByOrderNumber(book.getBookId(),chapter.getOrderNumber()+1);
			}
			if (next_chapter==null&&chapters!=null) {
				next_chapter=chapters.get(chapter.getOrderNumber()+1);
			}
			if(next_chapter==null||!OtherUtils.chapterFileExists(next_chapter)){
				requestChapterContent("fetchNext",false,true);
			}
		} else {
			mPageWidget.loadingFlag = true;
			mPageWidget.errorFlag = false;
			if (!isLastChapter()) {
				// Stored in loadingClickRunnable so a retry tap can run the same fetch again.
				loadingClickRunnable=new Thread(new Runnable() {
					public void run() {
						getChapterContent(true,"fetchNext",false);
					}
				});
				((Thread) loadingClickRunnable).start();
			}
		}
	}

	public void preChapter(boolean preload) {
		// Mirror of nextChapter for the previous chapter, with the first-chapter check in place of
		// the last-chapter one.
		if (preload) {
			ChapterEntry pre_chapter=null;
			if (book!=null&&chapter!=null&&book.isInDb()) {
				pre_chapter=bookDao.fetchChapterByOrderNumber(book.getBookId(),chapter.getOrderNumber()-1);
			}
			if (pre_chapter==null&&chapters!=null) {
				pre_chapter=chapters.get(chapter.getOrderNumber()-1);
			}
			if(pre_chapter==null||!OtherUtils.chapterFileExists(pre_chapter)){
				requestChapterContent("fetchPre",false,true);
			}
		} else {
			mPageWidget.loadingFlag = true;
			mPageWidget.errorFlag = false;
			if (!isFirstChapter()) {
				loadingClickRunnable=new Thread(new Runnable() {
					public void run() {
						getChapterContent(true,"fetchPre",false);
					}
				});
				((Thread) loadingClickRunnable).start();
			}
		}
	}
	
	// 记录阅读位置
	public void setContentPostion(int position) {
		if (book!=null) {
			// The chapter id is updated only when it differs from the stored last-read chapter.
			if (chapter != null  && book.getLastReadChapterId()!=chapter.getChapterId()) {
				book.setLastReadChapterId(chapter.getChapterId());
			}
			book.setLastReadChapterContentPosition(position);
			if (book.isInDb()) {//已加书架的，直接保存到数据库
				book.save(bookDao);
			}else{//没加书架的，先保存在本地配置中
				// Books not on the shelf keep the chapter id and position under keys ending in the
				// book id; firstLoading reads the same keys.
				PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putInt("read_book_last_read_book_last_chapter_id"+book.getBookId(),
						chapter.getChapterId())
				.commit();
				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit()
						.putInt("read_book_last_read_book_content_position"+book.getBookId(),
								position)
						.commit();
			}			
		}
	}

	// 电池监听
	class BatteryReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Passes the raw level and scale to the widget, with scale defaulting to 100; for
				// example level 45 of scale 100.
				mPageWidget.setPower(
						intent.getIntExtra("level", 0),intent.getIntExtra("scale", 100)
				);
			}
		}
	}


	
}
