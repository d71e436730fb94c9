/*
 * Shows a splash screen for one second and then sends the user either to the guide pages or
 * straight to the book index. buildView picks the route from saved preferences and posts a delayed
 * message to mHandler, which opens the chosen screen and finishes the splash. onDestroy drops any
 * pending message. onResume checks the book table's SQL on every resume and calls
 * RrTxtDatabase.alterTableColumn1 when the text lacks version, and checkRrTxtIsRead handles a
 * non-directory entry at the app's data path.
 */
package com.valrorio.rrtxt.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.db.RrTxtDatabase;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GuideSplashActivity extends Activity{

	private static final long SPLASH_DELAY_MILLIS = 1000;
	
	/**
	 * These are message codes for mHandler; neither of them is a delay.
	 */
	private static final int GO_HOME = 1000; 
	private static final int GO_GUIDE = 1001;
	private Context mContext;
	boolean isFirstIn = false;
	private BookDAO bookDao = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_wel);
		mContext = this;		
		bookDao = new BookDAO(mContext);
		MobclickAgent.updateOnlineConfig(mContext);		
		buildView();
		checkRrTxtIsRead();
    }
		
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
		if(bookDao != null){
			// Acts only when the book table exists and its returned SQL text is non-empty. The
			// check is a plain substring test, so the word version anywhere in that text counts as
			// present.
			int tableCount = bookDao.isExistTable("book");
			if(tableCount > 0){
				String bookTableSql = bookDao.isExistTableColumn("book");
				// Older databases lack the version column on the book table
				if(bookTableSql != null && !"".equals(bookTableSql) && !bookTableSql.contains("version")){
					RrTxtDatabase.getInstance(mContext);
					RrTxtDatabase.alterTableColumn1(bookDao.getmSqlTemplate().getDb(true));
					SharedprefUtil.save(mContext, "version_update_flag", 1);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending delayed message, so no screen change fires after this activity is
		// gone, for example when the user backs out within the one-second delay.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void checkRrTxtIsRead(){
		String pubdir = OtherUtils.getRrtxtPathDir();
		
		try {
			File file = new File(pubdir);
			boolean flag = file.isDirectory();
			// Runs when the path is not a directory, whether it is a plain file or nothing at all.
			// The entry is renamed to the path plus the current millis, and that new name is
			// passed to OtherUtils.deleteFile; when nothing is there, renameTo simply returns
			// false.
			if(!flag){
				String filedir= pubdir + System.currentTimeMillis();
				File newFile = new File(filedir);
				file.renameTo(newFile);
				OtherUtils.deleteFile(filedir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void goHome() {
		Intent intent = new Intent();
		intent.putExtra("coming","fromsplash");
		intent.setClass(mContext, BookIndexActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.default_anim_in,
				R.anim.default_anim_in);
		// Finishing after the start keeps back from the index from returning to the splash.
		finish();
	}
	
	private void goGuide() {
        ActivityUtils.jump(mContext, GuideActivity.class);
		finish();
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
	            {
				case GO_HOME:
					goHome();
	                    break;
				case GO_GUIDE:
					goGuide();
					break;
	            }
	            super.handleMessage(msg);
		}		
	};
	
	private void buildView() {
		String guideMark = SharedprefUtil.get(mContext, "jump_activity_mark", "no");		
		String versioncode = ActivityUtils.getVersionCode(mContext);
		
		// Set only while update_activity_mark_temp is unset and the version code is "6"; saving
		// "first" afterwards keeps it false on later launches.
		boolean flag = false;
		String marktemp = SharedprefUtil.get(mContext, "update_activity_mark_temp", null);
		if(marktemp == null){
			if(versioncode != null && versioncode.equals("6")){
				flag = true;
				SharedprefUtil.save(mContext, "update_activity_mark_temp", "first");
			}
		}
		// For example, a fresh install at version "6" has no jump_activity_mark, which reads as
		// "no", and no temp mark, so GO_GUIDE is posted. After GuideActivity saves "yes", the next
		// launch sees "yes" and "first" and posts GO_HOME.
		if(("no".equals(guideMark)) || (flag)){
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
			SharedprefUtil.save(mContext, "update_activity_mark_temp", "first");
		}
		else{
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		}
        
        SharedprefUtil.save(mContext, "", "pc.books.example:9090/");
        // Runs on every launch, whichever route was chosen: it stores null as the cached shelf
        // download state and resets no_network_promt to 0.
        SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
        SharedprefUtil.save(mContext, "no_network_promt", 0);
	}    
}
