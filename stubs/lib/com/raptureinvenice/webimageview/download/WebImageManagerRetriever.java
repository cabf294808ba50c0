// Stand-in for the WebImageView library's retriever (com.raptureinvenice.webimageview), which
// can't be had here: a small working replacement that downloads one image over HTTP on a
// background thread and keeps it in a memory cache and a disk cache (ctx.getCacheDir()).
package com.raptureinvenice.webimageview.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Loads one URL's bitmap by checking a static LRU memory cache (sized in bitmap bytes to an eighth
 * of the maximum heap), then a disk file named by the MD5 hex of the URL that expires by
 * modification time, and only then downloading it over HTTP. A successful download fills both
 * caches. execute() runs run() on the AsyncTask thread pool, and any Throwable becomes a null
 * result. The result is posted to the main looper as onWebImageLoad or onWebImageError, and start
 * and end broadcasts are posted around each download.
 */
public class WebImageManagerRetriever implements Runnable {
	public interface OnWebImageLoadListener {
		void onWebImageLoad(String url, Bitmap bitmap);
		void onWebImageError();
	}

	private static final LruCache<String, Bitmap> sMemCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final Context mContext;
	private final String mUrl;
	private final int mDiskCacheTimeoutInSeconds;
	private final OnWebImageLoadListener mListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public WebImageManagerRetriever(Context context, String url, int diskCacheTimeoutInSeconds,
			OnWebImageLoadListener listener) {
		mContext = context;
		mUrl = url;
		mDiskCacheTimeoutInSeconds = diskCacheTimeoutInSeconds;
		mListener = listener;
	}

	public String getUrl() {
		return mUrl;
	}

	public static Bitmap getBitmapFromMemCache(String url) {
		return url == null ? null : sMemCache.get(url);
	}

	public static boolean existsInDiskCache(Context context, String url) {
		return url != null && cacheFile(context, url).exists();
	}

	/** A timeout of 0 or less (callers pass -1) means the file never expires. */
	public static Bitmap getBitmapFromDiskCache(Context context, String url, int diskCacheTimeoutInSeconds) {
		File file = cacheFile(context, url);
		if (!file.exists()) {
			return null;
		}
		if (diskCacheTimeoutInSeconds > 0
				&& System.currentTimeMillis() - file.lastModified() > diskCacheTimeoutInSeconds * 1000L) {
			file.delete();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			sMemCache.put(url, bitmap);
		}
		return bitmap;
	}

	private static File cacheFile(Context context, String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(context.getCacheDir(), "webimage-" + new BigInteger(1, digest).toString(16));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the load; the listener hears exactly once, on the main thread. */
	public void execute() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WebImageManagerRetriever.this.run();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			bitmap = getBitmapFromMemCache(mUrl);
			if (bitmap == null && mUrl != null) {
				bitmap = getBitmapFromDiskCache(mContext, mUrl, mDiskCacheTimeoutInSeconds);
				if (bitmap == null) {
					bitmap = download();
				}
			}
		} catch (Throwable t) {
			bitmap = null;
		}
		final Bitmap result = bitmap;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (result != null) {
					mListener.onWebImageLoad(mUrl, result);
				} else {
					mListener.onWebImageError();
				}
			}
		});
	}

	private Bitmap download() throws Exception {
		broadcast("com.raptureinvenice.webimageview.download.start");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				sMemCache.put(mUrl, bitmap);
				// Written to a temporary file first so a reader never sees half an image.
				File dir = mContext.getCacheDir();
				File tmp = File.createTempFile("webimage", ".tmp", dir);
				FileOutputStream out = new FileOutputStream(tmp);
				out.write(data);
				out.close();
				if (!tmp.renameTo(cacheFile(mContext, mUrl))) {
					tmp.delete();
				}
			}
			return bitmap;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			broadcast("com.raptureinvenice.webimageview.download.end");
		}
	}

	// Both broadcasts go out from the main thread in order, so every start is followed by its end.
	private void broadcast(final String action) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mContext.sendBroadcast(new Intent(action));
			}
		});
	}
}
