/*
 * A singleton that returns image drawables from a memory cache of soft references. On a miss it
 * loads them on a three-thread pool, first from the SD card cache and then over HTTP, and delivers
 * each result to an ImageLoadCallback through a Handler. A cache key may carry FLAG plus a suffix,
 * so one URL can be cached per list position; the loader strips the suffix to get the URL to
 * fetch. Public methods synchronize on the instance, and worker threads take the same lock when
 * writing the cache.
 */
package com.valrorio.rrtxt.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valrorio.rrtxt.syncTask.HttpUtil;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

	public static final String FLAG = "POSITION-OF-LISTVIEW-";

	//上下文环境
	private static Context mContext;
	
	/**
	 * Shared by load and downLoadImage, so at most three fetches run at the same time.
	 */
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(3);
	
	//图片缓存<MAP>
	private Map<String, SoftReference<BitmapDrawable>> mImageCache = new WeakHashMap<String, SoftReference<BitmapDrawable>>();
	//AsyncImageLoader实例
	private static AsyncImageLoader asyncImageLoader;
	
	//单例模式
	public static AsyncImageLoader getInstance(Context context) {
		// Only the context from the first call is kept; later calls return the existing instance
		// and ignore their argument.
		synchronized (AsyncImageLoader.class) {
			if (asyncImageLoader == null) {
				asyncImageLoader = new AsyncImageLoader();
				mContext = context;
			}
		}
		return asyncImageLoader;
	}
	//清除当前list缓存中无用image缓存
	public synchronized void freeMemoryOfList(List<String> listViewItemUrls){
		for(int i=0;i<listViewItemUrls.size();i++){
			String url = listViewItemUrls.get(i);
			if(mImageCache!=null&&mImageCache.containsKey(url)){
				// The entry is removed whether or not its soft reference has been cleared.
				BitmapDrawable delDrawable = mImageCache.get(url).get();
				mImageCache.remove(url);
				if(delDrawable!=null){
					Bitmap bm = delDrawable.getBitmap();
					if(bm!=null&&!bm.isRecycled()){
						// A RuntimeException from recycle ends the whole method, so URLs later in
						// the list stay cached.
						try{
							bm.recycle();
						}catch(RuntimeException e){
						// Bitmap was set to be recycled. 
							return;
						}
					}
				}
			}		
		}

	}
	//清空所有Drawable
	public synchronized void freeMemory(){
		if(mImageCache!=null){
			Set<Entry<String, SoftReference<BitmapDrawable>>> cacheSet = mImageCache.entrySet();
			Iterator<Entry<String, SoftReference<BitmapDrawable>>> iterator = cacheSet.iterator();
			while(iterator.hasNext()){
				BitmapDrawable bitdrawable = iterator.next().getValue().get();
				// Entries whose soft reference was cleared, or whose bitmap is already recycled,
				// are skipped.
				if(bitdrawable==null||bitdrawable.getBitmap().isRecycled())
					continue;
				// A RuntimeException stops the recycling pass, but the map is still cleared below.
				try{
					bitdrawable.getBitmap().recycle();
				}catch(RuntimeException e){
					//Bitmap was set to be recycled.
					break;
				}
			}
			mImageCache.clear();
		}
	}
	
	//下载图片
	public synchronized void downLoadImage(final String imageUrl,final String cate,final String books,final String bookid){
		// A null or empty URL queues nothing.
		if(TextUtils.isEmpty(imageUrl)) return;
		mExecutorService.submit(new ImageDownLoader(imageUrl,cate,books,bookid));
	}
	
	class ImageDownLoader implements Runnable{
		
		private String imageUrl;
		
		private String cate;
		
		private String books;
		
		private String bookid;
		
		public ImageDownLoader(final String imgurl,final String cate,final String books,final String bookid){
			this.imageUrl = imgurl;
			this.cate = cate;
			this.books = books;
			this.bookid = bookid;
		}

		@Override
		public void run() {
			// No callback is passed, so nothing is told when this fetch ends.
			HttpUtil.downLoadImage(mContext, imageUrl, cate, books, bookid,null);
		}
		
	}
	//获取图片，先在memory中寻找，再到SDCard和HTTP，最后都用回调函数进行通知
	public synchronized BitmapDrawable load(final String imageUrl,final String cate,final String books,final String bookid, final ImageLoadCallback callBack) {
		//防止控指针
		if(TextUtils.isEmpty(imageUrl)) return null;
		BitmapDrawable drawable = null;
		//若内存中有缓存，则先返回
		if(mImageCache.containsKey(imageUrl)) {
			SoftReference<BitmapDrawable> softReference = mImageCache.get(imageUrl);
			// A cleared soft reference falls through to a fresh asynchronous load.
			if(softReference!=null&&softReference.get()!= null ) {
				drawable = softReference.get();
				return drawable;
			}
		}
		//否则使用线程池加载图片，异步显示
		mExecutorService.submit(new ImageLoader(imageUrl,cate,books,bookid,callBack));
		// Null means the drawable will arrive later through the callback.
		return null;
	}
	//加载图片（Runnable）
	class ImageLoader implements Runnable{
		
		private String imageUrl;

		private String imagekey;
		
		private String books;
		
		private String cate;
		
		private String bookid;

		private Handler mHandler;
		
		public ImageLoader(final String imagekey,final String cate,final String books,final String bookid,final ImageLoadCallback callBack){
			this.imagekey = imagekey;
			this.imageUrl = imagekey;
			//若是图片来自listview，则imagekey有特殊标识
			if(imagekey.indexOf(FLAG)>0){
				// The test is > 0, so a key that begins with FLAG is used whole as the URL.
				this.imageUrl = imagekey.substring(0, imagekey.indexOf(FLAG));
			}		
			this.cate = cate;
			this.books = books;
			this.bookid = bookid;
			// The constructor runs inside load on the caller's thread, so this Handler binds to
			// that thread's Looper and handleMessage runs there.
			this.mHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					//最后通知回调函数，返回图片显示
					if(callBack != null){
						synchronized(callBack){
							// The callback receives the full key, including any FLAG suffix, not
							// the stripped URL.
							callBack.imageLoaded((Drawable )msg.obj, ImageLoader.this.imagekey);
						}
					}
				}
			};
		}
		
		@Override
		public void run() {
			try{
				//在SD卡中寻找，然后从网络获取
				BitmapDrawable bitmapDrawable = new ImageSDCard().getDrawable(imageUrl,cate,books,bookid);
				if(bitmapDrawable == null){
					// The disk cache missed, so the image is fetched over HTTP.
					bitmapDrawable = HttpUtil.getImage(mContext, imageUrl,cate,books, bookid);
					if(bitmapDrawable != null){
						//load完成后，缓存Drawable的软引用
						synchronized (AsyncImageLoader.this) {
							mImageCache.put(this.imagekey, new SoftReference<BitmapDrawable>(bitmapDrawable));
						}
					}else{
						//图片没取到（缓存，网络都没有）
						Message message = mHandler.obtainMessage(0, null);
						// Neither the disk nor the network produced an image, so the callback is
						// sent a null drawable.
						mHandler.sendMessage(message);
					}
				}
				// Reached for both a disk hit and a network result; the drawable is cached under
				// the full key and posted to the callback.
				if(bitmapDrawable != null){
					//load完成后，缓存Drawable的软引用
					synchronized (AsyncImageLoader.this) {
						mImageCache.put(this.imagekey, new SoftReference<BitmapDrawable>(bitmapDrawable));
					}
					Message message = mHandler.obtainMessage(0, bitmapDrawable);
					mHandler.sendMessage(message);
				}
			} catch(OutOfMemoryError error){
				// On OutOfMemoryError the callback is called with a null drawable for this key.
				System.gc();
				// On OutOfMemoryError the callback gets a null drawable for this key.
				mHandler.sendMessage(mHandler.obtainMessage(0, null));
			}
		}
	}
}
