package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 书籍列表的数据bean
 *
 */
public class BookListBean {
	/* 结果：ok/error */
	private String result;
	/* 符合条件的书籍总数 */
	private String count;
	/* 当前页的书籍 */
	private List<BookListEntry> books;

	public String getResult() {
		return result;
	}

	public String getCount() {
		return count;
	}

	public List<BookListEntry> getBooks() {
		return books;
	}
}
