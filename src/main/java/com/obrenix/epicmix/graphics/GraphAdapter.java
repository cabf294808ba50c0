/*
 * Adapter contract for BarGraph: one label view per item, plus the maximum value that scales the
 * y-axis labels.
 */
package com.obrenix.epicmix.graphics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public interface GraphAdapter extends Adapter {
	View getLabelView(int position, View convertView, ViewGroup parent);
	int getMaxValue();
}
