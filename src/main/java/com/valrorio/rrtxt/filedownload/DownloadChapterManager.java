/*
 * Queues book downloads on a single-thread executor. Each queued task first asks the server for
 * the book's chapter list and stores it through BookDAO, then runs a FileDownloader held in a
 * shared field. It forwards that downloader's progress to whichever reading and index screens have
 * a live handler. startDownload records the DownloadFile by its id and queues a task; completion,
 * failure and pause all act on the head of taskList as the running task. The manager's own monitor
 * guards downloadFiles and taskList, while the chapter-list callback shares chapterOuterBean,
 * resultBean and chapters as instance fields and clears the first two after each response.
 */
package com.valrorio.rrtxt.filedownload;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.ChapterBean;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.entrybeans.ChapterOuterBean;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * download chapter manager download chapter list and text
 */
public class DownloadChapterManager {

	/**
	 * Overwritten with the context passed to each getInstance call, so tasks and DAO calls use the
	 * most recent one.
	 */
	public static Context mContext;
	private static DownloadChapterManager instance;
	private static final Object syncObj = new Object();
	public final static int DOWNLOAD_STATE_FINISH = 1;// download finish
	public final static int DOWNLOAD_STATE_DOWNLOADING = 2;// is downloading
	public final static int DOWNLOAD_STATE_FAILED = 3;// download failed
	private Handler mHandler;
	/**
	 * Recreated on every getInstance call and used both by downloadChapterId and by the
	 * chapter-list storage callback.
	 */
	public static BookDAO bookDao;

	private SparseArray<DownloadFile> downloadFiles;// storage download task
	private ArrayList<DownTask> taskList;// current download task
	private ExecutorService executorService;// download thread pool
	/**
	 * Holds the downloader of the task now running. Since the executor runs one task at a time,
	 * exit() on any DownTask stops whichever loader this field points to.
	 */
	private volatile FileDownloader loader;// download

	private BaseGetHttpTask mTask = null;
	private ChapterOuterBean chapterOuterBean = null;// chapter info
	private List<ChapterEntry> chapters = null;// chapter list
	private ResultBean resultBean;
	private String flag;

	private DownloadChapterManager() {
		downloadFiles = new SparseArray<DownloadFile>();
		taskList = new ArrayList<DownTask>();
		executorService = Executors.newFixedThreadPool(1);// 同时执行1个任务
	}

	/**
	 * The context and a new BookDAO are stored before the null check, so these statics change even
	 * when an existing instance is returned.
	 */
	public static DownloadChapterManager getInstance(Context context) {
		mContext = context;
		bookDao = new BookDAO(mContext);
		if (instance == null) {
			synchronized (syncObj) {
				instance = new DownloadChapterManager();
			}
		}
		return instance;
	}

	public void setHandler(Handler myHandler) {
		mHandler = myHandler;
	}

	/**
	 * start download task if task is > 1,the top loading
	 * 
	 * @param file
	 */
	public synchronized void startDownload(DownloadFile file) {
		// A later file with the same downloadID replaces this entry; the completion callback
		// compares identity before removing, so it only removes its own file.
		downloadFiles.put(file.downloadID, file);
		DownTask task = new DownTask(file.downloadID);
		taskList.add(task);
		executorService.submit(task);
	}

	/** every download ArrayList remove task */
	public synchronized void stopAllDownloadTask() {
		// Empties the list without touching the running loader; shutdownNow below interrupts the
		// executor's thread and drops tasks that have not started.
		while (taskList.size() != 0) {
			DownTask task;
			task = taskList.remove(0);
		}
		// After shutdownNow this pool accepts no new work, so a fresh pool replaces it for later
		// startDownload calls on this instance.
		executorService.shutdownNow();
		executorService = Executors.newFixedThreadPool(1);// 同时执行1个任务
	}

	/** suspend top ArrayList task */
	public synchronized void pouseDownloadTask(String book_id) {
		// Only the shared loader is stopped, which belongs to the running task. Queued tasks are
		// marked cancelled, so they return at once when the executor reaches them.
		if (taskList.size() != 0) {
			for (DownTask queued : taskList) {
				queued.cancelled = true;
			}
			// The head is taken as the running task, but exit() stops the shared loader whichever
			// task object it is called on.
			DownTask task = taskList.get(0);
			task.exit();
			taskList.clear();
		}
	}

	/** get download task count */
	public synchronized int getTaskSize() {
		// Returns 0 for a null or empty list, otherwise the number of tasks still listed, running
		// or queued.
		if (taskList != null && taskList.size() > 0) {
			return taskList.size();
		} else {
			return 0;
		}
	}

	/** clean task list */
	public synchronized void clearTaskList() {
		if (taskList != null && taskList.size() > 0) {
			taskList.clear();
		}
	}

	class DownTask implements Runnable {
		/**
		 * Key into downloadFiles, looked up when run starts rather than when the task is built.
		 */
		private int downloadId;
		/**
		 * Set by pouseDownloadTask and checked only at the start of run; volatile so the executor
		 * thread sees a value written from the caller's thread.
		 */
		private volatile boolean cancelled;

		public DownTask(int id) {
			this.downloadId = id;
		}
		public void exit() {
			if (loader != null) {
				loader.exit();
			}
		}
		public void run() {
			if (cancelled) {
				return;
			}
			final DownloadFile downloadFile;
			synchronized (DownloadChapterManager.this) {
				downloadFile = downloadFiles.get(downloadId);
			}
			downloadFile.downloadState = DOWNLOAD_STATE_DOWNLOADING;
			// Copied before the download so each progress message can restore id and bookid on the
			// shared DownloadFile object.
			final int id = downloadFile.downloadID;
			final String bookid = downloadFile.bookid;
			final String path = downloadFile.path;
			final File saveDir = downloadFile.saveDir;
			try {
				// The chapter list is requested first, using the highest stored chapter id; the
				// file download then starts on this same executor thread.
				getBookChapterList(bookid);
				loader = new FileDownloader(mContext, bookid, path, saveDir, 1,false,0);
				loader.download(new DownloadProgressListener() {
					public void onDownloadSize(int filesize, int downloadsize) {
						// A download counts as done once downloadsize is within one unit of
						// filesize; for example, filesize 1000 and downloadsize 999 finishes. The
						// completion bookkeeping runs once, before any screen is told.
						if (downloadsize + 1 >= filesize && downloadFile.downloadState != DOWNLOAD_STATE_FINISH) {
							synchronized (DownloadChapterManager.this) {
								if (downloadFiles.get(downloadFile.downloadID) == downloadFile)
									downloadFiles.remove(downloadFile.downloadID);
								if(taskList.size()>0){
									taskList.remove(0);
								}
							}
							downloadFile.downloadState = DOWNLOAD_STATE_FINISH;// download
																				// sucess
							SharedprefUtil.save(mContext, "chche_3g_network_flag",0);
						}
						// Every progress call, the final one included, goes to each screen whose
						// static handler is non-null, reusing the one DownloadFile object as
						// payload: what 3 for the directory and index screens, what 5 for the
						// reading screen.
						if (DirectoryBookMarkActivity.refreshHandler != null) {
							Message msg = DirectoryBookMarkActivity.refreshHandler.obtainMessage();
							msg.what = 3;
							downloadFile.downloadID = id;
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							msg.obj = downloadFile;
							msg.sendToTarget();
						}
						if (BookIndexActivity.handler != null) {
							Message msg = BookIndexActivity.handler.obtainMessage();
							msg.what = 3;
							downloadFile.downloadID = id;
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							msg.obj = downloadFile;
							msg.sendToTarget();
						}
						if (ReadBookActivity.handler != null) {
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							Message msg = ReadBookActivity.handler.obtainMessage(5, downloadFile);
							msg.sendToTarget();
						}
					}
				});
			} catch (Exception e) {
				// Any exception from the chapter-list request or the downloader ends here: the
				// head task is dropped, the file is marked failed, the directory and reading
				// screens get what 4 and 6, and the stored flag is reset to 0 as on success.
				e.printStackTrace();
				synchronized (DownloadChapterManager.this) {
					if(taskList.size()>0){
						taskList.remove(0);
					}
				}
				downloadFile.downloadState = DOWNLOAD_STATE_FAILED;
				if (DirectoryBookMarkActivity.refreshHandler != null) {
					Message msg = DirectoryBookMarkActivity.refreshHandler.obtainMessage();
					msg.what = 4;
					msg.sendToTarget();
				}
				if (ReadBookActivity.handler != null) {
					Message msg = ReadBookActivity.handler.obtainMessage();
					msg.what = 6;
					msg.sendToTarget();
				}
				SharedprefUtil.save(mContext, "chche_3g_network_flag",0);
			}
		}
	}
	
	 
	
	
	/**
	 * download chapter id
	 * 
	 * @return
	 */
	public int downloadChapterId(String bookid) {
		// Returns 0 when the DAO reports status code 0, which getBookChapterList treats as a first
		// full download. Otherwise it returns the highest stored chapter id, read by
		// fetchBookChapterIdMax when the book's update_status is "1" and by selectBookChapterIdMax
		// in every other case, a missing book entry included.
		int chapter_id=0;
		int status_code = bookDao.fetchBookChaptersAllDownloadStatus(bookid);
		if (status_code == 0) {
			return 0;
		} else {
			// bookid must be numeric; Integer.parseInt throws NumberFormatException otherwise,
			// which a calling DownTask catches as a failed download.
			BookListEntry bookEntry = bookDao.fetchBookEntry(Integer.parseInt(bookid));
			if (bookEntry != null && bookEntry.getUpdate_status()!=null&&bookEntry.getUpdate_status().equals("1")) {// 自动更新
				chapter_id = bookDao.fetchBookChapterIdMax(bookid);
			} else {// 手动更新
				chapter_id = bookDao.selectBookChapterIdMax(bookid);
			}
		}
		return chapter_id;
	}

	/**
	 * download chapter list
	 */
	public void getBookChapterList(final String bookid) {
		// A non-empty stored host replaces the default server when building the menu URL.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (!"".equals(urlTemp)) {
			url = "https://" + urlTemp + "/mobile/data/menu";
		} else {
			url = "https://pc.bookserver.example:9090//mobile/data/menu";
		}
			
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", bookid);
		params.put("is_new", true);
		// This id also decides below whether the response is stored as a full chapter list (0) or
		// as an update after it.
		final int downMaxChapId = downloadChapterId(bookid);
		params.put("chapter_id", downMaxChapId);
		// The checksum covers book_id, is_new and chapter_id, so it must be computed after those
		// are put and before it is added itself.
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);
		// ------entry------------------
		Class<?> cObj = null;
		Class<?> mObj = null;
		Class<?> dObj = null;
		Class<?> iObj = null;
		Class<?> uObj=null;
		Class<?> rObj = null;
		// A missing class is only logged; its Class slot stays null when passed to IccpParam, as
		// uObj does.
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
			mObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
			iObj = Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		// ---------entry-end---------
		IccpParam iccpParam = new IccpParam(params, cObj, mObj, dObj,iObj,uObj,rObj,false);
		mTask = new BaseGetHttpTask(mContext, url, iccpParam){
			@Override
			public void onPreStart() {
			}
			@Override
			protected String getWaitMessage() {
				return mContext.getString(R.string.lodding);
			}
			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}
			@Override
			public void onStateError(String result) {
			}
			@Override
			public void onStateFinish(String flag,String result) {
			}
		};
		mTask.execute( new Runnable() {
			public void run() {
				try {
					
					// The task's flag decides how mResult is read: a non-empty flag means a
					// ResultBean, otherwise the result is kept only if it is a ChapterOuterBean.
					String flag = mTask.flag;
					if(!"".equals(flag)&&flag!=null){
						resultBean = (ResultBean) mTask.mResult;
					}else{
						try {
							Object result = mTask.mResult;
							if(result instanceof ChapterOuterBean){
								chapterOuterBean = (ChapterOuterBean) result;
								resultBean=null;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.v("error", "class cast exception");
						}
						// Cleared on this path so the check below depends only on
						// chapterOuterBean.
						resultBean=null;
					}
					
					if (resultBean == null && chapterOuterBean != null) {
						// download insert chapter list
						if (chapterOuterBean.getChapter_list() != null && chapterOuterBean.getChapter_list().size() > 0) {
							// The shared list is created once and cleared before reuse, so each
							// response replaces the previous entries.
							if (chapters == null) {
								chapters = new ArrayList<ChapterEntry>();
							}
							if (chapters != null && chapters.size() > 0) {
								chapters.clear();
							}
							List<ChapterBean> chapterList = chapterOuterBean.getChapter_list();
							for (int i = 0; i < chapterList.size(); i++) {
								// Each ChapterBean becomes a ChapterEntry with "&nbsp;" turned
								// into a space, e.g. "Part&nbsp;2" becomes "Part 2", its order
								// number passed twice and its id parsed as an int. A non-numeric
								// id throws before any insert, and the outer catch drops the whole
								// response.
								ChapterEntry entry = new ChapterEntry(bookid,
										chapterList.get(i).getTitle().replaceAll("&nbsp;", " "),
										chapterList.get(i).getOrder_number(), 
										Integer.parseInt(chapterList.get(i).getId()),
										chapterList.get(i).getOrder_number(), 0);
								chapters.add(entry);
							}
							// Zero means no chapters were stored before, so the whole list is
							// inserted; otherwise the list is stored as added chapters. Both paths
							// then update the all-download state.
							if (downMaxChapId == 0) {
								bookDao.insertBookChapters(chapters);
								bookDao.updateBookChaptersAllDownloadState(bookid);
							} else {
								bookDao.insertBookUpdateChapters(bookid, chapters);
								bookDao.updateBookChaptersAllDownloadState(bookid);
							}
							/** insert version book info */
							bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
							
							// If the book's zip already exists in its public directory, the book
							// and its chapters are marked downloaded through updateState.
							String filenamedir = OtherUtils.getPublicPathDir(bookid);
							boolean existZipFlag = OtherUtils.existSDLog(filenamedir + bookid + ".zip");
							if(existZipFlag){
								updateState(bookid);
							}
						}
					}
					// Cleared after every response so a later request cannot pick up this one's
					// result.
					resultBean=null;
					chapterOuterBean = null;
				} catch (Exception e) {
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	// update status
	private void updateState(String bookid) {
		// Only called once the book's zip is found on storage; sets every chapter's download flag
		// to "1" and the book's download_status to "3".
		bookDao.updateBookAllChapterDownload(bookid, "1");
		ContentValues values = new ContentValues();
		values.put("download_status", "3");
		bookDao.updateBookInfoDownloadState(bookid, values);
	}
	
}
