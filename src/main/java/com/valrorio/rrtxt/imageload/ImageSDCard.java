/*
 * Caches images as files under external storage at cate/books/bookid/<MD5 of the URL without its
 * extension>.file, and treats any file ten days old or older as expired. saveImage copies a stream
 * into that file unless a fresh copy already exists; getDrawable decodes the file back and deletes
 * it if it cannot be decoded. Each instance also keeps a map of decoded drawables keyed by book
 * id, not by URL. isFileExist checks the same path and expiry as a static call, without decoding.
 */
package com.valrorio.rrtxt.imageload;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.valrorio.rrtxt.utils.MD5Util;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 图片SD缓存类
 */
public class ImageSDCard {
	
	/**
	 * Keyed by bookid, so within one instance every URL with that book id gets the first drawable
	 * stored.
	 */
	private HashMap<String, BitmapDrawable> mImageMap = new HashMap<String, BitmapDrawable>();
	
	//图片缓存过期时间
	private static final long EXPIRATION = 10 * 24 * 60 * 60 * 1000;
	
	//保存图片InputStream到SD Card相应路径缓存
	public String saveImage(final InputStream is,final String imgurl, final String cate, String books,String bookid)
	{
		// Returns null only when storage is unmounted; any other state is treated as usable.
		if (!isSDCardUseable()){
			return null;
		}
		else{
			String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			File f = new File(SDPATH + File.separator + cate + File.separator + books + File.separator + bookid);
			if(!f.exists() || !f.isDirectory()){
				// mkdirs also creates any missing parent directories.
				f.mkdirs();
			}
			//文件名取URL去掉扩展名的部分
			String fileName = imgurl.substring(0, imgurl.lastIndexOf("."));
			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append(SDPATH);
			pathBuilder.append(File.separator);
			pathBuilder.append(cate);
			pathBuilder.append(File.separator);
			pathBuilder.append(books);
			pathBuilder.append(File.separator);
			pathBuilder.append(bookid);
			pathBuilder.append(File.separator);
			pathBuilder.append(MD5Util.md5_code(fileName));
			pathBuilder.append(".");
			pathBuilder.append("file");
			File file = new File(pathBuilder.toString());
			// An expired file is deleted so that the write below replaces it.
			if(file.exists() && (System.currentTimeMillis() - file.lastModified()) >= EXPIRATION){
				file.delete();
			}
			// When an unexpired file already exists, the stream is not read and the existing path
			// is returned.
			if(!file.exists()){
				OutputStream os = null;
				try {
					//创建文件句柄
					file.createNewFile();
					BufferedInputStream bis = new BufferedInputStream(is);
				    os = new BufferedOutputStream(new FileOutputStream(file),50 * 1024);
				    byte[] b = new byte[50 * 1024];
				    while (true) {
				    	int count = bis.read(b);
				    	// read returns -1 at end of stream, which ends the copy.
				    	if (count <= 0) {
				    		break;
				    	}
				      os.write(b, 0, count);
				    }
				    os.flush();
				    os.close();
				    FileInputStream fileInputStream = new FileInputStream(file);
				    // The written file is decoded and remembered under bookid for later
				    // getDrawable calls on this instance.
				    BitmapDrawable drawable = new BitmapDrawable(fileInputStream);
				    fileInputStream.close();
				    addDrawable(bookid, drawable);
				} catch (IOException e) {
					e.printStackTrace();
					// When creating or writing the file fails, null is returned instead of a path.
					return null;
				} finally {
					try {
						// Closes the output when an exception skipped the close inside the try.
						if(os!=null) os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return file.getAbsolutePath();
		}
	}
	
	//添加Drawable至Map
	public void addDrawable(String key,BitmapDrawable drawable){
		// Only drawables holding a bitmap are stored.
		if(drawable!=null&&drawable.getBitmap()!=null) mImageMap.put(key, drawable);
	}
	
	//SD Card检查和获取Drawable
	public BitmapDrawable getDrawable(final String imgurl, final String cate, String books,String bookid)
	{
		if (!isSDCardUseable()) return null;

		FileInputStream fileInputStream = null;
		// A map hit is returned before any file or expiry check, whatever the URL.
		BitmapDrawable drawable = mImageMap.get(bookid);
		//首先在map中寻找
		if(drawable!=null){
			//若存在，判断存在性
			if(drawable.getBitmap()!=null){
				return drawable;
			}else{
				//若不存在，删除
				mImageMap.remove(bookid);
			}
		}
		String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		String fileName = imgurl.substring(0, imgurl.lastIndexOf("."));
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(SDPATH);
		pathBuilder.append(File.separator);
		pathBuilder.append(cate);
		pathBuilder.append(File.separator);
		pathBuilder.append(books);
		pathBuilder.append(File.separator);
		pathBuilder.append(bookid);
		pathBuilder.append(File.separator);
		pathBuilder.append(MD5Util.md5_code(fileName));
		pathBuilder.append(".");
		pathBuilder.append("file");
		File file = new File(pathBuilder.toString());
		//判断是否存在和过期
		if (file.exists() && (System.currentTimeMillis() - file.lastModified()) < EXPIRATION){
			try {
				//从文件中读取
				fileInputStream = new FileInputStream(file);
				drawable = new BitmapDrawable(fileInputStream);
				try{
					// A stream that cannot be decoded leaves a null bitmap, so getWidth throws
					// NullPointerException and the broken file is removed.
					drawable.getBitmap().getWidth();
				}catch(NullPointerException e){
					//图片无法解码，删除缓存文件
					OtherUtils.deleteFile(pathBuilder.toString());
					return null;
				}
				addDrawable(bookid, drawable);
				return drawable;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				try {
					if(fileInputStream!=null) fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the file is missing, expired or cannot be opened.
		return null;
	}
	//SD Card检查
	private synchronized boolean isSDCardUseable(){
		String state = Environment.getExternalStorageState();
		
		// Any state other than unmounted, for example read-only, counts as usable.
		return !state.equals(Environment.MEDIA_UNMOUNTED);
	}
	
	//SD Card检查，目标文件是否存在
	//<param> 0.URL 1.CATE 2.BOOKS 3.BOOKID
	//参见ImageSDCard的getDrawable()
	public static String isFileExist(final String imgurl, final String cate, String books,String bookid)
	{
		// Builds the same path as getDrawable, but only reports it when the file exists and is
		// less than ten days old.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) return null;
		
		String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		String fileName = imgurl.substring(0, imgurl.lastIndexOf("."));
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(SDPATH);
		pathBuilder.append(File.separator);
		pathBuilder.append(cate);
		pathBuilder.append(File.separator);
		pathBuilder.append(books);
		pathBuilder.append(File.separator);
		pathBuilder.append(bookid);
		pathBuilder.append(File.separator);
		pathBuilder.append(MD5Util.md5_code(fileName));
		pathBuilder.append(".");
		pathBuilder.append("file");
		File file = new File(pathBuilder.toString());
		if (file.exists() && (System.currentTimeMillis() - file.lastModified()) < EXPIRATION){
			return file.getAbsolutePath();
		}
		return null;
	}
}
