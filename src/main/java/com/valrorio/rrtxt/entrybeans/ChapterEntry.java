package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍章节的实体类（数据库 bookchapter / bookchaptercache 表）
 *
 */
public class ChapterEntry {

	/* 书籍编号 */
	private String book_id;
	/* 章节名称 */
	private String title;
	/* 章节号，数据库里存的是章节序号 */
	private int chapter_number;
	/* 章节编号 */
	private int chapter_id;
	/* 章节序号 */
	private int order_number;
	/* 章节内容 */
	private String content;
	/* 章节状态 */
	private String status;
	/* 章节是否已下载 1:已下载 */
	private int download_flag;

	public ChapterEntry() {
	}

	public ChapterEntry(String book_id, String title, int chapter_number, int chapter_id,
			int order_number, int download_flag) {
		this.book_id = book_id;
		this.title = title;
		this.chapter_number = chapter_number;
		this.chapter_id = chapter_id;
		this.order_number = order_number;
		this.download_flag = download_flag;
	}

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getChapter_number() {
		return chapter_number;
	}

	public void setChapter_number(int chapter_number) {
		this.chapter_number = chapter_number;
	}

	public int getChapter_id() {
		return chapter_id;
	}

	public void setChapter_id(int chapter_id) {
		this.chapter_id = chapter_id;
	}

	public int getOrder_number() {
		return order_number;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getDownload_flag() {
		return download_flag;
	}

	public void setDownload_flag(int download_flag) {
		this.download_flag = download_flag;
	}
}
