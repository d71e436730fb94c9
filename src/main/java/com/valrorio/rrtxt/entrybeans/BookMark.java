/*
 * Records a reading bookmark: the book, the current and previous chapter numbers, the page, an end
 * position in the chapter, the chapter title and when it was added. Every field is a String that
 * starts null and is stored as given by its setter.
 */
package com.valrorio.rrtxt.entrybeans;

/**
 * 当前的书签信息对象
 *
 */
public class BookMark {
	/* 当前的书籍编号 */
	private String book_id;
	/* 当前的阅读章节号 */
	private String book_chapter_num;
	/* 上次阅读的章节记录 */
	private String last_book_chapter_num;
	/* 当前书页的页号 */
	private String current_page;
	/* 当前的章节的地址位置  结束的下标的位置*/
	private String mmbBufferEnd;
	/* 当前书签的章节名称 */
	private String chaptertitle;
	/* 添加时间 */
	private String add_time;
	
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getBook_chapter_num() {
		return book_chapter_num;
	}
	public void setBook_chapter_num(String book_chapter_num) {
		this.book_chapter_num = book_chapter_num;
	}
	/**
	 * Not derived from book_chapter_num; moving to a new chapter requires setting both fields.
	 */
	public String getLast_book_chapter_num() {
		return last_book_chapter_num;
	}
	public void setLast_book_chapter_num(String last_book_chapter_num) {
		this.last_book_chapter_num = last_book_chapter_num;
	}
	public String getCurrent_page() {
		return current_page;
	}
	public void setCurrent_page(String current_page) {
		this.current_page = current_page;
	}
	/**
	 * The end position is held as text, so any use as a numeric index needs a parse first.
	 */
	public String getMmbBufferEnd() {
		return mmbBufferEnd;
	}
	public void setMmbBufferEnd(String mmbBufferEnd) {
		this.mmbBufferEnd = mmbBufferEnd;
	}
	public String getChaptertitle() {
		return chaptertitle;
	}
	public void setChaptertitle(String chaptertitle) {
		this.chaptertitle = chaptertitle;
	}
	public String getAdd_time() {
		return add_time;
	}
	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}
}
