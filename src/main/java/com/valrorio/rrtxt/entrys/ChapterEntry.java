/*
 * Holds one chapter of a book, identified by book id and chapter id, and writes it through
 * BookDAO. Numeric fields are stored as strings and read back as ints, with 0 when unset.
 */
package com.valrorio.rrtxt.entrys;

import android.content.ContentValues;

import com.valrorio.rrtxt.db.dao.BookDAO;

public class ChapterEntry {
	private String book_id;
	private String site_id;
	private String title;
	private String order_number;
	private String chapter_id;
	private String readed;
	private String downloaded;
	
	public int getBookId(){
		return book_id==null ? 0 :Integer.parseInt(book_id);
	}
	public void setBookId(int book_id) {
		this.book_id = String.valueOf(book_id);
	}
	public int getSiteId() {
		return site_id==null ? 0 :Integer.parseInt(site_id);
	}
	public void setSiteId(int site_id) {
		this.site_id = String.valueOf(site_id);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 获取章节所在书籍中的序号
	 * @return
	 */
	public int getOrderNumber(){
		return order_number==null ? 0 : Integer.parseInt(order_number);
	}
	/**
	 * 设置章节的序号
	 * @param order_number
	 */
	public void setOrderNumber(int order_number) {
		this.order_number = String.valueOf(order_number);
	}
	public int getChapterId() {
		return chapter_id==null ? 0 : Integer.parseInt(chapter_id);
	}
	public void setChapterId(int chapter_id) {
		this.chapter_id = String.valueOf(chapter_id);
	}
	/**
	 * readed and downloaded act as 0/1 flags; the chapter-list parser in the downloader starts
	 * both at 0.
	 */
	public int getReaded() {
		return readed==null ? 0 : Integer.parseInt(readed);
	}
	public void setReaded(int readed) {
		this.readed = String.valueOf(readed);
	}
	
	public int getDownloaded(){
		return downloaded==null ? 0 : Integer.parseInt(downloaded);
	}
	
	public void setDownloaded(int downloaded){
		this.downloaded=String.valueOf(downloaded);
	}
	
	/**
	 * 保存到数据库
	 */
	public void save(BookDAO dao){
		
		if(dao!=null){
			// An existing row for the same book and chapter id selects an update; otherwise the
			// whole entry is inserted. A null dao makes save do nothing.
			ChapterEntry chapterEntry=dao.fetchChapter(getBookId(), getChapterId());
			if(chapterEntry!=null){
				ContentValues v = new ContentValues ();
				v.put("book_id", getBookId());
				v.put("site_id", getSiteId());
				v.put("title", getTitle());
				v.put("chapter_id", getChapterId());
				// The order number is written under the column chapter_number.
				v.put("chapter_number", getOrderNumber());
				v.put("readed", getReaded());
				v.put("downloaded", getDownloaded());
				dao.updateChapter(getBookId(), getChapterId(), v);
			}
			else{
				dao.insertChapter(this);
			}
		}
	}
	
	
}
