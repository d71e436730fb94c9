/*
 * Shows a full-screen, four-page swipeable introduction. The user leaves it either by tapping the
 * start button that every page carries, or by dragging past the last page. The inflated pages sit
 * in lists, and mpageAdapter serves them by position. The scroll-state listener watches for a drag
 * that ends idle on the last page. Each exit path goes through goToIndex, which either just
 * finishes or first resets two tip preferences and opens IndexActivity.
 */
package com.valrorio.rrtxt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valrorio.rrtxt.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
	
	ArrayList<View> lists;
	
	/**
	 * Read from the "flag" extra, defaulting to 0; only the value 1 makes goToIndex finish without
	 * touching preferences or starting IndexActivity.
	 */
	private int flag;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen is requested before setContentView so the guide layout is laid out without
		// the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.guide_main);
		
		
		flag = this.getIntent().getIntExtra("flag", 0);
		
		LayoutInflater inflater = LayoutInflater.from(this);  
		View guide_layout1 = inflater.inflate(R.layout.guide_one, null);

		View guide_layout2 = inflater.inflate(R.layout.guide_two, null);
		
		View guide_layout3 = inflater.inflate(R.layout.guide_three, null);

		View guide_layout4 = inflater.inflate(R.layout.guide_four, null);

		// The order of the adds below fixes the page order, positions 0 to 3, that the adapter and
		// the last-page check rely on.
		lists = new ArrayList<View>();

		lists.add(guide_layout1);
		lists.add(guide_layout2);
		lists.add(guide_layout3);
		lists.add(guide_layout4);	

		final ViewPager mPager = (ViewPager)findViewById(R.id.pager);  
		// The adapter is attached only after lists is filled, because its getCount reads
		// lists.size() and lists is null until the line above.
		mPager.setAdapter(mpageAdapter);  

		//绑定开始体验的按钮
		LinearLayout start_tiyan_linear1 = (LinearLayout)guide_layout1.findViewById(R.id.start_tiyan_linear);	
		// Every page layout uses the same id for its start button, so each is looked up inside its
		// own page view rather than through the activity.
		LinearLayout start_tiyan_linear2 = (LinearLayout)guide_layout2.findViewById(R.id.start_tiyan_linear);
		LinearLayout start_tiyan_linear3 = (LinearLayout)guide_layout3.findViewById(R.id.start_tiyan_linear);
		LinearLayout start_tiyan_linear4 = (LinearLayout)guide_layout4.findViewById(R.id.start_tiyan_linear);
		
		start_tiyan_linear1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToIndex();
			}
		});
		
		start_tiyan_linear2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToIndex();
			}
		});
		
		start_tiyan_linear3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToIndex();
			}
		});
		
		start_tiyan_linear4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToIndex();
			}
		});
		
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
			// True only while the latest state change was to dragging (1); settling (2) clears it,
			// so idle (0) with the flag set means a drag ended with no settle to another page.
			private boolean lastPageFlag = false;
			public void onPageSelected(int index) {//页面选择响应函数
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}//滑动中 。。。。当页面在滑动的时候会调用此函数,在滑动被停止之前，此函数会一直被调用。其中，第一个参数表示在前面的页面Index，第二个参数表示页面偏移的百分比，第三个参数表示页面偏移的像素位置
			public void onPageScrollStateChanged(int arg0) {//滑动状态改变
				//arg0的取值范围是SCROLL_STATE_DRAGGING 与SCROLL_STATE_IDLE专门用来判断是否滑动结束的,后者下的SCROLL_STATE_IDLE来判断是否已经滑动结束且最终停留的那一页就是我们想要的那一页
				ViewPager mPager = (ViewPager)findViewById(R.id.pager);
				switch (arg0) {
				case 0:
					// With four pages getCount()-1 is 3, so only a drag released on the fourth
					// page leaves the guide.
					if (mPager.getCurrentItem() == mPager.getAdapter().getCount()-1 && lastPageFlag) {
						goToIndex();
                    }
					break;
				case 1:
                    lastPageFlag = true;
					break;
				case 2:
					lastPageFlag = false;
				}
			}
		});
	}
	/**
	 * Built with the activity object, before onCreate runs; its methods read lists only after
	 * setAdapter, by which time lists is filled.
	 */
	PagerAdapter mpageAdapter = new PagerAdapter(){  
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {  
			// Pages are keyed by their own view, since instantiateItem returns the page view
			// itself.
			return arg0==arg1;  
		}   
		@Override  
		public int getCount() {  
			return lists.size();  
		}   
		@Override  
		public Object instantiateItem(View container, int position) {  
			((ViewPager)container).addView(lists.get(position));  
			return lists.get(position);  
		}   
		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {  
			((ViewPager)container).removeView(lists.get(position));  
		}  
	};  


	private void goToIndex() {
		if (flag != 1) {
			// Nulling promt_bookshelf makes IndexActivity treat the shelf tip as unseen, so its
			// popup shows again on the shelf tab.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("promt_bookshelf", null).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("promt_bookread", null).commit();
			
			Intent intent = new Intent();
			// Same "coming" extra that GuideSplashActivity sends when it opens IndexActivity
			// directly.
			intent.putExtra("coming", "fromsplash");
			intent.setClass(this, IndexActivity.class);
			startActivity(intent);
		}		
		// Runs in both branches so the guide never stays on the back stack.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session calls are paired with the ones in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
