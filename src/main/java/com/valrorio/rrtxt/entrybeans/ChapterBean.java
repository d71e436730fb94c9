package com.valrorio.rrtxt.entrybeans;

/**
 * 目录中的一个章节
 *
 */
public class ChapterBean {
	/* 章节编号 */
	private String id;
	/* 章节名称 */
	private String title;
	/* 章节序号，从1开始 */
	private int order_number;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getOrder_number() {
		return order_number;
	}
}
