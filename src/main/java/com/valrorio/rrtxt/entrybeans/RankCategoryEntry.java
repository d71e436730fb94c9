/*
 * Groups the ranking categories: one BaiduCategoryEntry plus two lists of general categories, the
 * other rankings and the sex-based rankings. All three are held by reference and are null until
 * set.
 */
package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 *  包含的排行榜的类别
 *
 */
public class RankCategoryEntry {
	/**
	 * 百度的排行榜的类别
	 */
	private BaiduCategoryEntry baidu_category;
	/**
	 * 其他的排行榜的类别
	 */
	private List<GenerCategoryEntry> other_catergory;
	/**
	 * 男生/女生 排行榜 
	 */
	private List<GenerCategoryEntry> sex_category;
	
	
	public List<GenerCategoryEntry> getSex_category() {
		return sex_category;
	}

	public void setSex_category(List<GenerCategoryEntry> sex_category) {
		this.sex_category = sex_category;
	}

	public BaiduCategoryEntry getBaidu_category() {
		return baidu_category;
	}

	public void setBaidu_category(BaiduCategoryEntry baidu_category) {
		this.baidu_category = baidu_category;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object.
	 */
	public List<GenerCategoryEntry> getOther_catergory() {
		return other_catergory;
	}

	public void setOther_catergory(List<GenerCategoryEntry> other_catergory) {
		this.other_catergory = other_catergory;
	}

	
}
