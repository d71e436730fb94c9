package com.valrorio.rrtxt.entrybeans;

/**
 * 排行榜分类的数据bean
 *
 */
public class RankCategoryBean {
	/* 结果：ok/error */
	private String result;
	/* 百度榜、其他榜、男生/女生榜 */
	private RankCategoryEntry rank_all_categorys;

	public String getResult() {
		return result;
	}

	public RankCategoryEntry getRank_all_categorys() {
		return rank_all_categorys;
	}
}
