/*
 * Starts a system download for a URL and records its download id in the app's default shared
 * preferences.
 */
package com.valrorio.rrtxt.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AdDownloaderUtils {

    public void download(Activity act, String downloadUrl) {
        DownloadManager downloadManager = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 允许在WIFI和移动网络下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // 下载管理界面不显示广告下载
        request.setVisibleInDownloadsUi(false);
        // enqueue returns the id DownloadManager assigns; storing it under "_DOWNLOAD_AD_ID"
        // replaces any earlier id, so only the latest download is remembered.
        long downloadId = downloadManager.enqueue(request);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
        // commit writes synchronously on the calling thread.
        preferences.edit().putLong("_DOWNLOAD_AD_ID", downloadId).commit();
    }
}
