/*
 * Runnable that downloads one file with a given thread count and reports progress to the
 * update-version screen's handler. An id of -1 yields what=5 messages; any other id yields what=3
 * with the id and bookid. Failures are reported to the bookshelf handler with size -1. exit may be
 * called from another thread, which is why the loader and the stop flag are volatile.
 */
package com.valrorio.rrtxt.filedownload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.login.UpdateVersionActivity;

import java.io.File;

public class DownloadTask implements Runnable {
	private Context context;
	private String path;
	private File saveDir;
	private volatile FileDownloader loader;
	private volatile boolean stopped;
	private int	threads;
	private int	id;//下载任务ID
	private String bid;//书籍ID

	public DownloadTask(Context context, int id, String bookid, String path,
			File saveDir, int threads) {
		this.context = context;
		this.id = id;
		this.bid = bookid;
		this.path = path;
		this.saveDir = saveDir;
		this.threads = threads;
	}

	public void run() {
		try {
			loader = new FileDownloader(context, bid, path, saveDir, threads,
					false, 2);
			// An exit arriving before the transfer starts sets stopped, so the download is
			// skipped; an exit that comes after this point reaches the loader directly.
			if (stopped) {
				return;
			}
			loader.download(new DownloadProgressListener() {
				public void onDownloadSize(int filesize, int size) {

					Handler handler = UpdateVersionActivity.handler;
					if (handler != null) {
						Message msg = new Message();
						if (id == -1) {
							msg.what = 5;
						} else {
							msg.what = 3;
							msg.getData().putInt("id", id);
							msg.getData().putString("bookid", bid);
						}
						// The completion flag needs an exact match, so a report one unit short of
						// filesize is not marked complete here.
						if (size == filesize) {
							msg.getData().putInt("downloadstate", 1);
						}
						msg.getData().putInt("filesize", filesize);
						msg.getData().putInt("size", size);
						handler.sendMessage(msg);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (BookIndexActivity.handler != null) {
				Message msg = new Message();
				if (id == -1) {
					msg.what = 5;
				} else {
					msg.what = 4;
					msg.getData().putString("bookid", bid);
				}
				msg.getData().putInt("size", -1);
				BookIndexActivity.handler.sendMessage(msg);
			}
		}
	}

	public void exit() {
		stopped = true;
		if (loader != null)
			loader.exit();
	}
}
