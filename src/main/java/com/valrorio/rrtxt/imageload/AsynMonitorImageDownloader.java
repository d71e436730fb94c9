/*
 * Downloads a batch of image URLs one at a time on a single background thread, skipping any URL
 * whose file is already cached on the SD card. It calls a MonitorImageLoadCallback once the number
 * of finished URLs reaches the number of distinct URLs. startLoad resets progress, queues one task
 * per URL, then shuts the executor down so it takes no more tasks. cancel interrupts the running
 * work.
 */
package com.valrorio.rrtxt.imageload;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valrorio.rrtxt.syncTask.HttpUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsynMonitorImageDownloader {

	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	/**
	 * Holds the URLs that have finished; it is replaced on each startLoad, and because it is keyed
	 * by URL, a repeated URL counts once.
	 */
	private Map<String, Boolean> finishedMap;
	
	private List<String> taskList;
	
	private MonitorImageLoadCallback finishedCallback;
	
	private Context mContext;
	
	private String mCate;
	
	private String books;
	
	private String bookid;
	
	private boolean isLoading;
	
	public AsynMonitorImageDownloader(Context mContext,List<String> taskList,String cate,String book,String bookid){
		this.mContext = mContext;
		this.taskList = taskList;
		this.mCate = cate;
		this.books = book;
		this.bookid = bookid;
		this.isLoading = false;
	}
	
	class MonitorRunnable implements Runnable{
		
		private String imageUrl;
		
		public MonitorRunnable(String imageUrl){
			this.imageUrl = imageUrl;
		}

		@Override
		public void run() {
			// A non-null path means an unexpired cached file exists, so no download is needed.
			String imagePath = ImageSDCard.isFileExist(imageUrl,mCate,books,bookid);
			if(imagePath != null){
				doCheck();
			}else{
				HttpUtil.downLoadImage(mContext, imageUrl, mCate, books, bookid, new ImageLoadCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						doCheck();
					}
				});
			}
		}
		
		/**
		 * A URL is recorded only once. The callback fires when the number of finished URLs equals
		 * the number of distinct URLs in the task list.
		 */
		private void doCheck(){
			if(!finishedMap.containsKey(imageUrl)){
				finishedMap.put(imageUrl, true);
				// For a task list [a, b, a] the set has size 2, so the callback fires after a and
				// b have each been recorded.
				if(finishedMap.size() == new HashSet<String>(taskList).size() && finishedCallback!=null){
					finishedCallback.imageLoadFinished();
				}
			}
		}
	}
	
	public void startLoad(MonitorImageLoadCallback callBack){
		finishedCallback = callBack;
		finishedMap = new HashMap<String, Boolean>();
		isLoading = true;
		// With a null or empty list the callback runs at once on the calling thread and no task is
		// queued.
		if(taskList == null || taskList.size() == 0){
			callBack.imageLoadFinished();
			return;
		}
		// The previous startLoad shut this executor down, so a repeated load needs a new one.
		if(mExecutorService.isShutdown()){
			mExecutorService = Executors.newSingleThreadExecutor();
		}
		Iterator<String> iter = taskList.iterator();
		while(iter.hasNext()){
			String url = iter.next();
			mExecutorService.submit(new MonitorRunnable(url));
		}
		// Already queued tasks still run after shutdown; only new submissions are refused.
		mExecutorService.shutdown();
	}
	
	public void cancel(){
		if(isLoading){
			// After shutdownNow the executor accepts no new tasks; a later startLoad creates a
			// new executor.
			mExecutorService.shutdownNow();
			isLoading = false;
		}
	}
}
