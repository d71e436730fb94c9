package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍详情的数据bean
 *
 */
public class BookOuterBean {
	/* 结果：ok/error */
	private String result;
	/* 书籍信息 */
	private BookEntry book;

	public String getResult() {
		return result;
	}

	public BookEntry getBook() {
		return book;
	}
}
