package com.valrorio.rrtxt.filedownload;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valrorio.rrtxt.custom.CustomProgressDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the length of a download file and keeps it in fileSize. Callbacks are
 * passed as execute arguments as in BaseGetHttpTask: the first Runnable runs when a length was
 * read, the optional second one when not.
 */
public abstract class BaseDownloadTask extends AsyncTask<Runnable, Void, String> {
	private Context context;
	private String url;
	/** 下载文件的大小（字节），未取到时为0 */
	public int fileSize;
	private CustomProgressDialog progressDialog = null;

	/** 成功回调 */
	private Runnable nomalRunnable;
	/** 失败回调 */
	private Runnable errorRunnable;

	public BaseDownloadTask(Context context, String url) {
		super();
		this.context = context;
		this.url = url;
	}

	/**
	 * 提交请求前执行
	 */
	public abstract void onPreStart();

	/**
	 * 提交请求前设置显示的提示信息<br>
	 * 为空值时不显示等待框
	 * @return 提示信息
	 */
	protected abstract String getWaitMessage();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onPreStart();
		String str = getWaitMessage();
		if (!TextUtils.isEmpty(str)) {
			progressDialog = CustomProgressDialog.createDialog(context, false);
			progressDialog.setMessage(str);
			progressDialog.show();
		}
	}

	/**
	 * 以GET方式连接下载地址，读取文件长度
	 * @param params
	 *            第一个为成功回调，第二个（可选）为失败回调
	 */
	@Override
	protected String doInBackground(Runnable... params) {
		nomalRunnable = params[0];
		if (params.length > 1)
			errorRunnable = params[1];
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() == 200) {
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileSize > 0 ? String.valueOf(fileSize) : null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (!isCancelled()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result != null) {
				onStateFinish(result);
				nomalRunnable.run();
			} else {
				onStateError(result);
				if (errorRunnable != null)
					errorRunnable.run();
			}
		}
	}

	/**
	 * 取到文件大小后执行
	 * @param result
	 *            文件大小
	 */
	public abstract void onStateFinish(String result);

	/**
	 * 未取到文件大小时执行
	 */
	public abstract void onStateError(String result);

}
