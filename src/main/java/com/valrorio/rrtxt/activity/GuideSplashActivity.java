/*
 * Splash screen that decides, from a per-version first-run preference, whether to open the guide
 * or the main index after a 500 ms delay. onCreate makes the decision, writes the preference and
 * posts a delayed message; mHandler carries out the jump and finishes the splash. onDestroy
 * removes any pending message so a splash closed early does not start another screen. onCreate
 * also renames and deletes whatever sits at the app's root path when that path is not a directory.
 */
package com.valrorio.rrtxt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.VersionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GuideSplashActivity extends BaseActivity {
	//处理界面跳转
	private static final int GUIDE_HANDLER_MSG_TO_WELCOME = 0;
	private static final int GUIDE_HANDLER_MSG_TO_INDEX = 1;
	private static final long SPLASH_DELAY_MILLIS = 500;
	
	/**
	 * 是否是第一次进入 
	 */
	boolean isFirstIn = false;

	
	/**
	 * Created on the main thread, so it runs on the main looper; both branches finish the splash
	 * after starting the next screen.
	 */
	private Handler mHandler = new Handler()  {  
		@Override  
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
			case GUIDE_HANDLER_MSG_TO_WELCOME:  
				// 跳转到引导页面  
				startActivity(new Intent(GuideSplashActivity.this, GuideActivity.class));  
				finish();  
				break;  
	
			case GUIDE_HANDLER_MSG_TO_INDEX:  
				// 跳转到这应用程序的主界面
				Intent intent = new Intent();
				intent.putExtra("coming", "fromsplash");
				intent.setClass(GuideSplashActivity.this, IndexActivity.class);
		        startActivity(intent);
		        // The same animation is passed for the entering and the exiting screen.
		        overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_in);             
		        finish();
		        break;  
			}  
			super.handleMessage(msg);  
		}  

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.index_wel);
    	MobclickAgent.updateOnlineConfig(this);
    	String versioncode = VersionUtils.getVersionCode(this);
		// The key carries the version code, so each new version starts with no stored value and
		// shows the guide once; for a version code of 12 the key is "first_run12".
		String first_run = PreferenceManager.getDefaultSharedPreferences(this).getString("first_run"+versioncode, "no");	
		if (first_run != null && first_run != "no") {
			mHandler.sendEmptyMessageDelayed(GUIDE_HANDLER_MSG_TO_INDEX, SPLASH_DELAY_MILLIS);
		} else {
			//用户没有使用过,去gudie流程
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("first_run"+versioncode, "true").commit();
			mHandler.sendEmptyMessageDelayed(GUIDE_HANDLER_MSG_TO_WELCOME, SPLASH_DELAY_MILLIS);
		}
		
		String rrtxt_root_dir = OtherUtils.getRrtxtPathDir();
		//根目录路径不是目录时，改名后删除
    	try {
    		File file = new File(rrtxt_root_dir);
    		// isDirectory is also false when nothing exists at the path.
    		if(file.isDirectory() == false) {
    			// The millisecond suffix gives the moved entry a name that differs from the root
    			// path before it is deleted.
    			String file_bak = rrtxt_root_dir + System.currentTimeMillis();
    			File newFile = new File(file_bak);
    			file.renameTo(newFile);
    			//删除这个文件
    			OtherUtils.deleteFile(file_bak);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed jump message if the splash is destroyed within the 500 ms delay.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
