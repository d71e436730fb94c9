package com.valrorio.rrtxt;

/**
 * 服务器返回的出错信息：{"result":"error","msg":"..."}
 *
 */
public class ResultBean {
	/* 结果：error */
	private String result;
	/* 提示信息 */
	private String msg;

	public String getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}
}
