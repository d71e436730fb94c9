package com.valrorio.rrtxt.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.imageload.AsyncImageLoader;
import com.valrorio.rrtxt.imageload.ImageLoadCallback;
import com.valrorio.rrtxt.imageload.ImageSDCard;

/**
 * Shows book covers in lists. A cover comes from the SD card cache, else through
 * AsyncImageLoader (memory, SD card, then HTTP). The placeholder cover shows while it loads;
 * the title frame is hidden once the cover shows and shown when there is none.
 */
public class ImageLoader {

	// SD card folders of the covers: rrTxt/covers/list/<md5 of the url>.file
	private static final String CATE = "rrTxt";
	private static final String BOOKS = "covers";
	private static final String FOLDER = "list";

	private Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}

	/**
	 * cacheOnly: show only a cover that is already on the SD card, download nothing.
	 */
	public void DisplayImage(String url, final ImageView imageView, final TextView titleFrame, boolean cacheOnly) {
		// The row may be reused for another book before the cover arrives.
		imageView.setTag(url);
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null) {
			showCover(imageView, titleFrame, new BitmapDrawable(mContext.getResources(), bitmap));
			return;
		}
		imageView.setImageResource(R.drawable.public_moren);
		if (cacheOnly) {
			titleFrame.setVisibility(View.VISIBLE);
			return;
		}
		Drawable drawable = AsyncImageLoader.getInstance(mContext).load(url, CATE, BOOKS, FOLDER,
				new ImageLoadCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageUrl.equals(imageView.getTag())) {
							showCover(imageView, titleFrame, imageDrawable);
						}
					}
				});
		if (drawable != null) {
			showCover(imageView, titleFrame, drawable);
		}
	}

	/**
	 * The cover of url from the SD card cache, or null.
	 */
	public Bitmap getBitmap(String url) {
		BitmapDrawable drawable = new ImageSDCard().getDrawable(url, CATE, BOOKS, FOLDER);
		return drawable != null ? drawable.getBitmap() : null;
	}

	private void showCover(ImageView imageView, TextView titleFrame, Drawable drawable) {
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
			titleFrame.setVisibility(View.GONE);
		} else {
			imageView.setImageResource(R.drawable.public_moren);
			titleFrame.setVisibility(View.VISIBLE);
		}
	}
}
