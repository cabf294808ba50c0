package com.obrenix.epicmix.data;

import android.content.Context;

/**
 * Entity whose table can be filled from data bundled with the app.
 */
public interface PreloadableTable {
	/**
	 *
	 * @param context A valid Context object.
	 */
	public void preloadTable(Context context);
}
