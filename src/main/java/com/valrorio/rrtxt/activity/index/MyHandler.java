/*
 * Sends index-screen messages, chosen by their what code, to the activity's category, search, rank
 * and bookshelf parts, and handles book download progress. Code 3 brings file_size, download_size
 * and book_id in the message bundle, and code 10 brings a BookDownloader.Downloader in obj. Both
 * check connectivity first and may stop the active downloaders. handleMessage is synchronized and
 * reads shared state from IndexActivity and BaseActivity.bookDownloader.
 */
package com.valrorio.rrtxt.activity.index;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BaseActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.filedownload.BookDownloader;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;

public class MyHandler extends Handler {
    private IndexActivity activity;
    /**
     * Values of msg.what. Codes 5 and 9 have no case below and go straight to the base handler.
     */
    public final static int INDEX_HANDLER_MSG_0 = 0;//下拉刷新分类
    public final static int INDEX_HANDLER_MSG_1 = 1;//下拉刷新搜索
    public final static int INDEX_HANDLER_MSG_2 = 2;//下拉刷新小说排行
    public final static int INDEX_HANDLER_MSG_3 = 3;//更新小说图书信息
	public final static int INDEX_HANDLER_MSG_4 = 4;//请检查网络连接
	public final static int INDEX_HANDLER_MSG_5 = 5;
	public final static int INDEX_HANDLER_MSG_6 = 6;//开启图标动画
	public final static int INDEX_HANDLER_MSG_7 = 7;//关闭图标动画
	public final static int INDEX_HANDLER_MSG_8 = 8;//控制下载图标是否显示
	public final static int INDEX_HANDLER_MSG_9 = 9;
	public final static int INDEX_HANDLER_MSG_10 = 10;//下载时更新列表

	public MyHandler(IndexActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public synchronized void handleMessage(Message msg) {
		switch (msg.what) {
			case INDEX_HANDLER_MSG_0:
				activity.index_city_category.refrushCategory();
				break;
			case INDEX_HANDLER_MSG_1:
				activity.index_city_search.refreshKeyword();
				break;
			case INDEX_HANDLER_MSG_2:
				activity.index_city_rank.refrushCategory();
				break;
	
			
			//更新书架下载进度
			case INDEX_HANDLER_MSG_3:
				 //数据库中的书多于书架列表时刷新书架
				int booksize = activity.bookDao.fetchBookCount();
				// Reloads the shelf only when the database holds more books than the shelf list,
				// for example 5 stored against 4 listed. A null list skips the reload.
				if(activity.index_book_shelf.book_shelf_books!=null&&booksize>activity.index_book_shelf.book_shelf_books.size()){
					activity.index_book_shelf.refreshBookShelf(true);
				}
				//是否联网
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);				
				}else{//非wifi且不允许3G网络下载时暂停下载
					// A stored flag of 0, the default, means downloads on mobile data are not
					// allowed. Without Wi-Fi and with activity.networkFlag set, each downloader is
					// told to exit and a prompt is shown.
					int tg_network_flag=PreferenceManager.getDefaultSharedPreferences(activity).getInt("chche_3g_network_flag", 0);
					if(!NetworkUtils.isWifiActive(activity)&&activity.networkFlag&&tg_network_flag==0){
						for (int i = 0; i < BaseActivity.bookDownloader.size(); i++) {
							BaseActivity.bookDownloader.get(i).exit();		
						}	
						//显示网络提示对话框
						activity.index_book_shelf.showPromptGameAlert(1,0, activity.getString(R.string.system_network_prompt), activity.getString(R.string.system_content_nowifi_download), activity.getString(R.string.pouse_download), activity.getString(R.string.network_more), null, 0);
					}else{
						//wifi下以及3G网络允许下载其他网络下
						final int file_size =msg.getData().getInt("file_size");
						final int download_size=msg.getData().getInt("download_size");
						int book_id=msg.getData().getInt("book_id");
						// Progress is drawn only when both sizes are above zero.
						if(file_size>0&&download_size>0){
							activity.index_book_shelf.shelfAdapter.updateView(book_id,file_size,download_size);
						}
					}
				}
				break;
			
			//请检查网络连接
			case INDEX_HANDLER_MSG_4:
				// The failure toast reports a download failure when online and asks to check the
				// connection when offline.
				if(NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_download_faild), false);
				}else{
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
				}
				break;
			
			//启动图标动画
			case INDEX_HANDLER_MSG_6:
				activity.index_book_shelf.updateImgStartAnimation();
				break;
				
			//关闭图标动画
			case INDEX_HANDLER_MSG_7:
				activity.index_book_shelf.updateImgStopAnimation();
				break;
				
			//控制下载图标是否显示
			case INDEX_HANDLER_MSG_8:
				activity.index_book_shelf.downloadImgAnimation(msg.getData().getBoolean("show"));
				break;
				
			case INDEX_HANDLER_MSG_10:
				// Going offline stops every download, reloads the shelf and hides the download
				// icon.
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);				
			        //在这里停止所有的下载任务
			        BaseActivity.bookDownloader.stopAll();
			        activity.index_book_shelf.refreshBookShelf(false);
			        activity.index_book_shelf.downloadImgAnimation(false);
				}else{
				BookDownloader.Downloader downloader=(BookDownloader.Downloader)msg.obj;
				if(downloader!=null){
					// Any chapter count above zero clears noDownload. If the flag is still set
					// once no downloaders remain, a toast says there is nothing to download and
					// the shelf is reloaded.
					if(downloader.count>0){
						activity.index_book_shelf.noDownload=false;
					}
					activity.index_book_shelf.shelfAdapter.updateView(downloader.book.getBookId(),downloader.count,downloader.downlaod_count);
					if(activity.index_book_shelf.noDownload){
						if(BaseActivity.bookDownloader.size()==0){
							activity.index_book_shelf.noDownload=false;
							DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.have_no_chapter_todownload), false);		
							activity.index_book_shelf.refreshBookShelf(false);
						}
					}
				   }
			    }
				break;
		}
		super.handleMessage(msg);
	}
	
}
