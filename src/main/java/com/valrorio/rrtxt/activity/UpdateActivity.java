/*
 * Checks a server for a newer version, asks the user to confirm, downloads the package on a
 * background thread and offers it for install once it is complete and signed like the installed
 * app. clickCheckVersion sends the current version code through HttpTask. A reply with result "ok"
 * and a non-empty url opens the confirm dialog, whose confirm button opens the progress dialog and
 * starts the download thread. That thread reports progress through the static myHandler, which
 * updates the bar on the main thread. download_generation and file_downloader are shared with the
 * download thread and are only touched while holding the activity's lock.
 */
package com.valrorio.rrtxt.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.filedownload.FileDownloader;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.VersionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测更新功能
 * 
 */
public class UpdateActivity extends BaseActivity {

    private AlertDialog download_progress_dialog;
    private ProgressBar download_progress_bar;
    /**
     * Set by the download thread only after it confirms its generation is still current, so Stop
     * can call exit on the running download.
     */
    private FileDownloader file_downloader;
    // Changes on every confirm and every Stop, so a download thread can tell it was stopped.
    private int download_generation;
    /**
     * Written by the download thread and read by the handler when progress reaches the maximum;
     * each confirmed download overwrites it.
     */
    private String file_save_path;
    private TextView resultView;

    // 处理下载线程与主线程之间进度数据传递的handler
    public static Handler myHandler;

    /**
     * 如果msg what等于1则表示更新下载进度。
     */
    private static final int HANDLER_MSG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.update_version);
    	LinearLayout back = (LinearLayout) findViewById(R.id.leftButton);
    	back.setOnClickListener(this);
    	TextView back_text = (TextView) findViewById(R.id.back_text);
    	back_text.setText(getResources().getString(R.string.back));

    	LinearLayout check_new_version = (LinearLayout) findViewById(R.id.check_new_version);
    	check_new_version.setOnClickListener(this);

    	TextView title = (TextView) findViewById(R.id.title);
    	title.setText(getResources().getString(R.string.version_refresh));

    	// 获取软件版本号，对应AndroidManifest.xml下android:versionName
    	final TextView version_name = (TextView) findViewById(R.id.version_name);
    	version_name.setText(VersionUtils.getVersionName(this));
    	// Replaced on each creation of the activity; download callbacks read this static field
    	// when they send, so progress goes to the handler of the latest instance.
    	myHandler = new MyHander();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// 友盟统计
    	MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// 友盟统计
    	MobclickAgent.onPause(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	switch (keyCode) {
    	// Back is consumed here and closes the activity, so it never reaches the default handling.
    	case KeyEvent.KEYCODE_BACK:
    		ret = true;
    		finish();
    		break;
    	default:
    		ret = super.onKeyDown(keyCode, event);
    		break;
    	}

    	return ret;
    }

    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.leftButton:
    		finish();
    		break;
    	case R.id.check_new_version:
    		clickCheckVersion();
    		break;
    	}
    }

    private void clickCheckVersion() {
    	// Offline, only a toast is shown and no request is made.
    	boolean isNetOk = NetworkUtils.isNetWorkAvailable(this);
    	if (!isNetOk) {
    		DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text,
    				getString(R.string.please_check_network_connect), false);
    	} else {
    		String url = "http://update.example:8088/mobile/data/GetLatestversion";
    		String currentVersionCode = VersionUtils.getVersionCode(UpdateActivity.this);
    		Map<String, Object> params = new HashMap<String, Object>();
    		params.put("version", currentVersionCode);
    		// The anonymous subclass turns on the task's wait dialog with the checking message
    		// while the request runs.
    		httpTask = new HttpTask(this, url, params) {
    			protected boolean isShowProgressDialog() {
    				return true;
    			}

    			protected String getWaitMessage() {
    				return UpdateActivity.this.getString(R.string.checklodding);
    			}
    		};
    		httpTask.execute(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					// The first runnable handles a received reply; org.json getString throws
    					// JSONException for a missing key, so a reply lacking "result" or "url",
    					// or an update reply lacking "content", ends in the timeout toast below.
    					JSONObject jsonObject = new JSONObject(httpTask.result);
    					// Any result other than "ok", or an empty url, is treated as no newer
    					// version.
    					if (jsonObject.getString("result").equals("ok")
    							&& !TextUtils.isEmpty(jsonObject.getString("url"))) {
    						// 提示弹出框，是否确定需要更新版本
    						showDownloadConfirm(jsonObject.getString("content"), jsonObject
    								.getString("url"));
    					} else {
    						DialogUtils.showCustomToastNoImg(toast, UpdateActivity.this,
    								R.id.toast_show_text, getString(R.string.have_no_upgreadversion),
    								false);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					DialogUtils.showCustomToastNoImg(toast, UpdateActivity.this,
    							R.id.toast_show_text, getString(R.string.connect_net_timeout), false);
    				}
    			}
    		}, new Runnable() {
    			@Override
    			public void run() {
    				DialogUtils.showCustomToastNoImg(toast, UpdateActivity.this, R.id.toast_show_text,
    						getString(R.string.connect_net_timeout), false);
    			}
    		});
    	}
    }

    // 提示弹出框，是否确定需要更新版本
    private void showDownloadConfirm(String showcontent, final String url) {
    	final AlertDialog dlg = new AlertDialog.Builder(UpdateActivity.this).create();
    	dlg.show();
    	Window window = dlg.getWindow();
    	window.setContentView(R.layout.alert_dialog_update);
    	TextView content = (TextView) window.findViewById(R.id.content);
    	content.setText(showcontent);
    	TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
    	comfirm.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// The progress dialog opens before the thread starts; the generation taken here
    			// identifies this download, and any later confirm or Stop makes it stale.
    			dlg.dismiss();
    			showDownloadProgress(url);
    			final int generation;
    			synchronized (UpdateActivity.this) {
    				generation = ++download_generation;
    			}
    			// The save name keeps the slash that lastIndexOf finds, so for a url ending in
    			// "/app.apk" the appended part is "/app.apk".
    			new Thread(new Runnable() {
    				public void run() {
    					// SD卡下rrtxt目录，文件下载存储的目录位置
    					UpdateActivity.this.file_save_path = OtherUtils.getRrtxtPathDir() + File.separator
    							+ url.substring(url.lastIndexOf("/"));
    					// Without external storage nothing is downloaded and no progress message
    					// is sent.
    					if (OtherUtils.existSD()) {
    						FileDownloader downloader = new FileDownloader(url, new File(file_save_path));
    						synchronized (UpdateActivity.this) {
    							// If Stop was pressed, or another confirm started, after this
    							// thread took its generation, the thread returns without
    							// publishing its downloader or downloading.
    							if (generation != download_generation) {
    								return;
    							}
    							file_downloader = downloader;
    						}
    						// 下载此url位置apk文件
    						downloader.download(new FileDownloader.DownloadProgressListener() {
    							// Runs on the download thread; the sizes travel in the message
    							// bundle to myHandler, which touches the views on the main thread.
    							public void onDownloadSize(int file_size, int download_size) {
    								Message msg = new Message();
    								msg.what = HANDLER_MSG;
    								// 如果下载完成
    								if (download_size == file_size) {
    									msg.getData().putInt("downloadstate", 1);
    								}
    								msg.getData().putInt("file_size", file_size);
    								msg.getData().putInt("download_size", download_size);
    								myHandler.sendMessage(msg);
    							}
    						});
    					}
    				}
    			}).start();
    		}
    	});
    	TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
    	cancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			dlg.dismiss();
    		}
    	});
    }

    // 显示下载进程对话框
    private void showDownloadProgress(String url) {
    	// The dialog, bar and percent text are kept in fields because the handler updates them on
    	// later messages.
    	download_progress_dialog = new AlertDialog.Builder(UpdateActivity.this).create();
    	download_progress_dialog.show();
    	Window window = download_progress_dialog.getWindow();
    	window.setContentView(R.layout.update_dialog_promt);
    	// 下载进度bar
    	download_progress_bar = (ProgressBar) window.findViewById(R.id.progressBar);
    	resultView = (TextView) window.findViewById(R.id.resultView);
    	// 停止下载
    	TextView stop = (TextView) window.findViewById(R.id.stop_button);
    	// A downloader not yet created is stopped through download_generation. The dialog is
    	// dismissed either way.
    	stop.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			synchronized (UpdateActivity.this) {
    				// Incrementing under the same lock as the thread's check means a thread that
    				// has not yet published its downloader sees a changed generation.
    				download_generation++;
    				if (file_downloader != null) {
    					file_downloader.exit();
    				}
    			}
    			download_progress_dialog.dismiss();
    		}
    	});
    }

    // 下载的apk须与当前安装的应用使用相同的签名
    private boolean hasSameSignatures(File apk) {
    	// Compares the signer certificates read from the downloaded archive with those of the
    	// installed package; a missing or empty list on either side, or a lookup failure, gives
    	// false.
    	try {
    		PackageManager pm = getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
    				PackageManager.GET_SIGNATURES);
    		PackageInfo installed = pm.getPackageInfo(getPackageName(),
    				PackageManager.GET_SIGNATURES);
    		if (archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| installed.signatures == null || installed.signatures.length == 0) {
    			return false;
    		}
    		// Comparing as sets ignores order and repeats, so the same certificates match whatever
    		// order the platform lists them in.
    		return new HashSet<Signature>(Arrays.asList(archive.signatures))
    				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    // 设置所有消息事件的handler。
    @SuppressLint("HandlerLeak")
    class MyHander extends Handler {
    	public MyHander() {
    	}

    	// 覆盖父类的handleMessage方法，更新下载进度
    	public void handleMessage(Message msg) {
    		// Only HANDLER_MSG is handled; progress messages that arrive before the progress bar
    		// exists are dropped.
    		switch (msg.what) {
    		case HANDLER_MSG:
    			if (download_progress_bar != null) {
    				final int filesize = msg.getData().getInt("file_size");
    				int download_size = msg.getData().getInt("download_size");
    				// setMax comes first so setProgress is checked against the new maximum.
    				// Example: file_size 2,000,000 and download_size 500,000 give 0.25, shown as
    				// "25%".
    				download_progress_bar.setMax(filesize);
    				download_progress_bar.setProgress(download_size);
    				float num = (float) download_progress_bar.getProgress()
    						/ download_progress_bar.getMax();
    				int result = (int) (num * 100);
    				resultView.setText(result + "%");
    				// Completion is read from the bar; a file_size of 0 makes progress equal max,
    				// and the percent shows 0 because 0/0 is NaN and casts to 0.
    				if (download_progress_bar.getProgress() == download_progress_bar.getMax()) {
    					// 下载完成
    					download_progress_dialog.dismiss();
    					File file = new File(file_save_path);
    					// The installer starts only for an existing file whose path ends in ".apk"
    					// and whose signatures match the installed app; otherwise the dialog just
    					// closes.
    					if (file.exists() && file_save_path.endsWith(".apk")
    							&& hasSameSignatures(file)) {
    						Intent intent = new Intent();
    						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						intent.setAction(Intent.ACTION_VIEW);
    						intent.setDataAndType(Uri.fromFile(file),
    								"application/vnd.android.package-archive");
    						startActivity(intent);
    					}
    				}
    			}
    			break;
    		}
    		super.handleMessage(msg);
    	}
    }
}
