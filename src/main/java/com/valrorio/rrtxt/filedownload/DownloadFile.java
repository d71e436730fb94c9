package com.valrorio.rrtxt.filedownload;

import java.io.File;

/**
 * 下载的文件对象
 * 
 */
public class DownloadFile {
	/**
	 * Key into the manager's task map.
	 */
	public int downloadID;// 下载编号
	/**
	 * One of the DOWNLOAD_STATE_* constants.
	 */
	public int downloadState;// 下载状态
	public int downloadSize;// 已下载的文件大小,就是已下载的长度
	public int totalSize;// 文件总大小，就是下载更新的文件长度
	public String downloadMode;
	public String path;//下载的路径
	public File saveDir;//保存的路径
	public String bookid;
}
