/*
 * Holds one book's stored state and writes it through BookDAO. Numeric fields are kept as strings:
 * they are set from ints and parsed back on read, and any field never set reads as 0. save chooses
 * between update and insert from the inDb flag or a count lookup. The chapter count is read lazily
 * from the DAO and cached until clearChapterCount is called.
 */
package com.valrorio.rrtxt.entrys;

import android.content.ContentValues;

import com.valrorio.rrtxt.db.dao.BookDAO;

import java.util.HashMap;

public class BookEntry {
	private String book_id;
	private String site_id;
	private String title;
	private String cover_img;
	private String status;
	private String last_read_time;
	private String last_read_chapter_id;
	private String last_read_chapter_content_position ;
	private String last_chapter_id;
	private String has_new;
	
	private String version;
	private String chapter_count;
	/**
	 * Extra key/value pairs kept only in memory. save does not write them, and getExtData returns
	 * null for a key never set.
	 */
	private HashMap<String, String> ext_data=new HashMap<String, String>();
	/**
	 * True once a save has written the row, or when a caller marks it. It lets save skip the
	 * existence lookup and go straight to an update.
	 */
	private boolean inDb=false;
	
	/**
	 * 获取书籍的bookid
	 * @return
	 */
	public int getBookId(){
		// An unset id reads as 0. The setter only stores String.valueOf of an int, so the parse
		// always receives digits.
		return book_id==null?0:Integer.parseInt(book_id);
	}
	/**
	 * 设置书籍的bookid
	 * @param book_id
	 */
	public void setBookId(int book_id) {
		this.book_id = String.valueOf(book_id);
	}
	
	/**
	 * 获取书籍的siteid
	 * @return
	 */
	public int getSiteId(){
		return site_id==null ? 0 : Integer.parseInt(site_id);
	}
	/**
	 * 设置书籍的siteid
	 * @param site_id
	 */
	public void setSiteId(int site_id) {
		this.site_id = String.valueOf(site_id);
	}
	
	/**
	 * 获取书籍的标题
	 * @return
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * 获取书籍封面图片的url
	 * @return
	 */
	public String getCoverImg() {
		return cover_img;
	}
	public void setCoverImg(String cover_img) {
		this.cover_img = cover_img;
	}
	/**
	 * 获取书籍的完结状态
	 * @return
	 */
	public int getStatus(){
		return status==null?0:Integer.parseInt(status);
	}
	public void setStatus(int status) {
		this.status = String.valueOf(status);
	}
	/**
	 * 最后一次阅读本书的时间
	 * @return
	 */
	public String getLastReadTime() {
		return last_read_time;
	}
	public void setLastReadTime(String last_read_time) {
		this.last_read_time = last_read_time;
	}
	
	/**
	 * 最后一次阅读本书时的chapterid,也就是最后一次阅读的章节的id
	 * @return
	 */
	public int getLastReadChapterId(){
		return last_read_chapter_id==null?0:Integer.parseInt(last_read_chapter_id);
	}
	public void setLastReadChapterId(int id) {
		last_read_chapter_id=String.valueOf(id);
	}
	
	/**
	 * 最后一次阅读本书时的chapter_content_position
	 * @return
	 */
	public int getLastReadChapterContentPosition(){
		return last_read_chapter_content_position==null?0:Integer.parseInt(last_read_chapter_content_position);
	}
	public void setLastReadChapterContentPosition(int position){
		last_read_chapter_content_position=String.valueOf(position);
	}
	
	/**
	 * 本书最新章节的chapter_id
	 * @return
	 */
	public int getLastChapterId(){
		return last_chapter_id==null?0:Integer.parseInt(last_chapter_id);
	}
	public void setLastChapterId(int count){
		last_chapter_id=String.valueOf(count);
	}
	
	/**
	 * 服务器端的本书相比于本地的书籍是否有新的章节
	 * @return
	 */
	public int getHasNew() {
		return has_new==null?0:Integer.parseInt(has_new);
	}
	public void setHasNew(int has_new) {
		this.has_new = String.valueOf(has_new);
	}
	/**
	 * 获取书籍的版本号
	 * @return
	 */
	public int getVersion() {
		return version==null?0:Integer.parseInt(version);
	}
	public void setVersion(int version) {
		this.version = String.valueOf(version);
	}
	/**
	 * 获取书籍的章节数量
	 * @param dao 
	 * @return
	 */
	public int getChapterCount(BookDAO dao){
		if(dao==null)return 0;
		// The count is fetched once and cached, so a later chapter insert or delete is not seen
		// until clearChapterCount runs. A null dao returns 0 without filling the cache.
		if(chapter_count==null){
			chapter_count=String.valueOf(dao.fetchChapterCount(getBookId()));
		}
		return Integer.parseInt(chapter_count);
	} 
	/**
	 * 清除章节数量的缓存
	 */
	public void clearChapterCount(){
		chapter_count=null;
	}
	
	/**
	 * 设置是否在数据库中
	 * @param inDb
	 */
	public void setInDb(boolean inDb){
		this.inDb=inDb;
	}
	/**
	 * 本书籍是否存在于数据库中
	 * @return
	 */
	public boolean isInDb(){
		return inDb;
	}
	
	public String getExtData(String key){
		return ext_data.get(key);
	}
	/** 
	 * 设置某个key的额外数据
	 * @param key
	 * @param value
	 */
	public void setExtData(String key,String value){
		ext_data.put(key, value);
	}
	
	/**
	 * 保存bookentry至数据库
	 * @param dao
	 * @return 插入或更新的结果，dao为空时为0
	 */
	public long save(BookDAO dao){
		
		long id=0;
		if(dao!=null){
			
			// Update when the flag says the row exists or the DAO reports at least one row for
			// this book id. A fresh entry therefore costs one count query before its insert.
			if(isInDb() || dao.fetchBookCount(getBookId())>0){
				// The cached chapter count and ext_data are not among the written columns.
				ContentValues v = new ContentValues();
				v.put("book_id", getBookId());
				v.put("site_id", getSiteId());
				v.put("title",getTitle());
				v.put("cover_img",getCoverImg());
				v.put("status", getStatus());
				v.put("last_read_time", getLastReadTime());
				v.put("last_chapter_id", getLastChapterId());
				v.put("last_read_chapter_id", getLastReadChapterId());
				v.put("last_read_chapter_content_position", getLastReadChapterContentPosition());
				v.put("has_new", getHasNew());
				v.put("version", getVersion());
				
				// The flag is set before updateBook runs, whatever the update returns.
				setInDb(true);
				id=dao.updateBook(getBookId(), v);
			}
			else{
				id=dao.insertBook(this);
				// Only a positive insert id marks the entry as stored. A failed insert leaves the
				// flag false, so the next save checks the database again.
				if(id>0){
					setInDb(true);
				}
			}
		}
		
		return id;
	}
	
}
