package com.valrorio.rrtxt.entrybeans;

/**
 * One book on the shelf with its download progress. id is the book's position on the shelf.
 */
public class BookEntryTemp {

	private int id;
	private BookListEntry entry;
	public int downloadSize;
	public int size;
	public int downloadState;

	public BookEntryTemp(int id, BookListEntry entry) {
		this.id = id;
		this.entry = entry;
	}

	public int getId() {
		return id;
	}

	public BookListEntry getEntry() {
		return entry;
	}
}
