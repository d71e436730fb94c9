/*
 * Runs one HTTP GET off the main thread and reports back on the activity's UI thread. execute
 * calls onPreExecute on the calling thread, then starts a new thread that runs doInBackground.
 * That thread passes the result through runOnUiThread to onPostExecute and then onCancelled.
 * onPostExecute runs the first runnable given to execute for a non-empty response and the second
 * otherwise. Subclasses turn on the progress dialog by overriding isShowProgressDialog and can
 * change its text through getWaitMessage.
 */
package com.valrorio.rrtxt.syncTask;

import android.app.Activity;
import android.text.TextUtils;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.customview.CustomProgressDialog;
import com.valrorio.rrtxt.utils.WebUtils;

import java.util.Map;

public class HttpTask {

    private CustomProgressDialog progressDialog = null;
    private Activity activity;
    /**
     * Set in onPostExecute before either runnable runs, so the runnables can read the response
     * from the task.
     */
    public String result;
    private String url;
    private Runnable nomalRunnable;
    private Runnable errorRunnable;
    private Map<String, Object> params;

    public HttpTask(Activity act, String strURL) {
        activity = act;
        url = strURL;
    }

    public HttpTask(Activity act, String strURL, Map<String, Object> httpParams) {
        activity = act;
        url = strURL;
        params = httpParams;
    }

    public HttpTask(String strURL) {
        url = strURL;
    }

    /**
     * Default false, so no dialog is created or dismissed unless a subclass overrides this.
     */
    protected boolean isShowProgressDialog() {
        return false;
    }

    protected String getWaitMessage() {
        return activity.getString(R.string.lodding);
    }

    protected void onPreExecute() {
        if (isShowProgressDialog()) {
            if (!activity.isFinishing()) {
                String waitMessage = getWaitMessage();
                progressDialog = CustomProgressDialog.createDialog(activity, false);
                if (!TextUtils.isEmpty(waitMessage)) {
                    progressDialog.setMessage(waitMessage);
                }
                progressDialog.show();
            }
        }
    }

    protected String doInBackground(Runnable... runnables) {
        String result = null;
        nomalRunnable = runnables[0];
        try {
            // An empty URL sends no request; that case and any exception leave result null, which
            // later selects the error runnable.
            if (!TextUtils.isEmpty(url)) result = WebUtils.doGet(url, params);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally so the error runnable is recorded even when the request threw; with
            // only one runnable it stays unset and a failure runs nothing.
            if (runnables.length > 1) errorRunnable = runnables[1];
        }

        return result;
    }

    protected void onPostExecute(String result) {
        this.result = result;
        if (isShowProgressDialog()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (activity != null) {
                    if (!activity.isFinishing()) progressDialog.dismiss();
                }
            }
        }
        // TextUtils.isEmpty counts both null and "" as failure.
        if (TextUtils.isEmpty(result)) {
            try {
                if (errorRunnable != null) errorRunnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (nomalRunnable != null) nomalRunnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * execute calls this right after onPostExecute; the isShowing check makes it do nothing when
     * the dialog is already dismissed.
     */
    protected void onCancelled() {
        if (isShowProgressDialog()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (activity != null) {
                    if (!activity.isFinishing()) progressDialog.dismiss();
                }
            }
        }
    }

    public void execute(final Runnable nomalRunnable, final Runnable errorRunnable) {
        onPreExecute();
        new Thread(new Runnable() {
            public void run() {
                // Only the network call runs on the worker thread; every callback is posted back
                // to the UI thread.
                final String result = doInBackground(nomalRunnable, errorRunnable);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                        onCancelled();
                    }
                });
            }
        }).start();
    }
}
