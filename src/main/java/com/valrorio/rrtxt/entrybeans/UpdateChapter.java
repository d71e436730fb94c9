/*
 * Holds one book's update record as strings: result and message fields, the book id, chapter
 * count, latest chapter id and number, and version. No value is parsed or checked when set.
 */
package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍首页更新的实体的类
 *
 */
public class UpdateChapter {
	
	/**
	 * results and msgs are stored and returned unchanged; nothing in this class interprets them.
	 */
	private String results;
	private String msgs;
	/* 当前的书籍编号 */
	private String book_id;
	/* 当前的书籍章节的数量 */
	private String count;
	/* 当前的章节号 */
	private String last_chapter_id;
	/* 当前的书籍的版本 */
	private String version;
	/* 当前书籍的最近更新的章节号 */
	private String last_chapter_number;
	
	public String getResults() {
		return results;
	}
	public void setResults(String results) {
		this.results = results;
	}
	public String getMsgs() {
		return msgs;
	}
	public void setMsgs(String msgs) {
		this.msgs = msgs;
	}
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	/**
	 * The count is text, so comparing it with a local number needs a parse first.
	 */
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getLast_chapter_id() {
		return last_chapter_id;
	}
	public void setLast_chapter_id(String last_chapter_id) {
		this.last_chapter_id = last_chapter_id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLast_chapter_number() {
		return last_chapter_number;
	}
	public void setLast_chapter_number(String last_chapter_number) {
		this.last_chapter_number = last_chapter_number;
	}
	
}
