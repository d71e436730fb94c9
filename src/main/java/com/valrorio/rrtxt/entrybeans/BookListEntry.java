/*
 * Describes one book row in a list together with its local favourite and download state, as a
 * mutable bean with one getter and setter per field and no checks. No constructor is declared, so
 * a new instance has all String fields and category_id null, while chap_down_state and version
 * start at 0. Most values, counts and flags included, are strings kept as given.
 */
package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍列表的 实体类
 *
 */
public class BookListEntry {
    
	/* 书籍编号 */
    private String book_id;
    /**
     * 书籍名称
     */
    private String title;
    /**
     * 书籍简介
     */
    private String intro;
    /**
     * 连载状态
     */
    private String update_status;
    /**
     * 当前的收藏的个数
     */
    private String fav_times;
    /**
     * 当前的书籍是否收藏
     */
    private String is_favouite;
    /* 作者名称 */
    private String author;
    /* 设置封面 */
    private String coverimg;
    /* 当前书籍更新的状态 例如：连载中 */
    private String status;
    /* 当前的最有的章节数目 */
    private String last_chapter_number;
    /**
     * 最近更新的章节的编号
     */
    private String last_chapter_id;
    /**
     * 当前书籍的类别
     */
    private CategoryEntry category_id;
    /**
     * 当前书籍是否已经下载
     */
    private String is_download;
    /**
     * 当前书籍下载那个模式的编号 下载的模式：全本下载、缓存下载
     */
    private String download_mode;
    /**
     * 当前书籍章节下载的状态
     */
    private int chap_down_state;
    /**
     * 当前是在碎片中
     */
    private String is_join;
    /**
     * 当前书籍下载的最后章节
     */
    private String download_last_chapter_id;
    /**
     * 当前的书籍章节信息的版本
     */
	private int version;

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

    /**
     * update_status and status are separate fields with separate setters; setting one leaves the
     * other untouched, so a caller reads whichever was filled.
     */
    public String getUpdate_status() {
        return update_status;
    }

    public void setUpdate_status(String update_status) {
        this.update_status = update_status;
    }

    public String getFav_times() {
        return fav_times;
    }

    public void setFav_times(String fav_times) {
        this.fav_times = fav_times;
    }

    public String getIs_favouite() {
        return is_favouite;
    }

    public void setIs_favouite(String is_favouite) {
        this.is_favouite = is_favouite;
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

	public String getLast_chapter_number() {
		return last_chapter_number;
	}

	public void setLast_chapter_number(String last_chapter_number) {
		this.last_chapter_number = last_chapter_number;
	}

	public String getLast_chapter_id() {
		return last_chapter_id;
	}

	public void setLast_chapter_id(String last_chapter_id) {
		this.last_chapter_id = last_chapter_id;
	}

	/**
	 * Despite its name this returns a whole CategoryEntry, the same instance passed to the setter,
	 * not a numeric or string id.
	 */
	public CategoryEntry getCategory_id() {
		return category_id;
	}

	public void setCategory_id(CategoryEntry category_id) {
		this.category_id = category_id;
	}

	public String getIs_download() {
		return is_download;
	}

	public void setIs_download(String is_download) {
		this.is_download = is_download;
	}

	/**
	 * Kept as free text; the bean does not limit which mode codes may be stored.
	 */
	public String getDownload_mode() {
		return download_mode;
	}

	public void setDownload_mode(String download_mode) {
		this.download_mode = download_mode;
	}
	/**
	 * An int that defaults to 0, so an instance whose state was never set cannot be told apart
	 * from one explicitly set to 0.
	 */
	public int getChap_down_state() {
		return chap_down_state;
	}
	public void setChap_down_state(int chap_down_state) {
		this.chap_down_state = chap_down_state;
	}
	public String getIs_join() {
		return is_join;
	}
	public void setIs_join(String is_join) {
		this.is_join = is_join;
	}
	/**
	 * Independent of last_chapter_id; comparing the two is left to callers, since nothing here
	 * updates one when the other changes.
	 */
	public String getDownload_last_chapter_id() {
		return download_last_chapter_id;
	}
	public void setDownload_last_chapter_id(String download_last_chapter_id) {
		this.download_last_chapter_id = download_last_chapter_id;
	}
	/**
	 * Also defaults to 0 when unset; any int, negative included, is accepted by the setter.
	 */
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
