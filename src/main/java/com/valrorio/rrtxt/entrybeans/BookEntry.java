/*
 * Carries a book's basic data as a mutable bean: fields start null and are filled through the
 * six-argument constructor or one setter each, then read back through matching getters. Every
 * value except the category is kept as a String exactly as given, including counts, times and
 * chapter numbers, so callers must parse them. The category is a CategoryEntry held by reference,
 * and no method checks, trims or converts anything it stores.
 */
package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍实体对象（小说基础信息实体）
 * 
 */
public class BookEntry {
	/**
	 * 书籍编号
	 */
	private String book_id;
	/**
	 * 书名
	 */
	private String title;
	/**
	 * 简介
	 */
	private String intro;
	/**
	 * 作者名称
	 */
	private String author;
	/**
	 * 书籍封面
	 */
	private String coverimg;
	/**
	 * 连载状态
	 */
	private String status;
	/**
	 * 阅读次数
	 */
	private String read_times;
	/**
	 * 收藏次数
	 */
	private String fav_times;
	/**
	 * No getter or setter links this to coverimg, so the two cover values are set and read on
	 * their own and may differ.
	 */
	private String bookcover;
	/**
	 * 最近更新时间
	 */
	private String last_update_time;
	/**
	 * 最新的章节号
	 */
	private String last_chapter_number;
	/**
	 * 最新的章节名称
	 */
	private String last_chapter_title;
	/**
	 * 当前书籍的分类信息
	 */
	private CategoryEntry category;
	
	/**
	 * 爬虫网站名称
	 */
	private String source_site_name;
	/**
	 * 爬虫网站数量
	 */
	private String source_site_nums;
	/**
	 * 是否收藏 标示
	 */
	private String is_favouite;
	/**
	 * 最近更新的章节的编号
	 */
	private String last_chapter_id;
	
	/**
	 * 是否下载
	 */
	private String is_download;
	
	/**
	 * A plain string beside the CategoryEntry in category; setCategory and setCategory_new each
	 * change only their own field, so nothing keeps the two in step.
	 */
	private String category_new;
	
	/**
	 * Leaves every field null, for code that fills the bean through setters.
	 */
	public BookEntry() {
		super();
	}

	/**
	 * Fills just six fields; intro, author, counts, times, category and the flags stay null. The
	 * last two arguments are both strings, so swapping chapter number and chapter id still
	 * compiles: new BookEntry("12", "T", "c.jpg", "s", "30", "901") gives getLast_chapter_number()
	 * "30" and getLast_chapter_id() "901".
	 */
	public BookEntry(String book_id, String title, String coverimg,
			String status, String last_chapter_number, String last_chapter_id) {
		super();
		this.book_id = book_id;
		this.title = title;
		this.coverimg = coverimg;
		this.status = status;
		this.last_chapter_number = last_chapter_number;
		this.last_chapter_id = last_chapter_id;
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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCoverimg() {
		return coverimg;
	}

	public void setCoverimg(String coverimg) {
		this.coverimg = coverimg;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the raw string; a blank or non-numeric count reaches the caller unchanged.
	 */
	public String getRead_times() {
		return read_times;
	}

	public void setRead_times(String read_times) {
		this.read_times = read_times;
	}

	public String getFav_times() {
		return fav_times;
	}

	public void setFav_times(String fav_times) {
		this.fav_times = fav_times;
	}

	public String getBookcover() {
		return bookcover;
	}

	public void setBookcover(String bookcover) {
		this.bookcover = bookcover;
	}
	public String getLast_update_time() {
		return last_update_time;
	}
	public void setLast_update_time(String last_update_time) {
		this.last_update_time = last_update_time;
	}
	public String getLast_chapter_number() {
		return last_chapter_number;
	}
	public void setLast_chapter_number(String last_chapter_number) {
		this.last_chapter_number = last_chapter_number;
	}
	public String getLast_chapter_title() {
		return last_chapter_title;
	}
	public void setLast_chapter_title(String last_chapter_title) {
		this.last_chapter_title = last_chapter_title;
	}
	/**
	 * Returns the very CategoryEntry instance last set, not a copy, so edits to it show through
	 * this book.
	 */
	public CategoryEntry getCategory() {
		return category;
	}
	public void setCategory(CategoryEntry category) {
		this.category = category;
	}
	public String getSource_site_name() {
		return source_site_name;
	}
	public void setSource_site_name(String source_site_name) {
		this.source_site_name = source_site_name;
	}
	public String getIs_favouite() {
		return is_favouite;
	}
	public void setIs_favouite(String is_favouite) {
		this.is_favouite = is_favouite;
	}
	public String getSource_site_nums() {
		return source_site_nums;
	}
	public void setSource_site_nums(String source_site_nums) {
		this.source_site_nums = source_site_nums;
	}
	public String getLast_chapter_id() {
		return last_chapter_id;
	}
	public void setLast_chapter_id(String last_chapter_id) {
		this.last_chapter_id = last_chapter_id;
	}
	public String getIs_download() {
		return is_download;
	}
	public void setIs_download(String is_download) {
		this.is_download = is_download;
	}
	public String getCategory_new() {
		return category_new;
	}
	public void setCategory_new(String category_new) {
		this.category_new = category_new;
	}
}
