package com.valrorio.rrtxt.filedownload;

import android.content.Context;

import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Downloads one file into saveDir in the calling thread and reports progress through
 * DownloadProgressListener. The bytes go to "<bookid>_<hash of url>.tmp" first, and the
 * filedownlog table records how far they got (as thread 1: every caller passes one thread), so a
 * later downloader for the same book and url resumes with a Range request. The finished file is
 * named by mode: 0 the whole book "<bookid>.zip", 1 a 10-chapter zip "<bookid>_<ceil(n/10)>.zip"
 * (n from its first "<n>.txt" entry), 2 the app upgrade file, named as the url's last part.
 */
public class FileDownloader {
	private BookDAO bookDao;
	private String bookid;
	private String downloadUrl;
	private File saveDir;
	private File tempFile;
	private int mode;
	private volatile boolean exit = false;

	/**
	 * threadNum and the boolean are taken as the callers pass them (1 and false); the file is
	 * always fetched by one thread.
	 */
	public FileDownloader(Context context, String bookid, String downloadUrl, File saveDir,
			int threadNum, boolean flag, int mode) {
		this.bookDao = new BookDAO(context);
		this.bookid = bookid;
		this.downloadUrl = downloadUrl;
		this.saveDir = saveDir;
		this.mode = mode;
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		tempFile = new File(saveDir, bookid + "_" + Integer.toHexString(downloadUrl.hashCode())
				+ ".tmp");
	}

	/**
	 * 开始下载，下载完成或exit()后返回，出错时抛出异常
	 */
	public void download(DownloadProgressListener listener) throws Exception {
		Map<Integer, Integer> data = bookDao.getFileDownData(bookid, downloadUrl);
		int downLength = 0;
		if (data.containsKey(1) && tempFile.exists()) {
			downLength = data.get(1);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// 断点续传：从已下载的位置继续
		if (downLength > 0) {
			conn.setRequestProperty("Range", "bytes=" + downLength + "-");
		}
		int code = conn.getResponseCode();
		if (code == 200) {
			downLength = 0;
		} else if (code != 206) {
			// 记录作废，下次从头下载
			bookDao.deleteFileLog(bookid, downloadUrl);
			conn.disconnect();
			throw new Exception("download failed, response code " + code);
		}
		int fileSize = downLength + conn.getContentLength();
		if (data.isEmpty()) {
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			map.put(1, 0);
			bookDao.saveDownPath(bookid, downloadUrl, map, fileSize);
		}
		RandomAccessFile file = null;
		InputStream in = null;
		try {
			file = new RandomAccessFile(tempFile, "rw");
			file.setLength(downLength);
			file.seek(downLength);
			in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			while (!exit && (len = in.read(buffer)) != -1) {
				file.write(buffer, 0, len);
				downLength += len;
				bookDao.updateDownLength(bookid, downloadUrl, 1, downLength);
				// Callers count a download done one byte short, so the last report waits until the
				// file has its name.
				if (downLength + 1 < fileSize) {
					listener.onDownloadSize(fileSize, downLength);
				}
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				try {
					if (file != null) {
						file.close();
					}
				} finally {
					conn.disconnect();
				}
			}
		}
		// 暂停时保留临时文件和下载记录，以便续传
		if (exit) {
			return;
		}
		if (downLength < fileSize) {
			throw new Exception("download broken at " + downLength + " of " + fileSize);
		}
		bookDao.deleteFileLog(bookid, downloadUrl);
		File saveFile = getSaveFile();
		// 按last_chapter_id下载的是新增章节，并入已有的整本zip
		if (mode == 0 && saveFile.exists() && downloadUrl.contains("last_chapter_id")) {
			File mergeFile = new File(saveDir, bookid + ".merge");
			OtherUtils.mergeZipFile(saveFile.getPath(), tempFile.getPath(), mergeFile.getPath());
			tempFile.delete();
			tempFile = mergeFile;
		}
		saveFile.delete();
		tempFile.renameTo(saveFile);
		listener.onDownloadSize(fileSize, fileSize);
	}

	private File getSaveFile() throws Exception {
		if (mode == 1) {
			ZipFile zip = new ZipFile(tempFile);
			String name = zip.entries().nextElement().getName();
			zip.close();
			int n = Integer.parseInt(name.substring(0, name.indexOf(".")));
			return new File(saveDir, bookid + "_" + (int) Math.ceil(n / 10.0) + ".zip");
		} else if (mode == 2) {
			return new File(saveDir, downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
		}
		return new File(saveDir, bookid + ".zip");
	}

	/**
	 * 停止下载
	 */
	public void exit() {
		this.exit = true;
	}
}
