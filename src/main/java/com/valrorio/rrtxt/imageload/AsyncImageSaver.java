/*
 * A singleton that writes image streams into the SD card cache on one background thread, so saves
 * run one after another in the order they were submitted. Each stream is closed once its save
 * ends, whether it succeeded or not, so the caller hands the stream over and must not close or
 * reuse it.
 */
package com.valrorio.rrtxt.imageload;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageSaver {
	
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	//AsyncImageSaver实例
	private static AsyncImageSaver asyncImageSaver;
	
	//单例模式
	public static AsyncImageSaver getInstance(){
		synchronized (AsyncImageSaver.class) {
			if(asyncImageSaver == null){
				asyncImageSaver = new AsyncImageSaver();
			}
		}
		return asyncImageSaver;
	}
	//保存图片到SD缓存
	public synchronized void saveImage(final InputStream is,final String fileName,final String cate,final String books,final String bookid){
		// The stream is read later on the worker thread, not during this call.
		mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					new ImageSDCard().saveImage(is, fileName, cate, books, bookid);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
