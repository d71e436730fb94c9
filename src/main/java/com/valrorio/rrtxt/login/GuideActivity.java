/*
 * Shows four swipeable introduction pages and records that the user has seen them. buildView
 * inflates the pages into lists, installs the pager adapter that serves them, and saves
 * jump_activity_mark and update_activity_mark, which GuideSplashActivity reads to choose its
 * route. The button on the last page either just closes the screen or seeds reading-tip
 * preferences and opens BookIndexActivity.
 */
package com.valrorio.rrtxt.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.stack.ActivityStack;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GuideActivity extends Activity{

	private LinearLayout start_tiyan_linear;
	private View guide_layout1,guide_layout2,guide_layout3,guide_layout4;
	/**
	 * Holds the four pages in swipe order. It must be filled before setAdapter, because getCount
	 * reads it.
	 */
	ArrayList<View> lists;
	private ViewPager mPager;
	private BookDAO bookDao;
	private Context mContext;
	private int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				   WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.layout.guide_main);
		mContext = this;		
		bookDao = new BookDAO(mContext);
		buildView();		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}	
	/**
	 * Serves the prebuilt pages directly: instantiateItem adds the page view and returns that same
	 * view as the key, which is why isViewFromObject can compare by identity.
	 */
	PagerAdapter mpageAdapter = new PagerAdapter() {				
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public int getCount() {
			return lists.size();
		}		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(lists.get(position));
			return lists.get(position);
		}
		
		// Removes the page found by position rather than the passed object; both are the same view
		// here.
		@Override
		 public void	destroyItem(ViewGroup container, int position, Object object){
			((ViewPager) container).removeView(lists.get(position));
		}
	};	
		
	private void buildView() {
		mPager = (ViewPager) findViewById(R.id.pager);
		LayoutInflater lf = LayoutInflater.from(mContext);
		guide_layout1 = lf.inflate(R.layout.guide_one, null);
		guide_layout2 = lf.inflate(R.layout.guide_two, null);
		guide_layout3 = lf.inflate(R.layout.guide_three, null);
		guide_layout4 = lf.inflate(R.layout.guide_four, null);
		start_tiyan_linear = (LinearLayout) guide_layout4.findViewById(R.id.start_tiyan_linear);
		// Any value other than 1, including a missing extra that reads as 0, takes the full setup
		// path in the click handler.
		flag = getIntent().getIntExtra("flag", 0);
		lists = new ArrayList<View>();		
		lists.add(guide_layout1);
		lists.add(guide_layout2);
		lists.add(guide_layout3);
		lists.add(guide_layout4);
		mPager.setAdapter(mpageAdapter);
		start_tiyan_linear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Flag 1 only closes the guide and changes no preferences.
				if(flag==1){
					GuideActivity.this.finish();
				}else{
		            GuideActivity.this.finish();//关闭当前activity  否则返回的时候会回到引导页
		            int count = bookDao.fetchBookCount();
		            // promt_bookshelf_tips becomes "0" when fetchBookCount finds books and "1"
		            // when it finds none.
		            if(count > 0){
		            	SharedprefUtil.save(mContext, "promt_bookshelf_tips", "0");
					}else{
						SharedprefUtil.save(mContext, "promt_bookshelf_tips", "1");
					}
		            SharedprefUtil.save(mContext, "promt_bookread_tips", "0");
		            SharedprefUtil.save(mContext, "promt_bookread_system_linght_tips", "0");
		            // The value is stored as the float 0.5f, not as a string like the keys above
		            // it.
		            SharedprefUtil.save(mContext, "screen_lingit_set_flag", 0.5f);
		            Intent intent = new Intent();
		    		intent.putExtra("coming","fromsplash");
		    		intent.setClass(mContext, BookIndexActivity.class);
		    		ActivityUtils.jump(mContext, intent);
				}
			}
		});
        
        // These are saved as soon as the pages are built, so leaving the guide by any route still
        // marks it as seen and stores the current version code.
        SharedprefUtil.save(mContext, "jump_activity_mark","yes");
		SharedprefUtil.save(mContext, "update_activity_mark", ActivityUtils.getVersionCode(mContext));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls popAllActivity on ActivityStack before the default key handling runs; other
		// keys go straight to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ActivityStack.getActivityStack().popAllActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
