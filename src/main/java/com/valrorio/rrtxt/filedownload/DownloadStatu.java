/*
 * Plain holder for a book id, chapter id, download state and task ID.
 */
package com.valrorio.rrtxt.filedownload;

public class DownloadStatu {
	
	/** book_id */
	public String book_id;

	/** chapter_id */
	public String chapter_id;

	/** 下载状态 */
	public int downloadState;

	/** 下载任务ID */
	public int downloadID;
	
}
