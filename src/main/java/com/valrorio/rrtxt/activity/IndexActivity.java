/*
 * Main screen with four tabs (shelf, city, entertainment, settings) held in a CustomViewPager,
 * plus a top bar of tiles that mirrors the current page. Tile clicks and pager swipes both go
 * through updateTopMenu, which stores the tab in menu_flag and restyles the tiles. Each tab's work
 * lives in helper objects built with this activity and initialised in onCreate. onResume publishes
 * a static handler and refreshes the shelf on a worker thread, and onStop clears that handler. The
 * promt_bookshelf and promt_bookcity preferences drive one-time tip popups, and the back key
 * closes popups and shelf modes before a double-press exit.
 */
package com.valrorio.rrtxt.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.index.IndexBookShelf;
import com.valrorio.rrtxt.activity.index.IndexCity;
import com.valrorio.rrtxt.activity.index.IndexCityCategory;
import com.valrorio.rrtxt.activity.index.IndexCityRank;
import com.valrorio.rrtxt.activity.index.IndexCitySearch;
import com.valrorio.rrtxt.activity.index.IndexSetting;
import com.valrorio.rrtxt.activity.index.IndexYule;
import com.valrorio.rrtxt.activity.index.MyHandler;
import com.valrorio.rrtxt.customview.CustomProgressDialog;
import com.valrorio.rrtxt.customview.CustomViewPager;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class IndexActivity extends BaseActivity{

	/**
	 * Replaced with a new MyHandler on every onResume and set to null in onStop, so anything
	 * posting to it must check for null.
	 */
	public static Handler myHandler;

	/**
	 * Holds the latest tip popup so showWelcome and the back key can test whether it is showing.
	 */
	private PopupWindow mBookPop = null; 

	/**
	 * Public flag for code outside this file.
	 */
	public boolean networkFlag = true;
	//当前选中的顶部菜单：0书架 1书城 2娱乐 3设置
	public int menu_flag = 0;

	public CustomProgressDialog progressDialog = null;

	private LinearLayout book_shelf_linear;
	private LinearLayout book_city_linear;
	private LinearLayout book_setting_linear;
	private LinearLayout book_yule_linear;

	private ImageView book_shelf_img;
	private ImageView book_city_img;
	private ImageView book_setting_img;
	private ImageView book_yule_img;

	private TextView book_shelf_textview;
	private TextView book_city_textview;
	private TextView setting_textview;
	private TextView yule_textview;

	public CustomViewPager topMenuViewPager;
	private ArrayList<View> mViews;

	//定义变量
	public View bookshelf_view;
	public View bookcity_view;
	public View booksetting_view;
	public View bookyule_view;

	public IndexBookShelf index_book_shelf;
	public IndexSetting index_setting;

	public IndexCity index_city;
	public IndexCityRank index_city_rank; //榜单
	public IndexCityCategory index_city_category;
	public IndexCitySearch index_city_search;

	public IndexYule index_yule;	 //春娘模式
	
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_index);

		book_shelf_linear = (LinearLayout)findViewById(R.id.book_shelf_linear);
		book_city_linear = (LinearLayout)findViewById(R.id.book_city_linear);
		book_setting_linear = (LinearLayout)findViewById(R.id.book_setting_linear);
		book_yule_linear = (LinearLayout)findViewById(R.id.book_yule_linear);
		
		book_shelf_img = (ImageView)findViewById(R.id.book_shelf_img);
		book_city_img = (ImageView)findViewById(R.id.book_city_img);
		book_setting_img = (ImageView)findViewById(R.id.book_setting_img);
		book_yule_img = (ImageView)findViewById(R.id.book_yule_img);
		
		book_shelf_textview = (TextView)findViewById(R.id.book_shelf);
		book_city_textview = (TextView)findViewById(R.id.book_city);
		setting_textview = (TextView)findViewById(R.id.setting);
		yule_textview = (TextView)findViewById(R.id.yule);
		
		// Click handling for the four tiles goes through this activity's onClick below.
		topMenuViewPager = (CustomViewPager)findViewById(R.id.pager);		 
		book_shelf_linear.setOnClickListener(this);
		book_city_linear.setOnClickListener(this);
		book_setting_linear.setOnClickListener(this);
		book_yule_linear.setOnClickListener(this);
		
		topMenuViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());

		mViews = new ArrayList<View>();
		//激活不同的唯一布局
		bookshelf_view = (View)mInflater.inflate(R.layout.layout_book_shelf, null);
		bookcity_view = (View)mInflater.inflate(R.layout.layout_book_city, null);
		bookyule_view = (View)mInflater.inflate(R.layout.layout_book_yule, null);
		booksetting_view = (View)mInflater.inflate(R.layout.layout_book_setting, null);
	 
		// This order fixes page positions 0 shelf, 1 city, 2 entertainment, 3 settings, which
		// updateTopMenu and onPageSelected use as tab indices.
		mViews.add(bookshelf_view);
		mViews.add(bookcity_view);
		mViews.add(bookyule_view);
		mViews.add(booksetting_view);

		// Set after mViews is filled, since getCount reads mViews.size().
		topMenuViewPager.setAdapter(new MyPagerAdapter());

		// All helpers are built before any init runs, so every helper field is non-null while the
		// inits execute.
		index_book_shelf = new IndexBookShelf(this);
		index_setting = new IndexSetting(this);

		index_city = new IndexCity(this);
		index_city_rank = new IndexCityRank(this);
		index_city_category = new IndexCityCategory(this);
		index_city_search = new IndexCitySearch(this);

		index_yule = new IndexYule(this);
		
		// The default of 0 makes the first launch always check for updates.
		long last_update_time = PreferenceManager.getDefaultSharedPreferences(this).getLong("check_update_time", 0L);
		long cur_time = System.currentTimeMillis();
		// 24*3600*1000L is 86,400,000 ms, so the update check runs at most once a day; the L keeps
		// the product in long arithmetic.
		if (cur_time - last_update_time >= 24*3600*1000L) {
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setDeltaUpdate(false);
			// The time is stored only when a check was started, so the next check waits a full day
			// from this one.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("check_update_time", cur_time).commit();
		}
		
		index_book_shelf.init();
		index_city.init();
		index_city_rank.init();
		index_city_category.init();
		index_city_search.init();
		index_setting.init();
		index_yule.init();
		
		// Runs after every init because it calls into the shelf, city and entertainment helpers
		// through updateTopMenu.
		showCurrentItem();
		index_setting.checkSettingWifi();
	}	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();			
		// A fresh handler is bound on each resume, pairing with the null in onStop.
		myHandler = new MyHandler(this);		
		// Child view 3 falls in the default, search branch of onClick, so its keywords are
		// refreshed when the user returns to that view.
		if (index_city.getChildView() == 3){
			index_city_search.refreshKeyword();
		}
		//清空书城界面用户输入搜索关键字
		index_city.getSearchInput().setText("");
		
		new Thread(new Runnable() {
			public void run() {
				// Shelf refresh and the chapter request run off the main thread; menu_flag is read
				// from this worker thread.
				index_book_shelf.refreshBookShelf(true);
				//顺便去服务器请求
				if (menu_flag == 0 
						&& NetworkUtils.isNetWorkAvailable(IndexActivity.this)) {
					// Chapter counts are requested only on the shelf tab with a network
					// connection, and only when buildBookChapterIds returns non-null.
					String ids = index_book_shelf.buildBookChapterIds();
					if (ids != null) {
						index_book_shelf.requestUpdateChapterCount(ids, true);						
					}
				}
			}
		}).start();
	}
	
	@Override
	protected void onStop() {
		//清空handler，否则泄露
		myHandler = null;	
		// Stops shelf animations and the update flag while the activity is hidden;
		// onConfigurationChanged restarts the shelf animation.
		index_book_shelf.isUpdateFlag = false;
		index_book_shelf.clearOperatingAnim();
		index_book_shelf.downloadImgAnimation(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {		
		//清除动画
		index_book_shelf.clearOperatingAnim();
		index_book_shelf.downloadImgAnimation(false);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so any activity that returns without setting a result, including
		// by the back key, triggers a shelf refresh.
		if(resultCode == 0) {
			//刷新书架
			index_book_shelf.refreshBookShelf(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//////////////////////////////////////////////////书城页的全局引导页////////////////////////////////////////////////////
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("promt_bookcity", null) == null) {
			if (hasFocus && menu_flag == 1) {
				showWelcome(1);
			}
		}
		//////////////////////////////////////////////////书架页的全局引导////////////////////////////////////////////////////
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("promt_bookshelf", null) == null) {
			if (hasFocus && menu_flag == 0) {			
				showWelcome(0);
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Returns false so the activity never consumes touches that reach it.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//动画加在书架页
		index_book_shelf.startOperatingAnim();
	}
	
	
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long exitTime = 0;
	public PopupWindow exitPop;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in priority order: exit popup, shelf delete mode, shelf download mode,
		// tip popup, then the two-press exit. Only the first matching case runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitPop != null && exitPop.isShowing())	{
				exitPop.dismiss();
			} else if (index_book_shelf.isDeleteFlag) {
				index_book_shelf.isDeleteFlag = false;
				index_book_shelf.refreshBookShelf(false);
			} else if (index_book_shelf.isDownloadFlag) {
				index_book_shelf.isDownloadFlag = false;
				index_book_shelf.refreshBookShelf(false);
			} else if (mBookPop != null && mBookPop.isShowing()) {
				// On any tab other than 0, closing the tip marks the city tip as seen.
				if (menu_flag == 0) {
					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("promt_bookshelf", "yes").commit();
				} else {
					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("promt_bookcity", "yes").commit();
				}
				mBookPop.dismiss();
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text, 
						getString(R.string.please_again_click), 
						false);
				exitTime = System.currentTimeMillis();
			} 
			else {
				// This preference is cleared just before the process is ended.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("cache_book_no_network_tips", null).commit();
				System.exit(0);
			} 
		}
		else {
			return super.onKeyDown(keyCode, event); 
		}
		// Every back press is consumed here; other keys return from the else branch.
		return true;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.book_shelf_linear://书架
			updateTopMenu(0);
			break;
		case R.id.book_city_linear://书城
			updateTopMenu(1);
			// Switching to the city tab also reloads whichever child view it shows: 1 rank, 2
			// category, anything else search.
			switch(index_city.getChildView()) {
			case 1: //排行
				index_city_rank.clickRankData();
				break;
			case 2: //分类
				index_city_category.clickCategoryData();
				break;
			default:
				index_city_search.clickSearchData();
				break;
			}
			
			break; 
		case R.id.book_yule_linear://娱乐			
			updateTopMenu(2);
			
			break;
		case R.id.book_setting_linear://设置
			updateTopMenu(3);
			break;
		}
	}
	
	/***********************************点击切换顶部菜单开始***********************************/
	private void updateTopMenu(int menu) {
		// When the pager item actually changes, setCurrentItem calls onPageSelected, which calls
		// back into this method with the same index; that repeat call finds the page already
		// current and goes no deeper.
		menu_flag = menu;
		topMenuViewPager.setCurrentItem(menu);
		
		// imm comes from the base class; the keyboard is hidden on every tab change so a city
		// search input does not keep it open.
		if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
		
		// Tab indices follow page order, so settings is 3 and entertainment is 2, not tile order.
		book_shelf_linear.setBackgroundColor(getResources().getColor(menu == 0?R.color.top_bscg_bg_color:R.color.top_bs_bg_color));
		book_city_linear.setBackgroundColor(getResources().getColor(menu == 1?R.color.top_bscg_bg_color:R.color.top_bs_bg_color));
		book_setting_linear.setBackgroundColor(getResources().getColor(menu == 3?R.color.top_bscg_bg_color:R.color.top_bs_bg_color));
		book_yule_linear.setBackgroundColor(getResources().getColor(menu == 2?R.color.top_bscg_bg_color:R.color.top_bs_bg_color));
		
		book_shelf_img.setImageResource(menu == 0?R.drawable.public_top_icon_rack_cur:R.drawable.public_top_icon_rack);
		book_city_img.setImageResource(menu == 1?R.drawable.public_top_icon_store_cur:R.drawable.public_top_icon_store);
		book_setting_img.setImageResource(menu == 3?R.drawable.public_top_icon_setting_cur:R.drawable.public_top_icon_setting);
		book_yule_img.setImageResource(menu == 2?R.drawable.public_top_icon_yule_cur:R.drawable.public_top_icon_yule);
		
		book_shelf_textview.setTextColor(getResources().getColor(menu == 0?R.color.white:R.color.rank_word_gray_color));
		book_city_textview.setTextColor(getResources().getColor(menu == 1?R.color.white:R.color.rank_word_gray_color));
		setting_textview.setTextColor(getResources().getColor(menu == 3?R.color.white:R.color.rank_word_gray_color));
		yule_textview.setTextColor(getResources().getColor(menu == 2?R.color.white:R.color.rank_word_gray_color));
		
		
		//////////////////////////////////春娘展示广告控制/////////////////
		if (index_yule.adView == null) {
			return;
		}
		if (menu != 2) {
			index_yule.adView.setVisibility(View.GONE);
		} else {
			// Entertainment data is requested the first time that tab is shown, while duanziList
			// is still null.
			if (index_yule.duanziList == null)
				index_yule.requestDuanziData(false, false);
			// The top ad is shown only when the bottom ad is not already on screen.
			if (!index_yule.bottomAdView.isShown()) {
				index_yule.adView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Like the guide's adapter, each page view is its own key and views are added and removed by
	 * position.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View v, int position, Object obj) {
			((ViewPager) v).removeView(mViews.get(position));
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}
	
	/**
	 * Shows a full-screen tip popup: index 0 uses the shelf artwork and any other index uses the
	 * city artwork. Tapping it marks that tip seen and dismisses it.
	 */
	private void showWelcome(final int index) {
		// Prevents a second popup stacking on one that is already visible.
		if (mBookPop != null && mBookPop.isShowing()) {
			return;
		}
		View popview = mInflater.inflate(R.layout.book_shelf_tips, null); 
		LinearLayout book_shelf_tip = (LinearLayout)popview.findViewById(R.id.book_shelf_tip);
		if (index == 0) {
			book_shelf_tip.setBackgroundResource(R.drawable.bookshelf_about);
		} else {
			book_shelf_tip.setBackgroundResource(R.drawable.stacks_about);				
		}
		book_shelf_tip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (index == 0) {
					PreferenceManager.getDefaultSharedPreferences(IndexActivity.this).edit().putString("promt_bookshelf", "yes").commit();
				} else {
					PreferenceManager.getDefaultSharedPreferences(IndexActivity.this).edit().putString("promt_bookcity", "yes").commit();
				}				
				mBookPop.dismiss();
			}			
		});

		// MATCH_PARENT in both directions makes the tip cover the whole window from the top of the
		// decor view.
		mBookPop = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (!mBookPop.isShowing()) {
			mBookPop.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
		}
	}
	/***********************************点击切换顶部菜单结束***********************************/

	private void showCurrentItem() {
		// With at least one stored book the shelf opens first; with none the city tab opens on the
		// rank list.
		int book_count = bookDao.fetchBookCount();
		if (book_count > 0) {
			updateTopMenu(0);		 
			index_book_shelf.refreshBookShelf(true);
		} else {
			updateTopMenu(1);
 
			index_city_rank.clickRankData();
		}
	}

	/********************************* 添加changeListener ***********************************/
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			switch (pos) { 
			case 0:
				// Every page clears the shelf animation before switching tabs.
				index_book_shelf.clearOperatingAnim();
				updateTopMenu(0); 
				// A swipe to the shelf shows its tip at once, while onWindowFocusChanged covers
				// the case where the shelf is already selected when focus returns.
				if (PreferenceManager.getDefaultSharedPreferences(IndexActivity.this).getString("promt_bookshelf", null) == null) {
					showWelcome(0);//点击书架之后，第一次的时候显示引导
				}
				break;
			case 1:
				index_book_shelf.clearOperatingAnim();
				updateTopMenu(1);
				// Same child-view dispatch as the city tile in onClick.
				switch(index_city.getChildView()) {
					case 1: //排行
						index_city_rank.clickRankData();
						break;
					case 2: //分类
						index_city_category.clickCategoryData();
						break;
					default:
						index_city_search.clickSearchData();
						break;
					}
									
				break; 

			case 2:
				index_book_shelf.clearOperatingAnim();
				updateTopMenu(2);
				
				break;
				
			case 3:
				//settings 面板
				index_book_shelf.clearOperatingAnim();
				// Settings needs no extra loading beyond the tab change.
				updateTopMenu(3);
				break;
			}
		}
	 
	}	
}
