package com.valrorio.rrtxt.entrybeans;

import java.util.List;

/**
 * 热门搜索关键字的数据bean
 *
 */
public class KeywordListBean {
	/* 结果：ok/error */
	private String result;
	/* 关键字列表 */
	private List<KeywordEntry> keywords;

	public String getResult() {
		return result;
	}

	public List<KeywordEntry> getKeywords() {
		return keywords;
	}
}
