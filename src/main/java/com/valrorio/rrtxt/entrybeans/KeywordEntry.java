package com.valrorio.rrtxt.entrybeans;

/**
 * 搜索关键字
 *
 */
public class KeywordEntry {
	/* 关键字 */
	private String name;

	public String getName() {
		return name;
	}
}
