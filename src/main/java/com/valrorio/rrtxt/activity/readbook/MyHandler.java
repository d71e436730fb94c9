/*
 * Routes messages posted to the reading screen onto that activity. It reloads chapter content once
 * a chapter download completes, shows network alerts, reports book-download progress and failure,
 * and redraws the page view. The case is chosen by msg.what, and codes 2 and 5 expect msg.obj to
 * carry the matching downloader object. handleMessage is synchronized on the handler instance, so
 * two calls on it never overlap.
 */
package com.valrorio.rrtxt.activity.readbook;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BaseActivity;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.filedownload.BookDownloader;
import com.valrorio.rrtxt.filedownload.FileDownloader;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;

public class MyHandler extends Handler {
	
	/**
	 * Screen that every case acts on; it is set once in the constructor.
	 */
	private ReadBookActivity activity;
	
	/**
	 * Only codes 0, 2, 3, 5, 6 and 9 have a case below; 1, 4, 7 and 8 reach only
	 * super.handleMessage.
	 */
	public static final int READBOOK_HANDLER_MSG_0 = 0;
	public static final int READBOOK_HANDLER_MSG_1 = 1;
	public static final int READBOOK_HANDLER_MSG_2 = 2;
	public static final int READBOOK_HANDLER_MSG_3 = 3;
	public static final int READBOOK_HANDLER_MSG_4 = 4;
	public static final int READBOOK_HANDLER_MSG_5 = 5;
	public static final int READBOOK_HANDLER_MSG_6 = 6;
	public static final int READBOOK_HANDLER_MSG_7 = 7;
	public static final int READBOOK_HANDLER_MSG_8 = 8;
	public static final int READBOOK_HANDLER_MSG_9 = 9;
	
	public MyHandler(ReadBookActivity activity) {
		this.activity = activity;
	}
	
	@Override
	synchronized public void handleMessage(Message msg) {
		switch (msg.what) {
			case READBOOK_HANDLER_MSG_0:
				activity.getChapterContent(true, "firstLoading", false);
				break;
			case READBOOK_HANDLER_MSG_2:
				FileDownloader chapter_file_downloader = (FileDownloader) msg
						.obj;
				// Reloads only when the download is within one unit of the file size: with a file
				// size of 1000, a download size of 999 or more triggers the reload, but 998 does
				// not.
				if(chapter_file_downloader.getDownloadSize() + 1 >= chapter_file_downloader.getFileSize()){
					activity.getChapterContent(true, "firstLoading", false);
				}
				break;
			case READBOOK_HANDLER_MSG_3:
				activity.alert(
						activity,
						activity.getString(R.string.system_network_prompt),
						activity.getString(R.string.connect_faild_check),
						activity.getString(R.string.okButton));
				break;
			case READBOOK_HANDLER_MSG_5:
				BookDownloader.Downloader downloader = (BookDownloader.Downloader) msg.obj;
				if (downloader != null) {
					if(!NetworkUtils.isNetWorkAvailable(activity)){
						DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
						// With no network at all, the toast is shown and every book download is
						// stopped through the shared BaseActivity.bookDownloader.
						BaseActivity.bookDownloader.stopAll();
					}else{
						// Off Wi-Fi, the confirm dialog appears while chche_3g_network_flag is 0,
						// its default; the count checks below still run after it.
						if (!NetworkUtils.isWifiActive(activity) && PreferenceManager.getDefaultSharedPreferences(activity)
								.getInt("chche_3g_network_flag", 0) == 0) {
							activity.showDownloadConfirm(
										activity,
										activity.getString(R.string.system_network_prompt),
										activity.getString(R.string.system_content_nowifi_download),
										activity.getString(R.string.pouse_download), activity.getString(R.string.network_more));
						}
						if(downloader.count == 0){
							DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.have_no_chapter_todownload), false);
							// This break leaves the whole switch, so the completion check is
							// skipped, but super.handleMessage still runs.
							break;
						}
						// Completion is reported only when count equals downlaod_count, e.g. 20 of
						// 20.
						if(downloader.count == downloader.downlaod_count){
							DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, "《"+downloader.book.getTitle()+"》下载完成", false);
						}
					}
				}
				break;
			case READBOOK_HANDLER_MSG_6:
				DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_download_faild), false);
				break;
			case READBOOK_HANDLER_MSG_9:
				activity.mPageWidget.postInvalidate();
				break;
		}
		super.handleMessage(msg);
	}
}
