package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 书城分类列表的数据bean
 *
 */
public class CategoryListBean {
	/* 结果：ok/error */
	private String result;
	/* 分类列表 */
	private List<CategoryEntry> category;

	public String getResult() {
		return result;
	}

	public List<CategoryEntry> getCategory() {
		return category;
	}
}
