/*
 * Callback receiving a download's total size and amount downloaded so far.
 */
package com.valrorio.rrtxt.filedownload;

public interface DownloadProgressListener {
	public void onDownloadSize(int filesize,int downloadsize);
}
