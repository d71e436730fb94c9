/*
 * Pairs a Baidu ranking category's int id with its list of child categories; the id stays 0 and
 * the list null until set, and the getter hands back that same list.
 */
package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 百度 排行榜分类
 *
 */
public class BaiduCategoryEntry {

	/**
	 * 排行榜的 分类
	 */
	private int category_id;
	/**
	 * 子分类
	 */
	private List<RankChildCateEntry> sub_category_info;
	
	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public List<RankChildCateEntry> getSub_category_info() {
		return sub_category_info;
	}

	public void setSub_category_info(List<RankChildCateEntry> sub_category_info) {
		this.sub_category_info = sub_category_info;
	}

}
