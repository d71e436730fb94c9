/*
 * Static helpers for a book-reading app that keep small "&"-joined id lists in shared preferences,
 * turn a book record into a list entry and open its detail screen, and pick the next batch of
 * chapter ids from BookDAO. Chapter text passes through one fixed chain of regex filters (head br,
 * trailing br, CR/LF, br/p to CRLF, tag strip) before it is written under the rrTxt tree on
 * external storage; stringToFile and downloadFileReset both run that chain. The other helpers
 * read, count, check and merge zip archives, delete files and directories, and build rrTxt paths.
 * stringToFile locks on the class, and readZipText and mergeZipFile lock on the path String object
 * they are passed.
 */
package com.valrorio.rrtxt.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntry;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.iccpbase.utils.WebUtils;
import com.valrorio.rrtxt.index.books.BookDetailActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.tools.zip.ZipOutputStream;

public class OtherUtils {
	
	/**
	 * Starts false and is exposed through isReadFlag.
	 */
	private boolean readFlag = false;
	
	public boolean isReadFlag() {
		return readFlag;
	}

	static final int BUFFER = 20000;
    /**
     * Fetches the platform default on each verify call, so a default set later through
     * HttpsURLConnection.setDefaultHostnameVerifier is the one used.
     */
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
	
	/** 
	 * 根据网址获得图片 
	 */
	public static byte[] getImage(String urlpath) throws Exception{ 
	    // Reads the whole response into memory through readStream, so a read failure yields null
	    // rather than an exception.
	    return readStream(WebUtils.getInputStream1(urlpath)); 
	} 
	
	/** 
	 * 根据网址获得图片输入流
	 * @throws Exception 
	 */
	public static InputStream getImageByUrl(String urlpath) throws Exception{ 
	    return WebUtils.getInputStream1(urlpath); 
	} 
	
	/**
	 * The stored value is a list of entries joined by "&"; any entry that contains bookid as a
	 * substring is dropped, and the rest are joined again.
	 */
	public static void deleteCacheBookShelfDownloadState(Context context, String bookid){
		String cacheState=SharedprefUtil.get(context, "cache_book_shelf_download_state",null);
		StringBuffer buffer=new StringBuffer();
		if(cacheState!=null){
			List<String> temp=new ArrayList<String>();
			// For example "12_a&34_b" with bookid "12" leaves only "34_b".
			String[] states=cacheState.split("&");
			for(int i=0;i<states.length;i++){
				if(!states[i].contains(bookid)){
					temp.add(states[i]);
				}
			}
			
			if(temp.size()>0){
				for(int j=0;j<temp.size();j++){
					buffer.append(temp.get(j)).append("&");
				}
			}
			
			// The buffer ends with "&" exactly when something was kept, so the last separator is
			// cut off; when every entry was removed the key is saved as null.
			if(buffer.length()>0&&buffer.toString().endsWith("&")){
				SharedprefUtil.save(context, "cache_book_shelf_download_state", buffer.deleteCharAt(buffer.length()-1).toString());
			}else{
				SharedprefUtil.save(context, "cache_book_shelf_download_state", null);
			}
		}
	}
	
	/**
	 * 删除下载成功的图书ID--正反序
	 */
	public static void deleteBookIdPositiveReverse(Context context, String bookid){
		// This is the same filtering as deleteCacheBookShelfDownloadState, applied to the
		// "book_positive_reverse_flag" key, except that only entries equal to bookid are dropped.
		String cacheState=SharedprefUtil.get(context, "book_positive_reverse_flag",null);
		StringBuffer buffer=new StringBuffer();
		if(cacheState!=null){
			List<String> temp=new ArrayList<String>();
			String[] states=cacheState.split("&");
			for(int i=0;i<states.length;i++){
				if(!states[i].equals(bookid)){
					temp.add(states[i]);
				}
			}
			
			if(temp.size()>0){
				for(int j=0;j<temp.size();j++){
					buffer.append(temp.get(j)).append("&");
				}
			}
			
			if(buffer.length()>0&&buffer.toString().endsWith("&")){
				SharedprefUtil.save(context, "book_positive_reverse_flag", buffer.deleteCharAt(buffer.length()-1).toString());
			}else{
				SharedprefUtil.save(context, "book_positive_reverse_flag", null);
			}
		}
	}
	
	public static void jumpToBookDetail(Context context, BookListEntry bookEntry, String catetitle) {
		Intent intent = new Intent(context, BookDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("book_id", bookEntry.getBook_id());
		// With no caller title, the category name of the entry is used instead.
		if (catetitle==null) {
			bundle.putString("catetitle", bookEntry.getCategory_id().getName());
		} else {
			bundle.putString("catetitle", catetitle);
		}
		bundle.putString("book_image_url", bookEntry.getCoverimg());
		// Marks the detail screen as opened from a book list.
		bundle.putString("frombooklist", "yes");
		intent.putExtras(bundle);
		ActivityUtils.jump(context, intent);
	}
	
	/**
	 * Builds a favourite-list entry from a full book record; flag picks is_join "2" when true and
	 * "1" when false.
	 */
	public static BookListEntry resetBookEntry(BookEntry book, boolean flag){
		BookListEntry bookEntry = new BookListEntry();
		bookEntry.setBook_id(book.getBook_id());
		bookEntry.setTitle(book.getTitle().replaceAll("&nbsp;", " "));
		bookEntry.setCoverimg(book.getCoverimg());
		// A status equal to the literal 已完结 maps to "0", and any other status to "1".
		bookEntry.setStatus(book != null && book.getStatus().equals("已完结") ? "0" : "1");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The favourite time is the current local time in yyyy-MM-dd HH:mm:ss form.
		bookEntry.setFav_times(df.format(new Date()));
		bookEntry.setIs_favouite("1");
		bookEntry.setLast_chapter_number(book.getLast_chapter_number());
		bookEntry.setLast_chapter_id(book.getLast_chapter_id());
		if(flag){
			bookEntry.setIs_join("2");
		}else{
			bookEntry.setIs_join("1");
		}
		
		return  bookEntry;
	}
    /**
     * 从输入流中获取数据 
     * @param inStream 输入流
     * @return
     * @throws Exception 
     */
	public static byte[] readStream(InputStream inStream) throws Exception{
		// Copies the stream in 1024-byte chunks until read returns -1, then closes the input; any
		// exception during the copy returns null.
		try {
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while( (len=inStream.read(buffer)) !=-1){ 
				outstream.write(buffer, 0, len); 
			}
			outstream.close();
			inStream.close();
			return outstream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 章节下载--取章节
	 */
	public static String getChapterIdDownload(Context context, String bookid, int maxChapterNumDb, int totalChapterNum){
		BookDAO bookDao = new BookDAO(context);
		int chapterNum = 5;
		// Picks chapters maxChapterNumDb+1 up to five past it, capped at totalChapterNum; for
		// example 12 and 20 give chapters 13 to 17, while 18 and 20 give 19 and 20.
		if (maxChapterNumDb + chapterNum < totalChapterNum) {
			chapterNum = maxChapterNumDb + chapterNum;
		} else {
			chapterNum = totalChapterNum;
		}
		StringBuffer chapterIds = new StringBuffer();
		for(int i=maxChapterNumDb+1; i<=chapterNum; i++){
			int chapter = bookDao.fetchBookChapterId(bookid, i);
			chapterIds.append(chapter).append(",");
		}
		// The ids are joined with commas and the trailing comma is removed; when the loop appended
		// nothing (maxChapterNumDb already at or past the total) the result is null.
		return (chapterIds.toString()!=null && !"".equals(chapterIds.toString()))?chapterIds.deleteCharAt(chapterIds.length()-1).toString():null;
	}
	
	/**
	 * 章节下载--取章节--享看
	 */
	public static String getChapterIdDownloads(Context context, String bookid, int maxChapterNumDb, int totalChapterNum){
		BookDAO bookDao = new BookDAO(context);
		// Same as getChapterIdDownload but with a batch of ten, for example 3 and 50 give chapters
		// 4 to 13.
		int chapterNum = 10;
		if (maxChapterNumDb + chapterNum < totalChapterNum) {
			chapterNum = maxChapterNumDb + chapterNum;
		} else {
			chapterNum = totalChapterNum;
		}
		StringBuffer chapterIds = new StringBuffer();
		for(int i=maxChapterNumDb+1; i<=chapterNum; i++){
			int chapter = bookDao.fetchBookChapterId(bookid, i);
			// A zero id from the DAO is skipped instead of being put in the list.
			if(chapter != 0){
				chapterIds.append(chapter).append(",");
			}
		}
		return (chapterIds.toString()!=null && !"".equals(chapterIds.toString()))?chapterIds.deleteCharAt(chapterIds.length()-1).toString():null;
	}
	
	/**
	 * 判断存储卡是否存在
	 */
	public static boolean existSD(){
		boolean flag = false;
		// True only when external storage reports MEDIA_MOUNTED.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 判断存储卡是否存在
	 */
	public static boolean existSDLog(String logPath){
		boolean flag = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Also needs the given path to exist on that storage.
			File file = new File(logPath);
			if (file.exists()) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**正则过滤HTML所有标签
	 * @param html
	 * @return
	 */
	public static String replaceHtml(String html){
		// Removes comments first, then every remaining tag; "a<!--x-->b<i>c</i>" becomes "abc". A
		// comment that contains a "-" is left to the tag pattern, which ends at the first ">".
		String regEx = "<!--[^-]*-->";
		Pattern p = Pattern.compile(regEx);
		String mtemp = p.matcher(html).replaceAll("");
		String regExp = "<[^>]*>"; 
		Pattern pt = Pattern.compile(regExp);
		return pt.matcher(mtemp).replaceAll("");
	}
	
	/**
	 * 过滤头部多余的br或空格 <br/>
	 * @param str 要过滤的字符串
	 * @return
	 */
	public static String replaceHeadBr(String str){
		// Every ASCII space in the whole string is removed, not only the leading ones, so "<br />"
		// becomes "<br/>" and the pattern below can match it.
		String strtemp = str.replace(" ", "");
		// Case-insensitive leading run of br tags; "<br/><BR>text" becomes "text".
		Pattern p=Pattern.compile("^(<br\\s?\\/?>)*",Pattern.CASE_INSENSITIVE);
        return p.matcher(strtemp).replaceAll("");
	}
	
	
	/**
	 * 替换末尾之后的br <br/>
	 * @param str 要替换的字符串
	 * @return
	 */
	public static String replaceBr(String str){
		// Drops a run of br tags at the end together with any trailing whitespace; "text<br><br/>
		// " becomes "text".
		Pattern p=Pattern.compile("(<br\\s?\\/?>)*\\s*$",Pattern.CASE_INSENSITIVE);
        return p.matcher(str).replaceAll("");
	}
	
	/**
	 * 替换/r/n为空
	 * @return
	 */
	public static String replaceRn(String str){
		// Removes every CR and LF, so the only line breaks left later are those that replaceAllBr
		// makes from br and p tags.
		String regEx = "\r|\n";
		Pattern p=Pattern.compile(regEx);
		return p.matcher(str).replaceAll("");
	}
	
	/**
	 * 替换br和p标签为\r\n,两个&nbsp;为全角空格,并去除链接、实体及首尾多余空白
	 * @param str
	 * @return
	 */
	public static String replaceAllBr(String str){
		// Order matters here. br and p tags become "\r\n" before replaceHtml strips the other
		// tags, and pairs of "&nbsp;" become full-width spaces before s4 deletes every leftover
		// entity.
		String reg = "(?i)(<br.*?>+|<p.*?>+|</p>+|<br.*?/>+)";
		Pattern pat = Pattern.compile(reg);
		String s =  replaceHtml(pat.matcher(str).replaceAll("\r\n").replaceAll("&nbsp;&nbsp;", "　"));
		// Several CRLF in a row collapse to one, so three br tags in a row give one line break.
		String s1 = Pattern.compile("(\r\n)+").matcher(s).replaceAll("\r\n");
		String s2 = Pattern.compile("(?i)(<a .*?>.*?</a>)").matcher(s1).replaceAll("");
		// Removes text shaped like a www address ending in one of the listed suffixes.
		String s3 = Pattern.compile("(?i)www\\..+?\\.(org|cn|com|net|com\\.cn|me)").matcher(s2).replaceAll("");
		String s4 = Pattern.compile("(?i)(show_htm4\\(\\);|&\\w*?;)").matcher(s3).replaceAll("");
		// Strips line breaks at the start, then the last step strips any whitespace at the end.
		String s5 = Pattern.compile("^(\n|\r\n|\r)+").matcher(s4).replaceAll("");
		return Pattern.compile("(\\s)+$").matcher(s5).replaceAll("");
	}
	
	/**
	 * Synchronized on the class, so two chapter writes never run at once in this process; the
	 * target is rrTxt/books/<bookid>/<filename> on external storage.
	 */
	public static synchronized void stringToFile(String str, String bookid, String filename) {
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dir = new File(sdCard + File.separator + "rrTxt" + File.separator
				+ "books" + File.separator + bookid);
		// Creates the book directory, and any missing parent, before the file is made.
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder
				.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator)
				.append("books")
				.append(File.separator)
				.append(bookid)
				.append(File.separator)
				.append(filename);
		try {
			File file = new File(pathBuilder.toString());
			if(!file.exists()){
				file.createNewFile();
				wirteFile(file, str);
			}else{
				// An existing file is deleted and written again, so the new content fully replaces
				// the old.
				deleteFile(pathBuilder.toString());
				wirteFile(file, str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the cleaned text in the platform default charset; the order of the filters matters,
	 * because CR/LF are removed before br and p are turned into CRLF.
	 */
	private static void wirteFile(File file, String str){
		OutputStreamWriter write = null;
		try {
			write = new OutputStreamWriter(new FileOutputStream(
					file));
			BufferedWriter writer = new BufferedWriter(write);
			// Head br, trailing br, CR/LF, br/p to CRLF, then the final tag strip.
			String strtmp = replaceHeadBr(str);
			String strtm = replaceBr(strtmp);
			String strtep = replaceRn(strtm);
			String strTemp = replaceAllBr(strtep);
			String result = replaceHtml(strTemp);
			writer.write(result);
			writer.close();
			write.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (write != null) write.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the text of one zip entry with its lines joined and no separators; returns "" when
	 * the archive file is missing or has no such entry, and throws on I/O errors.
	 */
	public static String readZipText(String fileName, String inZipFileName) throws Exception{
		// Locks on the String object itself, so two calls wait on each other only when they pass
		// the same String instance.
		synchronized (fileName) {
			String returnString = "";
			File zip = new File(fileName);
			if (zip.exists()) {
				ZipFile zipFile = new ZipFile(fileName);
				try {
				ZipEntry zipEntry = zipFile.getEntry(inZipFileName);
				if (zipEntry != null) {
					// Decoded with the platform default charset, unlike mergeZipFile, which reads
					// UTF-8.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));
					StringBuffer sb = new StringBuffer();
					String line;
					while((line = bufferedReader.readLine())!=null){
						sb.append(line);
					}
					returnString = sb.toString();
				}
				} finally {
					zipFile.close();
				}
			}
			return returnString;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static int readZipSize(String fileName){
		// Counts every entry, directories included, using the Ant zip reader; a missing file or
		// any error gives 0.
		int indextemp=0;
		File zip = new File(fileName);
		try{
			if (zip.exists()) {
				org.apache.tools.zip.ZipFile zipFile = new org.apache.tools.zip.ZipFile(fileName);
				try {
				int i=0;
				Enumeration<org.apache.tools.zip.ZipEntry> entries = zipFile.getEntries();
				while(entries.hasMoreElements()){
					entries.nextElement();
					i++;
				}
				indextemp=i;
				} finally {
					zipFile.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return indextemp;
	}
	
	public static boolean isValidateZip(String fileName){
		boolean validate = false;
		File zip = new File(fileName);
		try {
			if (zip.exists()) {
				// Uses zip4j, which checks the archive structure; a missing file or an exception
				// gives false.
				net.lingala.zip4j.core.ZipFile zipfile = new net.lingala.zip4j.core.ZipFile(fileName);
				if (zipfile.isValidZipFile()) {
					validate = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			validate = false;
		}
		return validate;
	}
	
	@SuppressWarnings("unchecked")
	public static void mergeZipFile(String file1, String file2, String outFile)
			throws Exception {
		long timezip1 = System.currentTimeMillis();
		// Holds the lock on file1 while both archives are read and outFile is written.
		synchronized (file1) {
			org.apache.tools.zip.ZipFile zipFile1 = new org.apache.tools.zip.ZipFile(
					file1);
			org.apache.tools.zip.ZipFile zipFile2 = null;
			FileOutputStream fos = null;
			try {
			zipFile2 = new org.apache.tools.zip.ZipFile(
					file2);
			fos = new FileOutputStream(outFile);
			ZipOutputStream outZip = new ZipOutputStream(fos);
			org.apache.tools.zip.ZipEntry e = null;
			BufferedReader bufferedReader = null;
			String line;
			StringBuffer sb = null;
			String contents = null;

			/** 对第一个zip压缩文件进行操作 **/
			Enumeration<org.apache.tools.zip.ZipEntry> entries1 = zipFile1
					.getEntries();
			// Entries of file1 are copied first, then those of file2, each under its original
			// name; directory entries are skipped.
			while (entries1.hasMoreElements()) {
				e = entries1.nextElement();
				if (e.isDirectory())
					continue;
				// Each entry is decoded as UTF-8 and its lines are joined with no line breaks, so
				// the merged copy loses the original newlines.
				bufferedReader = new BufferedReader(new InputStreamReader(
						zipFile1.getInputStream(e), "UTF-8"));
				sb = new StringBuffer();
				while ((line = bufferedReader.readLine()) != null) {
					sb = sb.append(line);
				}
				contents = sb.toString();
				outZip.putNextEntry(new org.apache.tools.zip.ZipEntry(e
						.getName()));
				// Written back with the platform default charset.
				outZip.write(contents.getBytes());
			}

			/** 对第二个zip压缩文件进行操作 **/
			Enumeration<org.apache.tools.zip.ZipEntry> entries2 = zipFile2
					.getEntries();
			while (entries2.hasMoreElements()) {
				e = entries2.nextElement();
				if (e.isDirectory())
					continue;
				bufferedReader = new BufferedReader(new InputStreamReader(
						zipFile2.getInputStream(e), "UTF-8"));
				sb = new StringBuffer();
				while ((line = bufferedReader.readLine()) != null) {
					sb = sb.append(line);
				}
				contents = sb.toString();
				outZip.putNextEntry(new org.apache.tools.zip.ZipEntry(e
						.getName()));
				outZip.write(contents.getBytes());
			}

			// Closing the stream writes the central directory, which the archive needs to be
			// readable.
			outZip.closeEntry();
			outZip.close();
			} finally {
				zipFile1.close();
				if (zipFile2 != null) zipFile2.close();
				if (fos != null) fos.close();
			}
		}
		long timezip2 = System.currentTimeMillis();
		// Logs how long the merge took, in milliseconds.
		Log.v("timezip2-timezip1============", (timezip2 - timezip1) + "");
	}
	
	/**
	 * 判断ZIP中是否含有对应的条目
	 *
	 * @param fileName
	 *            ZIP文件名
	 * @param inZipFileName
	 *            ZIP里的文件名
	 * @return 如果存在则返回true,否则返回false
	 */
	public static boolean existSDZipFileEntry(String fileName, String inZipFileName) {
        boolean flag = false;
		try {
			File zip = new File(fileName);
			if (zip.exists()) {
				// True only when the archive exists and has an entry with exactly that name; an
				// IOException gives false.
				ZipFile zipFile = new ZipFile(fileName);
				ZipEntry zipEntry = zipFile.getEntry(inZipFileName);
				if (zipEntry != null) {
					flag = true;
				}
				zipFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 文件内容含有br或p标签时，过滤后重新写入该文件
	 * @param bookid
	 * @param chapter_num
	 * @param fileDir
	 */
	public void downloadFileReset(String bookid, String chapter_num, String fileDir){
		// Rewrites the file only when its text still holds br or p markers, running the same
		// filter chain as wirteFile.
		File file = new File(fileDir);
		StringBuffer strBuffer = new StringBuffer();
		if (file.exists()) {
			InputStream inputStream = null;
			OutputStreamWriter write = null;
			try {
				inputStream = new FileInputStream(fileDir);
				InputStreamReader inputReader = new InputStreamReader(inputStream);
				BufferedReader bufferReader = new BufferedReader(inputReader);
				String line = "";
				while ((line = bufferReader.readLine()) != null) {
					strBuffer.append(line);
				}
				// Lines are joined without breaks before the check, so the test looks at the whole
				// text.
				if(strBuffer.length()>0&&contansBr(strBuffer.toString())){
					deleteFile(fileDir);
					if(!file.exists()){
						file.createNewFile();
						write = new OutputStreamWriter(new FileOutputStream(
								file));
						BufferedWriter writer = new BufferedWriter(write);
						// Same order as wirteFile: head br, trailing br, CR/LF, br/p to CRLF, tag
						// strip.
						String strtm = replaceHtml(replaceAllBr(replaceRn(replaceBr(replaceHeadBr(strBuffer.toString())))));
						writer.write(strtm);
						writer.close();
						write.close();
					}
				}
				inputStream.close();
				inputReader.close();
				bufferReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (write != null) write.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Case-sensitive substring checks of a few fixed spellings; "<Br>" or a lone "<p>" do not
	 * count, but any "</p>" does. Null gives false.
	 */
	public static boolean contansBr(String content){
        if(content !=null && (content.contains("<br/>")||content.contains("<br />")||content.contains("<br>")
                ||content.contains("<br>")||content.contains("<BR>")||content.contains("<BR/>")||content.contains("</p>")))
        {
            return true;
        }else {
            return false;
        }

    }
	
	/**
	 * True when the file has at least one non-empty line; a file made only of line breaks gives
	 * false, because readLine drops the terminators.
	 */
	private boolean contentIsExist(String fileDir){
		File file = new File(fileDir);
		boolean flag = false;
		if (file.exists()) {
            StringBuffer strBuffer = new StringBuffer();
			try {
				InputStream inputStream = new FileInputStream(fileDir);
				InputStreamReader inputReader = new InputStreamReader(inputStream);
				BufferedReader bufferReader = new BufferedReader(inputReader);
				String line = "";
				while ((line = bufferReader.readLine()) != null) {
					strBuffer.append(line);
				}
				if(strBuffer.length() == 0) {
					flag = false;
				} else {
					flag = true;
				}
				inputStream.close();
				inputReader.close();
				bufferReader.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * 删除指定目录及其下的所有文件 
	 * @param sPath 要删除的路径目录
	 * @return
	 */
	public static boolean deleteDirectory(String sPath) {
		boolean result = false;
		//如果sPath不以文件分隔符结尾，自动添加文件分隔符
		String path = !sPath.endsWith(File.separator)? sPath + File.separator : sPath;
		File dirFile = new File(path);
		//如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return result;
		}
		boolean flag = true;
		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Deletes files and recurses into subdirectories, stopping at the first failure, so part
		// of the tree can be left behind.
		for (int i = 0; i < files.length; i++) {
			 //删除子文件
			if (files[i].isFile()) {
				flag = deleteFileSingle(files[i].getAbsolutePath());
				if (!flag) break;
			} else //删除子文件夹
			{
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		// The directory itself is removed only when all of its contents were.
		if (flag){
			//删除当前目录 
			if (dirFile.delete()) {
				result = true;
			 }
		}
		return result;
	} 
	
	/**
	 * 删除指定路径下的所有文件 
	 * @param sPath 要删除的路径目录
	 * @return
	 */
	public static boolean deleteDirectoryFiles(String sPath) {
		// Like deleteDirectory but keeps the top directory; an empty existing directory gives
		// true.
		boolean result = false;
		//如果sPath不以文件分隔符结尾，自动添加文件分隔符
		String path = !sPath.endsWith(File.separator)? sPath + File.separator : sPath;
		File dirFile = new File(path);
		//如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return result;
		}
		boolean flag = true;
		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			 //删除子文件
			if (files[i].isFile()) {
				flag = deleteFileSingle(files[i].getAbsolutePath());
				if (!flag) break;
			} else //删除子文件夹
			{
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		if (flag){
			result = flag;
		} 
		return result;
	}
	
	/**
	 * 删除目录下的所有子目录及文件
	 */
	public void del(String filepath) throws IOException {
		// Removes everything below filepath; the directory itself is deleted only when it was
		// already empty.
		File f = new File(filepath);// 定义文件路径
		if (f.exists() && f.isDirectory()) {// 判断是文件还是目录
			if (f.listFiles().length == 0) {// 若目录下没有文件则直接删除
				f.delete();
			} else {// 若有则把文件放进数组，并判断是否有下级目录
				File delFile[] = f.listFiles();
				int i = f.listFiles().length;
				for (int j = 0; j < i; j++) {
					if (delFile[j].isDirectory()) {
						// A subdirectory is emptied first, so the delete call after it can remove
						// it.
						del(delFile[j].getAbsolutePath());// 递归调用del方法并取得子目录路径
					}
					delFile[j].delete();// 删除文件
				}
			}
		}
	}
	
	/** 
	 * 删除单个文件 
	 * @param sPath 被删除文件的文件名 
	 * @return 单个文件删除成功返回true，否则返回false 
	 */ 
	public static boolean deleteFileSingle(String sPath) { 
		// The flag is true once an existing file was found and delete was called; the result of
		// delete itself is not checked.
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
		    file.delete();
		    flag = true;
		 }
		return flag; 
	} 
	
	/** 
	 * 删除单个文件 
	 * @param sPath 被删除文件的文件名 
	 * @return 单个文件删除成功返回true，否则返回false 
	 */ 
	public static boolean deleteFile(String sPath) { 
		boolean flag = false; 
		File file = null;
		StringBuilder pathBuilder = new StringBuilder();

		// A path that contains "pserson_logo" is taken as a name and mapped to
		// rrTxt/personlogo/<name>.png on external storage; any other path is used as given.
		if(sPath.contains("pserson_logo")){
			String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			pathBuilder
					.append(sdCard)
					.append(File.separator)
					.append("rrTxt")
					.append(File.separator)
					.append("personlogo")
					.append(File.separator)
					.append(sPath)
					.append(".png");
			file = new File(pathBuilder.toString());
		}else{
			file = new File(sPath);
		}

		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
		    file.delete();
		    flag = true;
		 }
		return flag;
	} 
	
	/**
	 * 获取日志的路径
	 * @param filename
	 * @return 日志路径目录
	 */
	public static String getLogPath(String filename) {
		// Gives rrTxt/log, with /filename added when it is non-empty.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard).append(File.separator).append("rrTxt").append(File.separator).append("log");
		if (filename != null && !"".equals(filename)) {
			buffer.append(File.separator).append(filename);
		}
		return buffer.toString();
	}
	/**
	 * 获取文件夹的路径
	 * @return 路径目录
	 */
	public static String getRrtxtPathDir() {
		// No trailing separator here, unlike getPublicPathFileDir.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt");
		return buffer.toString();
	}
	/**
	 * 若路径存在且不是目录，则重命名后删除该文件
	 * @param path
	 */
	public static void checkFileDirIsRead(String path){
		// When path names an existing regular file, it is renamed to path plus the current
		// milliseconds and then deleted, so the original name becomes free.
		try {
			File file = new File(path);
			String filedir = "";
			File newFile = null;
			if(file.exists()){
				boolean flag = file.isDirectory();
				if(!flag){
					filedir = path + System.currentTimeMillis();
					newFile = new File(filedir);
					file.renameTo(newFile);
					deleteFile(filedir);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取公用文件夹的路径
	 * @param bookid
	 * @return 路径目录
	 */
	public static String getPublicPathDir(String bookid) {
		// Ends with a separator; a null or empty bookid gives just the books directory.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator)
				.append("books")
				.append(File.separator);
		if (bookid != null && !"".equals(bookid)) {
			buffer.append(bookid)
			.append(File.separator);
		}
		return buffer.toString();
	}
	/**
	 * 获取公用文件夹的路径
	 * @param bookid
	 * @return 路径目录
	 */
	public static String getPublicPathTempDir(String bookid) {
		// Gives books/<bookid>/temp/ with no check on bookid, so a null id adds the text "null" as
		// a path segment.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator)
				.append("books")
				.append(File.separator)
				.append(bookid)
				.append(File.separator)
				.append("temp")
				.append(File.separator);

				
		return buffer.toString();
	}
	/**
	 * 获取公有文件夹的路径
	 * @param flag 为true时返回tmp文件夹, 否则返回tmps文件夹
	 * @return
	 */
	public static String getPublicReadPathDir(boolean flag) {
		// flag true gives books/tmp/, false gives books/tmps/.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator)
				.append("books")
				.append(File.separator);
		if(flag){
			buffer.append("tmp").append(File.separator);
		}else{
			buffer.append("tmps").append(File.separator);
		}
		return buffer.toString();
	}
	/**
	 * 获取公用文件夹的路径
	 * @param img
	 * @return 路径目录
	 */
	public static String getPublicPathDir1(String img) {
		// Gives rrTxt/<img>/, or rrTxt/ when img is null or empty.
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator);
		if (img != null && !"".equals(img)) {
			buffer.append(img)
			.append(File.separator);
		}
		return buffer.toString();
	}
	/**
	 * 获取公用文件夹的路径
	 * @return 路径目录
	 */
	public static String getPublicPathFileDir() {
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		StringBuffer buffer = new StringBuffer();
		buffer.append(sdCard)
				.append(File.separator)
				.append("rrTxt")
				.append(File.separator);
		return buffer.toString();
	}
	
	/** 
	  * ISO码转换成UTF-8，转换失败时返回原字符串
	  * @param str 要转换的字符串
	  * @return 转换后的字符串
	 */ 
	public static String ISOToInnerCode(String str){
		 if(str == null)
		  return null;
		 String convertedStr = str;
		 try{
			  // Takes each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, which
			  // undoes UTF-8 bytes that were read as Latin-1; only the converted string is
			  // trimmed, and on an exception the input comes back untrimmed.
			  convertedStr = new String(str.getBytes("ISO-8859-1"),"UTF-8").trim();
		 }catch(Exception e){
			
		 }
	   	  return convertedStr; 
	}
	
	/**
	 * 
	 * 1.首先bitmap的内部将给定的大小视为最小值。这样子才能确保图片的质量
	 * 计算高宽比和inSampleSize数量级之间的指数关系。
	 *
	 * 2.然后，方法会使用给定的最大内存限制和可能使用的最大像素容量。
	 * 所以如果当前的缩放比例符合条件的话，就使用当前值，然后循环左移(<<)一次。
	 * 
	 * @param options 指定的options
	 * @param minSideLength 最小边
	 * @param maxNumOfPixels 最大面积
	 * @return initial inSampleSize value.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		// Values up to 8 are rounded up to a power of two and larger ones up to a multiple of 8; 3
		// becomes 4, 5 becomes 8, 9 becomes 16, 17 becomes 24.
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * 获取一个初始化的sampleSize，它是基于传入的图片大小被缩放的。
	 * @param options 指定的options
	 * @param minSideLength 最小边
	 * @param maxNumOfPixels 图片可使用的最大面积
	 * @return
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// -1 means no pixel limit; otherwise the smallest factor that keeps w*h under the limit,
		// for example 1000x800 with 100000 gives ceil(sqrt(8)) = 3.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		// -1 means no side limit and uses 128; otherwise the largest factor that keeps both sides
		// at least minSideLength, for example 1000x800 with 200 gives min(5, 4) = 4.
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength),
						Math.floor(h / minSideLength));

		// With the example bounds 3 and 4 the ranges overlap, so this does not fire and the
		// side-based bound 4 is returned below.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	/**
	 * Sorts the array in place in ascending order and returns the same array; [3,1,2] becomes
	 * [1,2,3].
	 */
	public static int[] sequence(int[] subject){
		 // After each pass the largest remaining value sits at the end, so the inner loop stops
		 // one slot earlier each time.
		 for( int     i   = 0; i < subject.length -  1; i++){
		     for( int j = 0; j < subject.length - 1 - i; j++) {
			        if (subject[j] > subject[j +   1]) {
			            int temp = subject[j];
				        subject[j] = subject[j + 1];
				        subject[j + 1] = temp;
			        }
		     }
		 }
		 return subject;
	}
	
	 /**
   	 * 检测某ServiceName是否正在运行
   	 * @param mContext
   	 * @param className
   	 * @return true 表示正在运行，false表示没有运行
   	 */
   	public static boolean isServiceRunning(Context mContext, String className) {
               boolean isRunning = false;
               ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
               // Looks at no more than 30 running services, so a service outside that list is
               // reported as not running.
               List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
               if (!(serviceList.size()>0)) {
                    return false;
               }
               for (int i=0; i<serviceList.size(); i++) {
                     // Matches the full class name exactly.
                     if (serviceList.get(i).service.getClassName().equals(className)) {
                        isRunning = true;
                        break;
                     }
               }
              return isRunning;
}
   	
	/**
	 * 域名转换成IP
	 * @param url
	 * @return
	 */
	public static String domainToIpAddress(String url){
	    String str = null;
		try {
			// Resolves the host name; an UnknownHostException is printed and null is returned.
			InetAddress ip = InetAddress.getByName(url);
			// toString gives the host name, a slash, then the address, so skipping the name length
			// plus one leaves the address, to which ":9090" is added.
			str = ip.toString().substring((url.length()+1))+":9090";
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return str;
	}
	
}
