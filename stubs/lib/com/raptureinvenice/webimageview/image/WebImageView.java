// Stand-in for the WebImageView library's view (com.raptureinvenice.webimageview), which can't be
// had here: an ImageView that loads its picture from a URL through WebImageManagerRetriever.
package com.raptureinvenice.webimageview.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raptureinvenice.webimageview.download.WebImageManagerRetriever;

public class WebImageView extends ImageView {
	// The latest URL set; views are recycled, so an older download that finishes later is dropped.
	private String mUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWithURL(Context context, String url) {
		setImageWithURL(context, url, null);
	}

	/** Shows the placeholder (or nothing) until the image arrives; a null or empty URL keeps it. */
	public void setImageWithURL(Context context, final String url, Drawable placeholder) {
		mUrl = url;
		Bitmap cached = WebImageManagerRetriever.getBitmapFromMemCache(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		setImageDrawable(placeholder);
		if (url == null || url.length() == 0) {
			return;
		}
		new WebImageManagerRetriever(context, url, -1, new WebImageManagerRetriever.OnWebImageLoadListener() {
			@Override
			public void onWebImageLoad(String loadedUrl, Bitmap bitmap) {
				if (url.equals(mUrl)) {
					setImageBitmap(bitmap);
				}
			}

			@Override
			public void onWebImageError() {
				// The placeholder stays.
			}
		}).execute();
	}
}
