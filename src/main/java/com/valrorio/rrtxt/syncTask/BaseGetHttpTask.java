/*
 * Runs one GET request off the main thread and parses the JSON reply into mResult, choosing the
 * parser from the reply's content and then the URL. onPreExecute may show a progress dialog,
 * doInBackground fetches and parses, and onPostExecute dismisses the dialog and then calls either
 * onStateFinish with the success Runnable or onStateError with the failure Runnable. mResult and
 * flag are written on the worker thread and read by subclasses in onStateFinish. While the dialog
 * is enabled, the context is cast to Activity.
 */
package com.valrorio.rrtxt.syncTask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.iccpbase.utils.JsonUtils;
import com.valrorio.rrtxt.iccpbase.utils.WebUtils;

/**
 * Callbacks are passed as execute arguments. The first Runnable runs after a response that was
 * read, parsed and handled. An optional second one runs when the request or its parsing failed.
 */
public abstract class BaseGetHttpTask extends AsyncTask<Runnable, Void, String> {
    private Context context;
    private String url;
    private IccpParam iccpParam;
    public boolean mainFlag = false;
    /**
     * Parsed object from doInBackground, or null when no reply body was read.
     */
    public Object mResult;
    /**
     * Holds "resultBean" when the reply passed the marker test, otherwise null, and is passed
     * unchanged to onStateFinish.
     */
    public String flag;
    private CustomProgressDialog progressDialog = null;

    /** 成功回调 */
    private Runnable nomalRunnable;
    /** 失败回调 */
    private Runnable errorRunnable;

    public BaseGetHttpTask(Context context, String url, IccpParam iccpParam) {
        super();
        this.context = context;
        this.url = url;
        this.iccpParam = iccpParam;
    }

    public BaseGetHttpTask(String url) {
        super();
        this.url = url;
    }

    /**
     * 提交请求前执行
     */
    public abstract void onPreStart();

    /**
     * Subclasses return false here so that none of the dialog code runs, neither before nor after
     * the request.
     */
    protected boolean isShowProgressDialog() {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (isShowProgressDialog()) {
            String str = getWaitMessage();
            // Only this exact literal selects the dialog created with true and a blank message.
            // Any other non-empty text is shown as the message, and null or empty keeps the
            // dialog's default.
            if ("正加载".equals(str)) {
                progressDialog = CustomProgressDialog.createDialog(context,true);
                progressDialog.setMessage(" ");
            } else {
                progressDialog = CustomProgressDialog.createDialog(context,false);
                if (str != null && !"".equals(str)) {
                    progressDialog.setMessage(str);
                }
            }

            // Skips showing the dialog once the Activity is finishing, so the dialog is never
            // attached to a closing window.
            if (!((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * 提交请求前设置显示的提示信息<br>
     * 如果为空值时，为默认界面提示起作用
     * @return 提示信息
     */
    protected abstract String getWaitMessage();

    /**
     * 以GET方式提交请求并解析返回的Json
     * @param params
     *            第一个为成功回调，第二个（可选）为失败回调
     */
    @Override
    protected String doInBackground(Runnable... params) {
        String result = null;
        // params must hold at least one element. The first one becomes the success callback even
        // when it is null.
        nomalRunnable = params[0];
        try {
            if (!TextUtils.isEmpty(this.url)) {
                result = WebUtils.doGet(this.url, this.iccpParam.getParams());
            }

            // A reply containing any of these three key fragments is parsed against getrObj as a
            // result bean. Other replies are routed by URL.
            if (result != null
                    && (result.contains(",\"msg\":") || result.contains("\"result\":\"error\",")
                            || result.contains(",\"iplist\":"))) {
                this.mResult = JsonUtils.parse(result, this.iccpParam.getrObj(), null, null, null, null,
                        this.iccpParam.isMsgFlag());
                this.flag = "resultBean";// 可按此词解析
            } else {
                // The menu and chapter-list endpoints use parseChapterList; every other URL uses
                // the general parse with all of the IccpParam targets.
                if (!TextUtils.isEmpty(url)
                        && (url.contains("/mobile/data/menu") || url.contains("/mobile/data/getListByChapterId"))) {
                    if (null != result) {
                        mResult = JsonUtils.parseChapterList(result, iccpParam.getcObj(), iccpParam.getcData());
                    }
                } else {
                    if (null != result) {
                        mResult = JsonUtils.parse(result, this.iccpParam.getcObj(), this.iccpParam.getmObj(),
                                this.iccpParam.getcData(), this.iccpParam.getiObj(), this.iccpParam.getInObj(),
                                this.iccpParam.isMsgFlag());
                    }
                }
                // flag stays null for both the chapter and the general parse, so onStateFinish can
                // tell them apart from the result-bean case.
                this.flag = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            // Set in finally so the failure callback is recorded whether or not the request or
            // parsing threw.
            if (params.length > 1)
                errorRunnable = params[1];
        }
        // The raw text is returned only if the request and parsing succeeded. Otherwise null is
        // returned, so onPostExecute takes the failure path.
        return result;
    }

    /**
     * 请求提交后执行<br>
     * 当返回结果不为空，执行响应逻辑<br>
     * 当返回结果为空，执行失败回调
     */
    @Override
    protected void onPostExecute(String result) {
        // A cancelled task runs neither callback; onCancelled takes care of the dialog instead.
        if (!isCancelled()) {
            if (isShowProgressDialog() && progressDialog.isShowing() && context != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The window is already gone once the activity is destroyed.
                }
                progressDialog = null;
            }

            // A null or empty result takes the failure path. If onStateFinish throws, the trace is
            // printed and the success callback is skipped, but the failure path is not entered.
            if (!TextUtils.isEmpty(result)) {
                boolean handled = false;
                try {
                    onStateFinish(flag, result);
                    handled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The success callback runs only when onStateFinish completes.
                    if (handled && nomalRunnable != null)
                        nomalRunnable.run();
                }
            } else {
                // response is always null or empty here.
                onStateError(result);
                if (errorRunnable != null)
                    errorRunnable.run();
            }
        }
    }

    /**
     * 数据处理逻辑
     * @param flag
     *            解析标记
     * @param response
     *            返回的原始数据
     */
    public abstract void onStateFinish(String flag, String response);

    /**
     * 错误处理逻辑
     */
    public abstract void onStateError(String response);

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Unlike onPostExecute, this dismisses the dialog only while the Activity is not
        // finishing.
        if (isShowProgressDialog() && progressDialog.isShowing() && context != null && !((Activity) context).isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
