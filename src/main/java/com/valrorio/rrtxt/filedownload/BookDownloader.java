/*
 * Downloads the text of a book's chapters from the server and reports progress to the open
 * screens. startDownload registers a Downloader per book id in a static SparseArray guarded by the
 * class lock. It then queues work on a one-thread pool, so books download one after another in
 * submission order. Each task first asks the update endpoint whether the book changed and
 * refreshes the chapter list through requestChapterList when needed. It then fetches, in batches,
 * every chapter whose saved file is missing or empty, and removes its registry entry when done.
 * stopAll makes tasks quit at their next check.
 */
package com.valrorio.rrtxt.filedownload;

import android.os.Message;
import android.util.SparseArray;

import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.activity.ReadBookDirectoryActivity;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrys.BookEntry;
import com.valrorio.rrtxt.entrys.ChapterEntry;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloader {
	/**
	 * Registry of active downloads keyed by book id, shared by all instances. It is created on
	 * first use and read or changed only under the BookDownloader.class lock.
	 */
	public static SparseArray<Downloader> file_downloader_manager = null;
	public static ExecutorService bookThreadPool=Executors.newFixedThreadPool(1);
	private BookDAO bookDao;
	/**
	 * Per-instance cancel flag. startDownload clears it, so a new request after stopAll lets later
	 * tasks run again.
	 */
	private volatile boolean stop=false;
	
	public BookDownloader(BookDAO dao){
		this.bookDao=dao;
	}
	
	/**
	 * Progress record sent to the screens. count is the number of chapters queued for fetching,
	 * and downlaod_count is the number handled so far.
	 */
	public class Downloader{
		boolean exit = false;
		public int count = 0;
		public int downlaod_count = 0;
		
		int state = 0;
		
		public BookEntry book=null;
		
		
		public void exit(){
			this.exit = true;
		}
	}
	
	public void startDownload(final BookEntry book){
		stop=false;
		final Downloader bookdownloader;
		synchronized (BookDownloader.class) {
		// A book already in the registry is not queued twice. The check and the append share one
		// lock, so two callers cannot both register it.
		if(exists(book.getBookId()))
			return;
		
		if(file_downloader_manager==null)
			file_downloader_manager=new SparseArray<BookDownloader.Downloader>();
		
		bookdownloader=new Downloader();
		bookdownloader.book=book;
		
		file_downloader_manager.append(book.getBookId(), bookdownloader);
		}
		bookThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				// A task queued before stopAll is dropped here, and its registry entry is removed.
				if(stop){
					delete(book.getBookId());
					return;
				}
				String update_url = "http://api.novelapp.example:8088/mobile/book/update";
				Map<String, Object> params = new HashMap<String, Object>();
				// The parameter is the book id and the last known chapter id joined by an
				// underscore; for example, book 12 with last chapter 340 sends 12_340.
				params.put("params", book.getBookId()+"_"+book.getLastChapterId());
				String update_content=null;
				int try_number=0;
				// Up to three tries are made. When all return null, the book leaves the registry
				// and nothing is downloaded.
				while(update_content==null && try_number<3){
					update_content = WebUtils.doGet(update_url, params);
					try_number++;
				}
				if(update_content==null){
					delete(book.getBookId());
					return;
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(update_content);
					JSONArray update_books = jsonObject.getJSONArray("books");
					// An empty books array, or a first element without book_id, skips the version
					// checks.
					if (update_books.length()==0 || !update_books.getJSONObject(0).toString().contains("book_id")) {
						// No update entry for this book; only the chapter check below applies.
					}
					// 获取最后一个章节号 或版本信息   需要先取提示信息的版本号不一样   在获取章节信息 查看是否有新的章节
					else if (update_books.getJSONObject(0).getString("results").equals("no")) {
						// A changed version marks the book as having new chapters, stores the new
						// version and reloads the chapter list.
						if (update_books.getJSONObject(0).getInt("version") != book.getVersion()) {
							// 版本更新，需要更新章节
							book.setHasNew(1);
							book.setVersion(update_books.getJSONObject(0).getInt("version"));
							book.save(bookDao);
							// 更新书籍的目录列表
							requestChapterList(book);
						}
					}else if (update_books.getJSONObject(0).getString("results").equals("ok") ||book.getChapterCount(bookDao) > 0 && update_books.getJSONObject(0).getInt("last_chapter_number") != book.getChapterCount(bookDao)) {
						book.setHasNew(1);
						book.setVersion(update_books.getJSONObject(0).getInt("version"));
						book.save(bookDao);
						// 更新书籍的目录列表
						requestChapterList(book);
					}

					// This runs after every branch, so a book with no stored chapters always has
					// its list requested.
					if(bookDao.fetchChapterCount(book.getBookId())==0){
						//没有目录时自动更新目录
						requestChapterList(book);
					}
					
				} catch (JSONException e) {
					// A malformed reply is only logged. The download still goes ahead with
					// whatever chapters are stored.
					e.printStackTrace();
				}
				final SparseArray<ChapterEntry> chapters=bookDao.fetchChapters(book.getBookId());
				
				final ArrayList<ChapterEntry> chapter_dispose=new ArrayList<ChapterEntry>();
				for(int index=0;index<chapters.size();index++){
					File file_save_path=new File(OtherUtils.getChapterSavePath(chapters.get(index)));
					// Only chapters whose file is absent or zero bytes are queued, so finished
					// chapters are not fetched again.
					if(!file_save_path.exists() || file_save_path.length()<=0){
						chapter_dispose.add(chapters.get(index));
					}
				}
				
				bookdownloader.count=chapter_dispose.size();
				updateProgress(book);
				
				showDownloadingAmin(true);
				
				String url="http://content.novelapp.example/mobile/data/content/"+book.getBookId();
				int url_num=0;
				ArrayList<ChapterEntry> contents_id=new ArrayList<ChapterEntry>();
				for(int dispose_index=0;dispose_index<chapter_dispose.size();dispose_index++){
					if(stop){
						showDownloadingAmin(false);
						delete(book.getBookId());
						return;
					}
					// A missing registry entry means delete already ran for this book, and the
					// loop stops.
					if(get(chapter_dispose.get(dispose_index).getBookId())==null){
						break;
					}
					// 每次最多合并20个章节一起请求
					url=url+"/"+chapter_dispose.get(dispose_index).getChapterId();
					url_num++;
					contents_id.add(chapter_dispose.get(dispose_index));
					if(url_num>=20 || dispose_index>=chapter_dispose.size()-1){
						url=url+".html";
						url_num=0;
						String content=null;
						int try_num=0;
						while(content==null && try_num<3){
							content=WebUtils.doGet(url);
							try_num++;
						}
						// Resetting the url makes the next batch start from the bare book path.
						url="http://content.novelapp.example/mobile/data/content/"+book.getBookId();
						String[] contents=null;
						if(content!=null)
							contents=content.split("rrtxt_content_split");
						
						// The reply holds one piece per chapter, separated by rrtxt_content_split.
						// Pieces are saved in request order only when their number matches the
						// batch size.
						if(contents!=null && contents.length==contents_id.size()){
							for(int i=0;i<contents.length;i++){
								OtherUtils.saveChapterContent(contents_id.get(i), contents[i]);
								Downloader current=get(book.getBookId());
								if(current==null)
									break;
								current.downlaod_count++;
							}
						}
						else{
							// On a failed request or a count mismatch nothing is saved, but
							// downlaod_count still grows by the batch size so progress reaches
							// count. Those chapters stay empty and are queued again on the next
							// run.
							for(int i=0;i<contents_id.size();i++){
								Downloader current=get(book.getBookId());
								if(current==null)
									break;
								current.downlaod_count++;
							}
						}
						contents_id=new ArrayList<ChapterEntry>();
						updateProgress(book);
					}
				}
				// With nothing to fetch, the screens still receive one more progress message.
				if(chapter_dispose.size()==0){
					updateProgress(book);
				}
				
				showDownloadingAmin(false);
				delete(book.getBookId());
				
			}
		});
	}
	
	/**
	 * Replaces the stored chapter list of a book with the server's menu. Each chapter is stored
	 * unread, not downloaded and with site id 0. The chapter with the largest order number becomes
	 * the book's last chapter; for example, orders 1, 3, 2 with ids 101, 103, 102 give 103.
	 */
	public void requestChapterList(BookEntry book){
		SparseArray<ChapterEntry> chapters=new SparseArray<ChapterEntry>();
		try {
			
			String url = "http://api.novelapp.example:8088/mobile/data/menu";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("book_id",book.getBookId());
			params.put("is_new",true);
			String content = WebUtils.doGet(url, params);
			// A null reply leaves the stored chapters untouched.
			if(content==null)
				return;
 			JSONObject jsStr = new JSONObject(content);
 			JSONArray chapter_list=jsStr.getJSONArray("chapter_list");
				// 章节解析
				if (chapter_list != null && chapter_list.length()>0) {
					int max_order_number=0,last_read_chapter_id=0;
					for (int i = 0; i < chapter_list.length(); i++) {
						ChapterEntry c=new ChapterEntry();
						c.setBookId(book.getBookId());
						c.setChapterId(chapter_list.getJSONObject(i).getInt("id"));
						c.setDownloaded(0);
						c.setOrderNumber(chapter_list.getJSONObject(i).getInt("order_number"));
						c.setReaded(0);
						c.setSiteId(0);
						c.setTitle(chapter_list.getJSONObject(i).getString("title"));
						chapters.append(i, c);
						if(c.getOrderNumber()>max_order_number){
							max_order_number=c.getOrderNumber();
							last_read_chapter_id=c.getChapterId();
						}
					}
					// Old chapters are deleted only after the whole list has parsed, so a
					// JSONException part way through keeps the previous list.
					if (chapters != null && chapters.size() > 0) {
						bookDao.deleteAllChapter(book.getBookId());
						bookDao.insertChapters(chapters);
						book.setLastChapterId(last_read_chapter_id);
						book.save(bookDao);
					}
				}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Boolean exists(int book_id){
		synchronized (BookDownloader.class) {
			if(file_downloader_manager==null)
				return false;
			return (file_downloader_manager.get(book_id)!=null);
		}
	}
	
	public Downloader get(int book_id){
		synchronized (BookDownloader.class) {
			if(file_downloader_manager==null)
				return null;
			return file_downloader_manager.get(book_id);
		}
	}
	
	public int size(){
		synchronized (BookDownloader.class) {
			return file_downloader_manager==null ? 0 :file_downloader_manager.size();
		}
	}
	
	public void delete(int book_id){
		synchronized (BookDownloader.class) {
			// exists takes the same lock again, which Java monitors allow for the thread already
			// holding it.
			if(file_downloader_manager!=null && exists(book_id))
				file_downloader_manager.remove(book_id);
		}
	}
	
	/**
	 * Posts what 8 with a show boolean to the index screen's handler, if one is set.
	 */
	void showDownloadingAmin(boolean show){
		if(IndexActivity.myHandler!=null){
			Message msg = IndexActivity.myHandler.obtainMessage(8);
			msg.getData().putBoolean("show", show);
			IndexActivity.myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends the book's current Downloader, or null once it has been removed, to each screen
	 * handler that is set. The what codes are 10, 3 and 5 respectively.
	 */
	private void updateProgress(BookEntry bookEntry){
		if(IndexActivity.myHandler!=null){
			Message msg = IndexActivity.myHandler.obtainMessage(10);
			msg.obj = get(bookEntry.getBookId());
			msg.sendToTarget();
		}
		if(ReadBookDirectoryActivity.myHandler!=null){
			Message msg = ReadBookDirectoryActivity.myHandler.obtainMessage(3);
			msg.obj = get(bookEntry.getBookId());
			msg.sendToTarget();
		}
		
		if(ReadBookActivity.myHandler!=null){
			Message msg = ReadBookActivity.myHandler.obtainMessage(5);
			msg.obj = get(bookEntry.getBookId());
			msg.sendToTarget();
		}
	}
	
	public void stopAll(){
		// Takes effect at the start of a queued task or before the next chapter in a running one.
		// It does not interrupt a request already in progress.
		stop=true;
	}
}
