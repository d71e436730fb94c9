/*
 * Queues book downloads one at a time on a single-thread pool. Each DownloadFile is kept in a
 * SparseArray keyed by downloadID, and each queued runnable is kept in taskList. When a task runs,
 * it first requests the book's chapter list and stores the chapters through the DAO, then runs a
 * FileDownloader and forwards progress to the bookshelf and bookmark screens' static handlers as
 * what=3 messages. Completion and failure both drop the file entry and the head of taskList, while
 * the stop, pause and clear methods empty both collections. getInstance must be called before use
 * because it sets the static context and DAO that the tasks read.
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

public class DownloadManager {
	// 正在下载
	public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
	// 已完成
	public static final int DOWNLOAD_STATE_FINISH = 1;
	// 等待中
	public static final int DOWNLOAD_STATE_WAITING = 3;

	public static BookDAO bookDao;
	public static Context mContext;
	private static DownloadManager instance = null;
	private static final Object syncObj = new Object();

	/**
	 * Linear scan over the values in downloadFiles, returning true as soon as any registered file
	 * has this bookid; files leave the array on finish, failure, stop or clear, so false means
	 * none is queued or running.
	 */
	public synchronized boolean isDownloadTask(String strBookid) {
		boolean bret = false;
		DownloadFile task = null;
		for (int i = 0; i < downloadFiles.size(); i++) {
			task = downloadFiles.valueAt(i);
			if (task != null) {
				if (task.bookid.equals(strBookid)) {
					bret = true;
					break;
				}
			}
		}
		return bret;
	}

	private Handler mHandler;
	private volatile FileDownloader loader;

	private BaseGetHttpTask mTask = null;

	private ChapterOuterBean chapterOuterBean = null;
	private List<ChapterEntry> chapters = null;
	private ResultBean resultBean;

	/**
	 * Keyed by downloadID and read by DownloadTask.run under the manager's lock, since the start,
	 * stop and clear methods change it from other threads.
	 */
	private SparseArray<DownloadFile> downloadFiles = new SparseArray<DownloadFile>();
	/**
	 * 保存下载任务
	 */
	private ArrayList<DownloadTask> taskList = new ArrayList<DownloadTask>();

	/**
	 * 线程池创建线程处理下载任务
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	/**
	 * The static context and DAO are replaced on every call, even when the instance already
	 * exists, so running tasks use whatever context was passed last.
	 */
	public static DownloadManager getInstance(Context c) {
		mContext = c;
		bookDao = new BookDAO(c);
		if (instance == null) {
			synchronized (syncObj) {
				instance = new DownloadManager();
			}
		}
		return instance;
	}

	/**
	 * 私有化，以单例模式使用
	 */
	private DownloadManager() {

	}

	public void setHandler(Handler inhandler) {
		mHandler = inhandler;
	}

	/**
	 * The file is registered before the task is submitted so that run() can find it by id; a
	 * second file with the same downloadID overwrites the earlier entry.
	 */
	public synchronized void startDownload(DownloadFile df) {
		downloadFiles.put(df.downloadID, df);
		DownloadTask task = new DownloadTask(df.downloadID);
		taskList.add(task);
		executorService.submit(task);
		postMsgShowDownloadingAmin(true);
	}

	/**
	 * Empties the queue and downloadFiles, clears the saved shelf download state, stops the
	 * running download and replaces the pool with a fresh one.
	 */
	public synchronized void stopAllDownloadTask() {
		DownloadTask task = null;
		// Queued tasks are only removed here, not exited; the running transfer is stopped through
		// the shared loader below.
		while (taskList.size() != 0) {
			task = taskList.remove(0);
		}
		downloadFiles.clear();
		SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
		if (loader != null)
			loader.exit();
		// shutdownNow interrupts the worker and drops runnables not yet started, and a new pool is
		// created so later startDownload calls still have an executor.
		executorService.shutdownNow();
		executorService = Executors.newFixedThreadPool(1);
		postMsgShowDownloadingAmin(false);
	}

	/**
	 * 暂停下载线程
	 */
	public synchronized void pouseDownloadTask() {
		DownloadTask task = null;
		if (taskList.size() != 0) {
			// Every task's exit goes to the one shared loader, so this stops only the transfer
			// currently running.
			for (int i = 0; i < taskList.size(); i++) {
				task = taskList.get(i);
				task.exit();
			}
			taskList.clear();
			downloadFiles.clear();
			SharedprefUtil.save(mContext, "cache_book_shelf_download_state",
					null);
			postMsgShowDownloadingAmin(false);
		}
	}

	/**
	 * 返回下载任务大小
	 */
	public synchronized int getTaskSize() {
		if (taskList != null) {
			if (taskList.size() > 0) {
				return taskList.size();
			}
		}
		return 0;
	}

	/**
	 * Empties both collections without sending the animation message or touching the executor or
	 * the running loader; clearTaskList below does the same and also hides the animation.
	 */
	public synchronized void clearTask() {
		if (taskList != null) {
			if (taskList.size() > 0) {
				taskList.clear();
				downloadFiles.clear();
			}
		}
	}

	public synchronized void clearTaskList() {
		if (taskList != null) {
			if (taskList.size() > 0) {
				taskList.clear();
				downloadFiles.clear();
				postMsgShowDownloadingAmin(false);
			}
		}
	}

	/**
	 * Returns the chapter id sent to the server as chapter_id: 0 when the DAO's all-chapters
	 * download status is 0, otherwise a maximum chapter id taken from one of two DAO queries,
	 * chosen by whether the book's update_status is "1". A non-numeric bookid makes parseInt throw
	 * NumberFormatException.
	 */
	public int downloadChapterId(String bookid) {
		BookListEntry bookEntry;
		int state = bookDao.fetchBookChaptersAllDownloadStatus(bookid);
		if (state == 0) {
			return 0;
		} else {
			bookEntry = bookDao.fetchBookEntry(Integer.parseInt(bookid));
			if (bookEntry != null && bookEntry.getUpdate_status() != null
					&& bookEntry.getUpdate_status().equals("1")) {
				return bookDao.fetchBookChapterIdMax(bookid);
			} else {
				return bookDao.selectBookChapterIdMax(bookid);
			}

		}
	}

	/** 下载任务 */
	class DownloadTask implements Runnable {
		private int downloadId;

		public DownloadTask(int downloadId) {
			this.downloadId = downloadId;
		}

		public void exit() {
			if (loader != null)
				loader.exit();
		}

		public void run() {

			final DownloadFile downloadFile;
			synchronized (DownloadManager.this) {
				// Reading under the manager's lock because startDownload and the stop methods
				// change downloadFiles from other threads.
				downloadFile = downloadFiles.get(downloadId);
			}
			downloadFile.downloadState = DOWNLOAD_STATE_DOWNLOADING;
			final int id = downloadFile.downloadID;
			final String bookid = downloadFile.bookid;
			String path = downloadFile.path;
			final File saveDir = downloadFile.saveDir;
			// The chapter list request is issued on this worker thread before the file transfer
			// starts.
			getBookChapterList(bookid);
			try {
				long time1 = System.currentTimeMillis();
				// The last argument is 0 here, while the reader zip manager passes 1 and the
				// standalone DownloadTask passes 2.
				loader = new FileDownloader(mContext, bookid, path, saveDir, 1,
						false, 0);
				long time2 = System.currentTimeMillis();
				Log.v("time2-time1============", (time2 - time1) + "");
				loader.download(new DownloadProgressListener() {
					public void onDownloadSize(int filesize, int downloadsize) {

						Message msg;
						if (BookIndexActivity.handler != null) {
							msg = BookIndexActivity.handler
									.obtainMessage();
							msg.what = 3;
							// A file within one unit of its total counts as complete: with
							// filesize 1000, a downloadsize of 999 gives 1000 >= 1000 and finishes
							// the task.
							if ((downloadsize + 1) >= filesize) {
								finishTask(downloadFile);
							}
							// The same DownloadFile object is refreshed with the current sizes on
							// each report and sent as msg.obj to both screens.
							downloadFile.downloadID = id;
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							msg.obj = downloadFile;
							msg.sendToTarget();
						}

						if (DirectoryBookMarkActivity.refreshHandler != null) {
							msg = DirectoryBookMarkActivity.refreshHandler
									.obtainMessage();
							msg.what = 3;
							if ((downloadsize + 1) >= filesize) {
								// Both screens can reach finishTask for the same report, and the
								// state check inside it keeps the bookkeeping to a single run.
								finishTask(downloadFile);
							}
							downloadFile.downloadID = id;
							downloadFile.bookid = bookid;
							downloadFile.downloadSize = downloadsize;
							downloadFile.totalSize = filesize;
							msg.obj = downloadFile;
							msg.sendToTarget();
						}
						// The animation is hidden once the last queued task has been removed.
						if (taskList.size() == 0) {
							postMsgShowDownloadingAmin(false);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// The entry is always removed from downloadFiles and taskList; the rest of the
				// failure handling runs only when the bookshelf handler exists, which then gets
				// what=4 with size -1.
				synchronized (DownloadManager.this) {
					downloadFiles.remove(downloadId);
					// 清空
					if (taskList.size() > 0) {
						// With a one-thread pool, tasks run in submission order, so the running
						// task is the oldest entry at index 0.
						taskList.remove(0);
					}
				}
				if (BookIndexActivity.handler != null) {
					OtherUtils.deleteCacheBookShelfDownloadState(mContext,
							bookid);
					Message message = new Message();
					message.what = 4;
					message.getData().putString("bookid", bookid);
					message.getData().putInt("size", -1);
					BookIndexActivity.handler.sendMessage(message);
					if (taskList.size() == 0) {
						postMsgShowDownloadingAmin(false);
					}
				}
			}
		}
	}

	/**
	 * Completion bookkeeping for a finished file. It runs once, whichever screen's progress report
	 * reaches it first.
	 */
	private synchronized void finishTask(DownloadFile downloadFile) {
		// The check is on state rather than on presence in downloadFiles, so a second call for the
		// same file changes nothing.
		if (downloadFile.downloadState != DOWNLOAD_STATE_FINISH) {
			downloadFiles.remove(downloadFile.downloadID);
			if (taskList.size() > 0) {
				taskList.remove(0);
			}
			downloadFile.downloadState = DOWNLOAD_STATE_FINISH;
		}
	}

	/**
	 * Sends what=8 with the boolean "bShowAmin" to the bookshelf handler; nothing is sent when
	 * that handler is null.
	 */
	void postMsgShowDownloadingAmin(boolean bshow) {
		if (BookIndexActivity.handler != null) {
			Message msg = BookIndexActivity.handler.obtainMessage(8);
			msg.getData().putBoolean("bShowAmin", bshow);
			BookIndexActivity.handler.sendMessage(msg);
		}
	}

	public synchronized void getBookChapterList(final String bookid) {
		// The base host is read from shared preferences using an empty key and an empty default;
		// an empty result falls back to a fixed host.
		String baseURL = SharedprefUtil.get(mContext, "", "");
		String url = "";
		if (!"".equals(baseURL)) {
			url = "https://" + baseURL + "/mobile/data/menu";
		} else {
			url = "https://api.example:9090//mobile/data/menu";
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", bookid);
		params.put("is_new", true);
		// The same value also decides below whether the returned chapters are inserted fresh (0)
		// or added as an update.
		final int downMaxChapId = downloadChapterId(bookid);
		params.put("chapter_id", downMaxChapId);
		// The checksum is computed before its own key is added, so it covers only book_id, is_new
		// and chapter_id.
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);
        // The response bean classes are loaded by name for IccpParam; if one lookup throws
        // ClassNotFoundException, that class and all later ones stay null.
        Class cObj = null, mObj = null, dObj = null, iObj = null, rObj = null;
        try {
            cObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
            mObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
            dObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
            iObj = Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
            rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        IccpParam iccpParam = new IccpParam(params,cObj,mObj,dObj,iObj,null,rObj,false);
        // The lifecycle callbacks are empty and no progress dialog is shown; the response is
        // handled in the first runnable passed to execute.
        mTask = new BaseGetHttpTask(mContext, url, iccpParam) {

            @Override
            public void onPreStart() {

            }

            @Override
            protected String getWaitMessage() {
                return DownloadManager.mContext.getString(R.string.lodding);
            }

            @Override
            protected boolean isShowProgressDialog() {
                return false;
            }

            @Override
            public void onStateFinish(String tab, String objBean) {

            }

            @Override
            public void onStateError(String message) {

            }

        };
        mTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String flag = mTask.flag;
                    // A non-empty flag means the result is taken as a ResultBean; otherwise a
                    // ChapterOuterBean is expected.
                    if (!"".equals(flag) && !(flag == null) )
                    {
                        resultBean = (ResultBean) mTask.mResult;

                    } else
                    {
                        try {
                            Object obj = mTask.mResult;
                            if (obj instanceof ChapterOuterBean) {
                                chapterOuterBean = (ChapterOuterBean) obj;
                                resultBean = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("error", "class cast exception");
                        }
                        // resultBean ends as null on this branch whether or not the cast
                        // succeeded.
                        resultBean = null;
                    }

                    // A ResultBean response takes no action beyond the reset at the end.
                    if (resultBean != null)
                    {
                    } else if (chapterOuterBean != null
                            && chapterOuterBean.getChapter_list() != null
                            && chapterOuterBean.getChapter_list().size() > 0)
                    {
                        // The chapters list is an instance field reused across calls, so it is
                        // cleared before being refilled.
                        if (chapters == null) {
                            chapters = new ArrayList<ChapterEntry>();
                        }
                        if (chapters != null && chapters.size() > 0) {
                            chapters.clear();
                        }
                        List<ChapterBean> chapterList = chapterOuterBean
                                .getChapter_list();
                        for (int i = 0; i < chapterList.size(); i++)
                        {
                            // "&nbsp;" in titles becomes a space, the order number fills two
                            // constructor slots, and a non-numeric id throws into the outer catch,
                            // which drops the whole update silently.
                            ChapterEntry chapter = new ChapterEntry(bookid,
                                    chapterList.get(i).getTitle().replaceAll("&nbsp;", " "),
                                    chapterList.get(i).getOrder_number(),
                                    Integer.parseInt(chapterList.get(i).getId()),
                                    chapterList.get(i).getOrder_number(), 0);
                            chapters.add(chapter);
                        }
                        if (downMaxChapId == 0) {
                            bookDao.insertBookChapters(chapters);
                            bookDao.updateBookChaptersAllDownloadState(bookid);
                        } else {
                            bookDao.insertBookUpdateChapters(bookid, chapters);
                            bookDao.updateBookChaptersAllDownloadState(bookid);
                        }
                        bookDao.updateBookVersion(bookid,
                                chapterOuterBean.getVersion());
                        // When the book's zip already exists on disk, every chapter is marked
                        // downloaded through updateState.
                        String filenamedir = OtherUtils.getPublicPathDir(bookid);
                        boolean existZipFlag = OtherUtils.existSDLog(filenamedir
                                + bookid + ".zip");
                        if (existZipFlag) {
                            updateState(bookid);
                        }
                    }
                    {
                        // These fields are shared across calls, so they are cleared to keep the
                        // next request from seeing a stale bean.
                        resultBean = null;
                        chapterOuterBean = null;
                    }
                } catch (Exception e) {
                }
            }
        }, new Runnable() {

            @Override
            public void run() {

            }
        });

	}

	/**
	 * Sets every chapter's download flag to "1" and the book's download_status to "3".
	 */
	private void updateState(String bookid) {
		bookDao.updateBookAllChapterDownload(bookid, "1");
		ContentValues values = new ContentValues();
		values.put("download_status", "3");
		bookDao.updateBookInfoDownloadState(bookid, values);
	}
}
