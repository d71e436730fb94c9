package com.valrorio.rrtxt.entrybeans;

/**
 * 文件下载记录的实体类（数据库 filedownlog 表），一行记录一个下载线程的进度
 *
 */
public class FileDownLogEntry {

	/* 书籍编号 */
	private String bookid;
	/* 下载地址 */
	private String downpath;
	/* 下载线程编号 */
	private int threadid;
	/* 该线程已下载的长度 */
	private int downlength;
	/* 文件总长度 */
	private int totallength;

	public FileDownLogEntry() {
	}

	public FileDownLogEntry(String bookid, String downpath, int threadid, int downlength,
			int totallength) {
		this.bookid = bookid;
		this.downpath = downpath;
		this.threadid = threadid;
		this.downlength = downlength;
		this.totallength = totallength;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getDownpath() {
		return downpath;
	}

	public void setDownpath(String downpath) {
		this.downpath = downpath;
	}

	public int getThreadid() {
		return threadid;
	}

	public void setThreadid(int threadid) {
		this.threadid = threadid;
	}

	public int getDownlength() {
		return downlength;
	}

	public void setDownlength(int downlength) {
		this.downlength = downlength;
	}

	public int getTotallength() {
		return totallength;
	}

	public void setTotallength(int totallength) {
		this.totallength = totallength;
	}
}
