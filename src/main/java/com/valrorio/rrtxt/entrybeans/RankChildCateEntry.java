package com.valrorio.rrtxt.entrybeans;

/**
 * 排行榜的子分类
 *
 */
public class RankChildCateEntry {
	/* 子分类编号 */
	private int sub_id;
	/* 子分类名称 */
	private String sub_category_name;

	public int getSub_id() {
		return sub_id;
	}

	public String getSub_category_name() {
		return sub_category_name;
	}
}
