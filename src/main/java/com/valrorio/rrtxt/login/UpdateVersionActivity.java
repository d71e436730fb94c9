/*
 * Shows the installed version and lets the user ask the server for a newer one. A click on the
 * check row leads through submit to getCheckVersion, whose HTTP task either reports that no update
 * exists or opens an upgrade prompt. Confirming the prompt opens a progress dialog and starts a
 * DownloadTask on its own thread. Progress arrives as what=5 messages on the handler, which
 * updates the bar and, at completion, launches the installer for a verified APK. The progress
 * dialog fills progressBar, resultView, fileName and updateApkDialog, which the handler later
 * reads; exit() stops the running download.
 */
package com.valrorio.rrtxt.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.Constants;
import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.entrybeans.UpgradeBean;
import com.valrorio.rrtxt.filedownload.DownloadTask;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UpdateVersionActivity extends Activity implements View.OnClickListener{
	private LinearLayout back;
	private LinearLayout check_new_version;
	private Context mContext;
	private ProgressBar progressBar;
	private TextView title;
	private TextView back_text;
	private TextView version_name;
	private ResultBean resultBean;
	private UpgradeBean upgradeBean;
	private BaseGetHttpTask mTask;
	private Toast toast;
	private DownloadTask task;
	/**
	 * Set from the download URL's last path segment, including its leading slash, so it can be
	 * appended directly to the public directory path.
	 */
	private String fileName; //下载的文件名称
	private TextView resultView; //下载进度显示
	private AlertDialog updateApkDialog;
	
	//handler
	public static Handler handler;
	/**
	 * This instance's own handler, kept so onDestroy can tell whether the static field still
	 * points at it.
	 */
	private Handler ownHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_version);
		mContext = this;
		toast = new Toast(mContext);
		initHeader();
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

	@Override
	protected void onDestroy() {
		// Stops any running download and drops queued progress messages, so no dialog or install
		// is triggered after the activity is gone.
		exit();
		ownHandler.removeCallbacksAndMessages(null);
		// Cleared only if it is still ours, so a newer instance's handler is not nulled by an
		// older instance being destroyed.
		if (handler == ownHandler) {
			handler = null;
		}
		super.onDestroy();
	}

	private void initHeader() {
		back = (LinearLayout) findViewById(R.id.leftButton);
		check_new_version = (LinearLayout) findViewById(R.id.check_new_version);
		title = (TextView) findViewById(R.id.title);
		back_text = (TextView) findViewById(R.id.back_text);
		back_text.setText(getResources().getString(R.string.back));
		title.setText(getResources().getString(R.string.version_refresh));
		version_name=(TextView) findViewById(R.id.version_name);
		version_name.setText(ActivityUtils.getVersionName(mContext));
	}

	private void buildView() {
		back.setOnClickListener(this);
		check_new_version.setOnClickListener(this);
		// Message 5 carries "filesize" and "size"; for example, size 512 of filesize 2048 gives
		// 512/2048 = 0.25 and shows "25%".
		handler = ownHandler = new Handler(){    
            @Override    
            public void handleMessage(Message msg)
            {    
                switch (msg.what){
                case 5:
					// progressBar is null until the download dialog has been shown, so messages
					// arriving before then are ignored.
					if (progressBar!=null) {
						int filesize=msg.getData().getInt("filesize");
						progressBar.setMax(filesize);
						int size=msg.getData().getInt("size");
						progressBar.setProgress(size);
						float num = (float)progressBar.getProgress()/progressBar.getMax();
						int result = (int)(num*100);
						resultView.setText(result+ "%");
						// Completion is detected when progress equals max, meaning the reported
						// size reached the reported file size.
						if (progressBar.getProgress()==progressBar.getMax()) {
							// 下载完成
							File mFile = new File(OtherUtils.getPublicPathFileDir()+fileName);
							// The installer is started only for a non-empty .apk name whose
							// archive has this app's package name and the same signature set; the
							// dialog is dismissed either way.
							if (fileName!=null && !"".equals(fileName) && fileName.endsWith(".apk") && isSignedLikeThisApp(mFile)) {
								Intent install = new Intent();
								// Needed to start an activity from a handler callback and open the
								// installer in its own task.
								install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								install.setAction(android.content.Intent.ACTION_VIEW);
								install.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
								startActivity(install);
							}
							updateApkDialog.dismiss();
						}
					}
					break;
				default:
					break;
                }
                super.handleMessage(msg);
            }
		};
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.leftButton:
				finish();
				break;
			case R.id.check_new_version:
				if(!ActivityUtils.isNetWorkAvailable(mContext)){
					DialogUtils.showCustomToastNoImg(mContext, toast, this,
							R.id.toast_show_text, getString(R.string.please_check_network_connect));
					break;
				}else{
					submit();
				}
				break;
		}
	}
	private void submit() {
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			toast=DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text, getString(R.string.please_check_network_connect));
		}else{
			getCheckVersion();
		}
	}
	
	/**
	 * 向服务器查询最新版本
	 */
	private void getCheckVersion() {
		// Uses a host from shared preferences when one is stored, otherwise a fixed default
		// endpoint; the installed version code and channel go as request parameters.
		String urlTemp=SharedprefUtil.get(mContext,"", "");
		String url;
		if(urlTemp!=""){
			url = "https://" + urlTemp
					+ "/mobile/data/GetLatestversion";	
		}else{
			url = "https://update.example:9090//mobile/data/GetLatestversion";	
		}
		String code=ActivityUtils.getVersionCode(mContext);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("version", code);
		params.put("channel", Constants._CHANNEL_NUMBER);
		Class<?> cObj=null;
		try {
			// The response is parsed into this class, and the first callback checks for it with
			// instanceof.
			cObj=Class.forName("com.valrorio.rrtxt.entrybeans.UpgradeBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 
		IccpParam iccpParam = new IccpParam(params, cObj, null, null,
				null, null,null, false);
		mTask = new BaseGetHttpTask(mContext, url, iccpParam) {
				@Override
				public void onStateFinish(String flag, String result) {
				}

				@Override
				public void onStateError(String result) {
				}

				@Override
				public void onPreStart() {
				}

				@Override
				protected String getWaitMessage() {
					return getString(R.string.checklodding);
				}

				@Override
				protected boolean isShowProgressDialog() {
					return true;
				}								
			};
		// The first runnable handles a received result, and the second shows a connection-timeout
		// message.
		mTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Object obj = mTask.mResult;
					if (obj instanceof UpgradeBean) {
						upgradeBean = (UpgradeBean) obj;
						resultBean = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only "noupdate" (show a toast) and "ok" with a non-empty download URL (show the
				// prompt) lead to any action; other results do nothing.
				if (upgradeBean != null) {
					if (upgradeBean.getResult()!=null && !"".equals(upgradeBean.getResult()) && upgradeBean.getResult().equals("noupdate")) {
						toast=DialogUtils.showCustomToastNoImg(mContext, toast, UpdateVersionActivity.this, R.id.toast_show_text, getString(R.string.have_no_upgreadversion));
					}else if (upgradeBean.getResult()!=null && !"".equals(upgradeBean.getResult()) && upgradeBean.getResult().equals("ok")) {
						if (upgradeBean.getUrl()!=null && !"".equals(upgradeBean.getUrl())) {
							showPromptGameAlert(mContext, upgradeBean.getContent(), upgradeBean.getUrl());
						}
					}
				} 
				// Reset so a result from this check cannot be reused by the next one.
				upgradeBean=null;
			}
		}, new Runnable() {
			@Override
			public void run() {
				DialogUtils.showCustomToastNoImg(mContext, toast, UpdateVersionActivity.this, R.id.toast_show_text, getString(R.string.connect_net_timeout));
			}

		});
	}


	 /**
	  * 提示升级
	  * @param context
	  */
	 private void showPromptGameAlert(Context context,String showcontent, final String url) {
		 final AlertDialog dlg = new AlertDialog.Builder(context).create();
		 dlg.show();
		 Window window = dlg.getWindow();
		 window.setContentView(R.layout.alert_dialog_update);
		 TextView content=(TextView) window.findViewById(R.id.content);
		 content.setText(showcontent);
		 TextView comfirm =(TextView) window.findViewById(R.id.comfirm_button);
		 comfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress dialog is created before the download starts, so progressBar,
				// resultView and fileName are set before the first progress message is handled.
				showUpdateDownloadAlert(mContext,url);
				String fileDir = OtherUtils.getPublicPathFileDir();//获取保存路径
				// Without external storage the progress dialog stays open, but no download is
				// started.
				if (OtherUtils.existSD()) {
					File saveDir = new File(fileDir);
					download(mContext, -1, "", url, saveDir, 1);
				}
				dlg.dismiss();
			}
		});
		 TextView cancel =(TextView) window.findViewById(R.id.cancel_button);
		 cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
			}
		});	 
	 }
	 /**
	  * 提示正在下载
	  * @param context
	  */
	 private void showUpdateDownloadAlert(Context context,String url) {
		 updateApkDialog = new AlertDialog.Builder(context).create();
		 updateApkDialog.show();
		 Window window = updateApkDialog.getWindow();
		 window.setContentView(R.layout.update_dialog_promt);
		 progressBar=(ProgressBar) window.findViewById(R.id.progressBar);
		 resultView=(TextView) window.findViewById(R.id.resultView);
		 // For a URL ending in "/app.apk" this gives "/app.apk".
		 fileName = url.substring(url.lastIndexOf("/"));
		 TextView stop =(TextView) window.findViewById(R.id.stop_button);
		 stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops the download thread before closing the dialog, so no further progress
				// reaches a dismissed dialog.
				exit();
				updateApkDialog.dismiss();
			}
		});
	 }
	 /**
	  * Keeps the task in a field so exit() can later stop it.
	  */
	 public void download(Context context,int id,String bookid,String path, File saveDir, int thrads){ 
		 task = new DownloadTask(context,id,bookid,path, saveDir, thrads); 
		 new Thread(task).start(); 
	 } 
	 
	 public void exit(){
		 if (task!=null) {
			 task.exit(); 
		 }
	 } 

	 private boolean isSignedLikeThisApp(File apk) {
		 try {
			 PackageManager pm = getPackageManager();
			 // Reads the downloaded archive's package name and signatures without installing it.
			 PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			 if (archive == null || archive.signatures == null || archive.signatures.length == 0
					 || !getPackageName().equals(archive.packageName)) {
				 return false;
			 }
			 PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			 if (installed.signatures == null || installed.signatures.length == 0) {
				 return false;
			 }
			 // The signatures are compared as sets, so order does not matter, but both sides must
			 // hold exactly the same certificates; any exception counts as a mismatch.
			 return new HashSet<Signature>(Arrays.asList(archive.signatures))
					 .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		 } catch (Exception e) {
			 e.printStackTrace();
			 return false;
		 }
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels a visible toast so it does not outlive the screen.
			DialogUtils.cancelToast(toast);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
