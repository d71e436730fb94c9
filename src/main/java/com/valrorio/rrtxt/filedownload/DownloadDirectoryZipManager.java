/*
 * Tracks a single directory zip download and runs it on a one-thread executor through a shared
 * FileDownloader. startDownload stores the DownloadFile under key 0 and queues a DownTask that
 * captures that file when it is built. run starts the loader and reports progress to the directory
 * screen only. taskList, locked on itself, is emptied by pause and stop, and the completion
 * callback removes its head.
 */
package com.valrorio.rrtxt.filedownload;

import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载管理器
 * 
 */
public class DownloadDirectoryZipManager {
	/**
	 * Replaced on every getInstance call, as is bookDao, even when the existing instance is
	 * returned.
	 */
	public static Context mContext;
	private static DownloadDirectoryZipManager instance;
	private static final Object syncObj = new Object();
	public final static int DOWNLOAD_STATE_FINISH = 1;
	public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
	public static final int DOWNLOAD_STATE_FAILED = 3;
	
    public static BookDAO bookDao;
	
	private SparseArray<DownloadFile> downloadFiles;//存放下载的任务
	private ArrayList<DownTask> taskList;//当前下载的任务
	private ExecutorService executorService;//下载线程池
	
	/**下载数据层*/
	private volatile FileDownloader loader;
	

	private DownloadDirectoryZipManager() {
		// 保存下载文件对象
		downloadFiles = new SparseArray<DownloadFile>();
		taskList = new ArrayList<DownTask>();
		executorService=Executors.newFixedThreadPool(1);//同时执行1个任务
	}
    
	public static DownloadDirectoryZipManager getInstance(Context context) {
		mContext=context;
		bookDao=new BookDAO(mContext);
		if (instance == null) {
			synchronized (syncObj) {
				instance = new DownloadDirectoryZipManager();
			}
		}
		return instance;
	}
	
	/**
	 * 开始下载文件
	 * @param file
	 */
	public void startDownload(DownloadFile file) {
		// Always uses key 0, so only one zip download is tracked. A new start overwrites the
		// previous entry, and each task keeps the file it was created with.
		downloadFiles.put(0, file);
		DownTask task=new DownTask(0);
		synchronized (taskList) {
			taskList.add(task);
		}
		executorService.submit(task);
	}
	
	/** 前台清空下载任务 */
	public void stopAllDownloadTask() {
		synchronized (taskList) {
			while (taskList.size() != 0) {
				DownTask task;
				task = taskList.remove(0);
			}
		}
		// After shutdownNow this pool accepts no new work, so a new pool is created for a
		// later startDownload on this instance.
		executorService.shutdownNow();
		executorService=Executors.newFixedThreadPool(1);//同时执行1个任务
	}
	
	/** 前台关闭下载任务 */
	public void pouseDownloadTask() {
		synchronized (taskList) {
			if (taskList.size() != 0) {
				// Stops whichever loader the running task set; tasks already submitted to the
				// executor have no cancel flag and still run when reached.
				DownTask task = taskList.get(0);
				task.exit();
				taskList.clear();
			}
		}
	}
	
	class DownTask implements Runnable {
		private int downloadId;
		private DownloadFile file;
		
		public DownTask(int id) {
			this.downloadId = id;
			// The file is read at construction, so a later startDownload that overwrites key 0
			// does not change this task's file.
			this.file = downloadFiles.get(id);
		}
		
		public void exit() {
			if (loader != null) {
				loader.exit();
			}
		}
		
		public void run() {
			final DownloadFile downloadFile =  file;
			final String bookid = downloadFile.bookid;
			final String path = downloadFile.path;
			final File saveDir = downloadFile.saveDir;
			try {
			    // Overwrites the shared loader, so exit() called on any task stops this download.
			    loader = new FileDownloader(mContext,bookid,path,saveDir,1,false,1);
				loader.download(new DownloadProgressListener() {
					public void onDownloadSize(int filesize, int downloadsize) {
						// All completion handling sits inside this handler check: without a live
						// directory screen, key 0, the head task and the finish state are left
						// unchanged.
						if(DirectoryBookMarkActivity.refreshHandler!=null){
							Message msg = DirectoryBookMarkActivity.refreshHandler.obtainMessage();
							msg.what = 5;
							// Finished once downloadsize is within one unit of filesize, e.g. 499
							// of 500. Every call, finished or not, sends what 5 with the updated
							// sizes.
							if(downloadsize+1>=filesize){
								downloadFiles.remove(0);
								synchronized (taskList) {
									if(taskList.size()>0){
										taskList.remove(0);
									}
								}
								downloadFile.downloadState = DOWNLOAD_STATE_FINISH;// 已经下载完成
							}
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;// 已经下载的长度
							downloadFile.totalSize = filesize;// 该文件的总长度
							msg.obj = downloadFile;//放入显示信息
							msg.sendToTarget();
						}
					}
				});
			} catch (Exception e) {
				// A failure only sends what 6 to the directory screen; downloadState is left as it
				// was.
				e.printStackTrace();
				if (DirectoryBookMarkActivity.refreshHandler != null) {
					Message msg = DirectoryBookMarkActivity.refreshHandler.obtainMessage();
					msg.what = 6;
					msg.sendToTarget();
				}
			}
		}
	}
	
}
