/*
 * Receives a loaded drawable, or null, with the key it was requested under.
 */
package com.valrorio.rrtxt.imageload;

import android.graphics.drawable.Drawable;

/**
 * 图片加载结束的回调接口（已加载完图片）
 */
public interface ImageLoadCallback {

	public void imageLoaded(Drawable imageDrawable, String imageUrl);
}
