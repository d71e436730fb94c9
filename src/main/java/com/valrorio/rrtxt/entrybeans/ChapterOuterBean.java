package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 书籍章节目录的数据bean
 *
 */
public class ChapterOuterBean {
	/* 书籍章节信息的版本 */
	private String version;
	/* 章节列表 */
	private List<ChapterBean> chapter_list;

	public String getVersion() {
		return version;
	}

	public List<ChapterBean> getChapter_list() {
		return chapter_list;
	}
}
