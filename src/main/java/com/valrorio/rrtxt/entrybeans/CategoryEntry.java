package com.valrorio.rrtxt.entrybeans;

/**
 * 书籍分类
 *
 */
public class CategoryEntry {
	/* 分类编号 */
	private String id;
	/* 分类名称 */
	private String name;
	/* 分类下的书籍数量 */
	private String count;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCount() {
		return count;
	}
}
