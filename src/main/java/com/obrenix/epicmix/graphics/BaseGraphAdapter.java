/*
 * Default GraphAdapter built on ArrayAdapter that supplies no label views and reports a maximum of
 * 0; BarGraph uses it empty in the layout preview.
 */
package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class BaseGraphAdapter<T> extends ArrayAdapter<T> implements GraphAdapter {

	public BaseGraphAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getLabelView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getMaxValue() {
		return 0;
	}

}
