/*
 * Holds one page of a paged server result: a token, a 1-based page number, a page size and a
 * record total, read from JSON or built directly. prevPage and nextPage return new pages with the
 * same token, size and total, or null past either end.
 */
package com.obrenix.epicmix.networking;

import org.json.JSONObject;

public class Page {

  public static String KEY_PAGE_TOKEN = "pageToken";
  public static String KEY_PAGE = "page";
  public static String KEY_PAGE_SIZE = "pageSize";
  public static String KEY_RECORD_TOTAL = "recordTotal";

  private String mPageToken;
  private int mPage;
  private int mPageSize;
  private int mRecordTotal;

  public Page(String pageToken, int page, int pageSize, int recordTotal) {
    mPageToken = pageToken;
    mPage = page;
    mPageSize = pageSize;
    mRecordTotal = recordTotal;
  }

  /**
   * Missing fields become "" for the token and 0 for the numbers.
   */
  public Page(JSONObject data) {
    this(data.optString(KEY_PAGE_TOKEN),
         data.optInt(KEY_PAGE),
         data.optInt(KEY_PAGE_SIZE),
         data.optInt(KEY_RECORD_TOTAL));
  }

  public Page prevPage() {
    Page page = null;

    // Page 1 or lower has no previous page and returns null.
    if(1 < mPage) {
      page = new Page(mPageToken, mPage - 1, mPageSize, mRecordTotal);
    }

    return page;
  }

  public Page nextPage() {
    Page page = null;

    // 45 records at 20 per page give ceil(2.25) = 3 pages, so page 3 returns null; a page size of
    // 0 with records divides to Infinity, which casts to Integer.MAX_VALUE.
    int totalPages = (int)Math.ceil((double)mRecordTotal / (double)mPageSize);
    if(mPage < totalPages) {
      page = new Page(mPageToken, mPage + 1, mPageSize, mRecordTotal);
    }

    return page;
  }

  public String getPageToken() {
    return mPageToken;
  }

  public int getPage() {
    return mPage;
  }

  public int getPageSize() {
    return mPageSize;
  }

  public int getRecordTotal() {
    return mRecordTotal;
  }

}
