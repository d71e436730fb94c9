package com.valrorio.rrtxt.entrybeans;

/**
 * 版本升级查询的数据bean
 *
 */
public class UpgradeBean {
	/* 结果：ok有新版本/noupdate */
	private String result;
	/* 新版本说明 */
	private String content;
	/* 新版本下载地址 */
	private String url;

	public String getResult() {
		return result;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}
