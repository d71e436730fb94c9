/*
 * Signals with no arguments that a whole batch of image loads has finished.
 */
package com.valrorio.rrtxt.imageload;

/**
 * 此接口对于批量下载图片时很有用，在所有图片下载完毕的回调
 */
public interface MonitorImageLoadCallback {

	public void imageLoadFinished();
}
