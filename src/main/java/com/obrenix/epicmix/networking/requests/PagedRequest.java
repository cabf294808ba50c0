/*
 * Base for authenticated requests that page through results: it holds a Page and writes its token,
 * page number, page size and record total as four key/value pairs that subclasses pass as endpoint
 * parameters.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Page;

public class PagedRequest extends AuthenticatedRequest {

	/**
	 * Four key/value pairs take eight slots.
	 */
	protected static final int PARAM_ARRAY_SIZE = 8;

	private Page mPage;

	public PagedRequest(Context context, Page page) {
		super(context);

		mPage = page;
	}

	/**
	 * Fills slots 0 to 7 and leaves later slots to the caller; an array that is null or shorter
	 * than 8 is replaced, so callers must use the returned array. mPage must be non-null here.
	 */
	protected String[] getPagedParameters(String[] defaults) {
		if (defaults == null || defaults.length < PARAM_ARRAY_SIZE) {
			defaults = new String[PARAM_ARRAY_SIZE];
		}

		int index = 0;
		defaults[index++] = Page.KEY_PAGE_TOKEN;
		defaults[index++] = mPage.getPageToken();
		defaults[index++] = Page.KEY_PAGE;
		defaults[index++] = Integer.toString(mPage.getPage());
		defaults[index++] = Page.KEY_PAGE_SIZE;
		defaults[index++] = Integer.toString(mPage.getPageSize());
		defaults[index++] = Page.KEY_RECORD_TOTAL;
		defaults[index++] = Integer.toString(mPage.getRecordTotal());

		return defaults;
	}

	public Page getPage() {
		return mPage;
	}
}
