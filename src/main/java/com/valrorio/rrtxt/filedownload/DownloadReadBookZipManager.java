/*
 * Downloads a book zip for the reading screen on a single-thread pool. Every request is stored
 * under key 0, so only the latest registered file is tracked. DownTask reads that entry at run
 * time, runs a FileDownloader, and sends progress to ReadBookActivity's handler as what=2, or
 * what=3 on failure. getInstance must be called first to set the static context and DAO.
 */
package com.valrorio.rrtxt.filedownload;

import android.content.Context;
import android.os.Message;
import android.util.SparseArray;

import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.read.ReadBookActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadReadBookZipManager {
	// 正在下载
	public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
	// 已完成
	public static final int DOWNLOAD_STATE_FINISH = 1;
	//下载失败
	public static final int DOWNLOAD_STATE_FAILED = 3;


	public static BookDAO bookDao;
	public static Context mContext;
	private static DownloadReadBookZipManager instance = null;
	private static final Object syncObj = new Object();


	private volatile FileDownloader loader;


	private SparseArray<DownloadFile> downloadFiles = new SparseArray<DownloadFile>();
	/**
	 * 保存下载任务
	 */
	private ArrayList<DownTask> taskList = new ArrayList<DownTask>();

	/**
	 * 线程池创建线程处理下载任务
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	public static DownloadReadBookZipManager getInstance(Context c) {
		mContext = c;
		bookDao = new BookDAO(c);
		if (instance == null) {
			synchronized (syncObj) {
				instance = new DownloadReadBookZipManager();
			}
		}
		return instance;
	}

	/**
	 * 私有化，以单例模式使用
	 */
	private DownloadReadBookZipManager() {

	}

	public synchronized void startDownload(DownloadFile df) {
		// Key 0 is used every time, so a new request replaces the previous entry even when that
		// entry's task has not run yet.
		downloadFiles.put(0, df);
		DownTask task = new DownTask(0);
		taskList.add(task);
		executorService.submit(task);
	}

	public synchronized void stopAllDownloadTask() {
		DownTask task = null;
		while (taskList.size() != 0) {
			task = taskList.remove(0);
		}
		// Unlike pausing, this leaves downloadFiles and the running loader alone; shutdownNow
		// interrupts the worker, and a fresh pool accepts later downloads.
		executorService.shutdownNow();
		executorService = Executors.newFixedThreadPool(1);
	}
	/**
	 * 暂停下载线程
	 */
	public synchronized void pouseDownloadTask() {
		DownTask task = null;
		if(taskList.size() != 0)
		{
			// exit reaches the shared loader, so only the running transfer stops; the entry under
			// key 0 stays in downloadFiles.
			task = taskList.get(0);
			task.exit();
			taskList.clear();
		}
	}
	
	/** 下载任务 */
	class DownTask implements Runnable {
		private int	downloadId;

		public DownTask(int id) {
			this.downloadId = id;
		}

		public void exit() {
			if (loader != null)
				loader.exit();
		}

		public void run() {

			final DownloadFile downloadFile;
			synchronized (DownloadReadBookZipManager.this) {
				downloadFile = downloadFiles.get(downloadId);
			}
			final String bookid = downloadFile.bookid;
			final String path = downloadFile.path;
			final File saveDir = downloadFile.saveDir;
			final String downloadMode = downloadFile.downloadMode;
			try {
				loader = new FileDownloader(mContext, bookid, path, saveDir, 1, false, 1);
				loader.download(new DownloadProgressListener() {
					public void onDownloadSize(int filesize, int downloadsize) {

						Message msg = null;
						if (ReadBookActivity.handler != null) {
							msg = ReadBookActivity.handler.obtainMessage();
							msg.what = 2;
							// Completion bookkeeping happens only while the reading screen's
							// handler exists, and the identity check keeps a newer file registered
							// under key 0 from being removed.
							if (downloadsize + 1 >= filesize) {
								synchronized (DownloadReadBookZipManager.this) {
									if (downloadFiles.get(0) == downloadFile) {
										downloadFiles.remove(0);
									}
									if (taskList.size() > 0) {
										taskList.remove(0);
									}
								}
								downloadFile.downloadState = DOWNLOAD_STATE_FINISH;
							}
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							downloadFile.downloadMode = downloadMode;
							msg.obj = downloadFile;
							msg.sendToTarget();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			if (ReadBookActivity.handler != null) {
				    Message msg = null;
				    msg = ReadBookActivity.handler.obtainMessage();
					// The failure message carries no bookid or size.
					msg.what = 3;
					msg.sendToTarget();
				}
			}
		}
	}

}
