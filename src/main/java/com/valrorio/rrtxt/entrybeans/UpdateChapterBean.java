/*
 * Wraps a list of UpdateChapter records; the getter returns the same list reference the setter
 * stored.
 */
package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 首先更新的数据bean
 *
 */
public class UpdateChapterBean {
	
	private List<UpdateChapter> books;

	public List<UpdateChapter> getBooks() {
		return books;
	}

	public void setBooks(List<UpdateChapter> books) {
		this.books = books;
	}
	
	
}
