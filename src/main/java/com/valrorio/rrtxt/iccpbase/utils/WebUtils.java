package com.valrorio.rrtxt.iccpbase.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类：以GET方式访问书籍服务器
 *
 */
public class WebUtils {
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 执行HTTP GET请求，参数拼接在url之后（名或值为空的参数被忽略）
	 * @return 响应内容；请求失败或响应码不是200时返回null
	 */
	public static String doGet(String url, Map<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			String query = buildQuery(params);
			if (query.length() > 0) {
				url = url + "?" + query;
			}
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return new String(out.toByteArray(), DEFAULT_CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 获取url的输入流（图片等文件），由调用者关闭
	 */
	public static InputStream getInputStream1(String url) throws IOException {
		return open(url).getInputStream();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static String buildQuery(Map<String, Object> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
			if (!StrUtils.areNotEmpty(name, value)) {
				continue;
			}
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(name).append("=").append(URLEncoder.encode(value, DEFAULT_CHARSET));
		}
		return query.toString();
	}
}
