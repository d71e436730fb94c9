package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 排行榜子分类列表的数据bean
 *
 */
public class SubCateListBean {
	/* 结果：ok/error */
	private String result;
	/* 子分类列表 */
	private List<RankChildCateEntry> rank_sub_category;

	public String getResult() {
		return result;
	}

	public List<RankChildCateEntry> getRank_sub_category() {
		return rank_sub_category;
	}
}
