/*
 * Loads web images into the backgrounds of views, optionally tiled, through one shared instance.
 * downloadURL records the latest requested URL and tile mode for each view, then tries the memory
 * cache, then the disk cache on an AsyncTask, and only then a network retriever. Retrievers are
 * shared per URL, each with a set of waiting views; at most three run at once, and the rest wait
 * in a capped queue. When a retriever finishes or fails, the next queued one starts, and a loaded
 * bitmap is applied only to views whose latest request still names that URL.
 */
package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.raptureinvenice.webimageview.download.WebImageManagerRetriever;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class BackgroundWebImageManager implements WebImageManagerRetriever.OnWebImageLoadListener {
  /**
   * Queue limit: beyond 50 waiting retrievers, the oldest queued one is dropped.
   */
  private static final int MAX_PENDING_THREADS = 50;
  private static final int MAX_THREADS = 3;

  private static BackgroundWebImageManager mInstance = null;
  /**
   * Static count of running retrievers; it rises on every execute and falls in both the load and
   * the error callbacks.
   */
  private static int mThreadCount = 0;

  /**
   * Retrievers waiting for a free slot, with the newest at the head.
   */
  private LinkedList<WebImageManagerRetriever> mRetrieverList =
      new LinkedList<WebImageManagerRetriever>();
  /**
   * Maps a URL to its running or queued retriever, so repeat requests join it instead of
   * downloading again.
   */
  private Map<String, WebImageManagerRetriever> mRetrievers =
      new HashMap<String, WebImageManagerRetriever>();
  private Map<WebImageManagerRetriever, Set<View>> mRetrieverWaiters =
      new HashMap<WebImageManagerRetriever, Set<View>>();

  /**
   * Latest request for each view; the entry is removed once applied, so stale or repeated
   * completions leave the view alone.
   */
  private HashMap<View, Task> mLatestViewUrl = new HashMap<View, Task>();

  private static class Task {
    public String url;
    public Shader.TileMode tileMode;

    public Task(String url, Shader.TileMode tileMode) {
      this.url = url;
      this.tileMode = tileMode;
    }
  }

  private BackgroundWebImageManager() {

  }

  /**
   * Created lazily on first use and reused by every caller.
   */
  public static BackgroundWebImageManager getInstance() {
    if (mInstance == null) {
      mInstance = new BackgroundWebImageManager();
    }

    return mInstance;
  }

  /**
   * Returns true when a cache will satisfy the request: a memory hit is applied at once, while a
   * disk hit returns true immediately and is applied later by the AsyncTask. A null URL or a miss
   * in both caches returns false.
   */
  private boolean loadFromCache(final Context context, final String urlString, final View view,
      final int diskCacheTimeoutInSeconds, final Shader.TileMode tileMode) {
    boolean isLoaded = false;

    if (urlString != null) {
      final Bitmap bitmap = WebImageManagerRetriever.getBitmapFromMemCache(urlString);
      if (bitmap != null) {
        mLatestViewUrl.remove(view);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        if (tileMode != null) {
          drawable.setTileModeXY(tileMode, tileMode);
        }
        view.setBackgroundDrawable(drawable);
        isLoaded = true;
      } else if (WebImageManagerRetriever.existsInDiskCache(context, urlString)) {
        isLoaded = true;
        new AsyncTask<Void, Void, Bitmap>() {
          @Override
          protected Bitmap doInBackground(Void... params) {
            return WebImageManagerRetriever.getBitmapFromDiskCache(context, urlString,
                diskCacheTimeoutInSeconds);
          }

          @Override
          protected void onPostExecute(Bitmap result) {
            Task task = mLatestViewUrl.get(view);

            // Applied only if the view still wants this URL; if the view was given another URL
            // meanwhile, the bitmap is discarded.
            if (task != null && urlString.equals(task.url)) {
              mLatestViewUrl.remove(view);

              if (result == null) {
                // A disk entry that yields no bitmap falls back to a new downloadURL call for the
                // same view.
                downloadURL(context, urlString, view, diskCacheTimeoutInSeconds, tileMode);
              } else {
                BitmapDrawable drawable = new BitmapDrawable(result);
                if (tileMode != null) {
                  drawable.setTileModeXY(tileMode, tileMode);
                }
                view.setBackgroundDrawable(drawable);
              }
            }
          };
        }.execute();
      }
    }

    return isLoaded;
  }

  public void downloadURL(final Context context, final String urlString, View view,
      final int diskCacheTimeoutInSeconds, final Shader.TileMode tileMode) {
    // Recorded before the cache checks, so each asynchronous path can tell whether its result is
    // still wanted.
    mLatestViewUrl.put(view, new Task(urlString, tileMode));

    if (!loadFromCache(context, urlString, view, diskCacheTimeoutInSeconds, tileMode)) {
      WebImageManagerRetriever retriever = mRetrievers.get(urlString);

      if (retriever == null) {
        // A failed download leaves the maps, so a later request for its URL starts a new one.
        retriever = new WebImageManagerRetriever(context, urlString, diskCacheTimeoutInSeconds,
            new WebImageManagerRetriever.OnWebImageLoadListener() {
              @Override
              public void onWebImageLoad(String url, Bitmap bitmap) {
                BackgroundWebImageManager.this.onWebImageLoad(url, bitmap);
              }

              @Override
              public void onWebImageError() {
                mRetrieverWaiters.remove(mRetrievers.remove(urlString));
                BackgroundWebImageManager.this.onWebImageError();
              }
            });
        mRetrievers.put(urlString, retriever);

        Set<View> views = new HashSet<View>();
        views.add(view);
        mRetrieverWaiters.put(retriever, views);

        // For example, with three retrievers running, a fourth URL is queued and starts only after
        // one of the three calls back.
        if (mThreadCount < MAX_THREADS) {
          mThreadCount++;
          retriever.execute();
        } else {
          // Adding at the head while serviceNewThread polls the head means the most recent request
          // runs next.
          mRetrieverList.addFirst(retriever);

          // When the queue reaches 51 entries, the oldest one at the tail is removed from the
          // queue and both maps, so its waiting views get nothing from it, and a later request for
          // that URL starts again.
          if (mRetrieverList.size() > MAX_PENDING_THREADS) {
            WebImageManagerRetriever lastRetriever = mRetrieverList.getLast();
            mRetrievers.remove(lastRetriever.getUrl());
            mRetrieverWaiters.remove(lastRetriever);
            mRetrieverList.removeLast();
          }
        }
      } else {
        // Another view asking for a URL that is already pending joins that retriever's waiter set.
        mRetrieverWaiters.get(retriever).add(view);
      }
    }
  }

  /**
   * Applies the bitmap, with each view's own recorded tile mode, to every waiting view whose
   * latest Task still has this URL, then forgets the retriever so the URL can be fetched again.
   */
  public void reportImageLoad(String urlString, Bitmap bitmap) {
    WebImageManagerRetriever retriever = mRetrievers.get(urlString);
    Set<View> viewsToBeUpdated = mRetrieverWaiters.get(retriever);

    for (View view : viewsToBeUpdated) {
      Task task = mLatestViewUrl.get(view);
      String latestUrl = null;
      if (task != null) {
        latestUrl = task.url;
      }

      if (latestUrl != null && latestUrl.equals(urlString)) {
        mLatestViewUrl.remove(view);

        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        if (task.tileMode != null) {
          drawable.setTileModeXY(task.tileMode, task.tileMode);
        }
        view.setBackgroundDrawable(drawable);
      }
    }

    mRetrieverWaiters.remove(retriever);
    mRetrievers.remove(urlString);
  }

  @Override
  public void onWebImageLoad(String url, Bitmap bitmap) {
    // Frees the slot and starts the next queued retriever before the waiting views are updated.
    mThreadCount--;
    serviceNewThread();
    reportImageLoad(url, bitmap);
  }

  @Override
  public void onWebImageError() {
    mThreadCount--;
    serviceNewThread();
  }

  private void serviceNewThread() {
    // With an empty queue the count simply stays lower, leaving a slot free for the next
    // downloadURL.
    if (!mRetrieverList.isEmpty()) {
      mThreadCount++;
      mRetrieverList.poll().execute();
    }
  }
}
