/*
 * Turns a flat item list into rows holding a fixed number of items. The list sees one position per
 * row, and each row is a horizontal LinearLayout whose children come from the subclass's
 * getItemView. Empty slots in the last row are filled with spacer views, so every item keeps the
 * same width. getRealCount gives the number of items, and getCount gives the number of rows.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.obrenix.epicmix.utils.AndroidUtils;

public abstract class GroupedItemsAdapter <T> extends ArrayAdapter<T>{
	
	/**
	 * Defaults used by the one-argument constructor: 3 items per row, with spacing 2 before
	 * conversion to pixels.
	 */
	private int itemsPerRow = 3;
	private int horizontalSpacing = 2;
	
	public GroupedItemsAdapter(Context context) {
		super(context, 0);
	}
	
	public GroupedItemsAdapter(Context context, int itemsPerRow, int horizontalSpacing) {
		super(context, 0);
		this.itemsPerRow = itemsPerRow;
		this.horizontalSpacing = horizontalSpacing;
	}
	
	public int getRealCount() {
		return super.getCount();
	}
	
	@Override
	public int getCount() {
		// Rounds up, so a partial last row still counts: 7 items at 3 per row gives ceil(2.33) = 3
		// rows.
		return (int) Math.ceil(((double) super.getCount())/((double) itemsPerRow));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		Context context = getContext();
		
		// Multiplies the spacing by the factor AndroidUtils returns, then rounds down to whole
		// pixels.
		int horizontalSpacingPixels = (int) Math.floor(horizontalSpacing * AndroidUtils.getDeviceIndependentPixel(context));
		
		// Splits the width left after the gaps evenly: a 300-pixel parent with 3 items and 2-pixel
		// gaps gives (300 - 4) / 3 = 98 pixels per item.
		int width = (parent.getWidth()-((itemsPerRow-1)*horizontalSpacingPixels))/itemsPerRow;
		
		LinearLayout ll;
		if (convertView == null) {
			ll = new LinearLayout(context);
			ll.setFocusable(false);
			ll.setClickable(false);
		} else {
			ll = (LinearLayout) convertView;
		}
		
		for (int i = 0; i < itemsPerRow; i++) {
			// Index into the flat list: row 2 at 3 per row covers items 6, 7 and 8.
			int pos = (itemsPerRow * position)+ i;			
			
			View convertItem = ll.getChildAt(i);
			View view;
			
			if (pos < getRealCount()) {
				// A spacer can't serve as an item view, so the subclass gets null and builds a
				// fresh one.
				if (convertItem instanceof SpacerView) {
					view = getItemView(pos, null, ll);
				} else {
					view = getItemView(pos, convertItem, ll);
				}
			} else {
				// pad to evenly fill extra slots
				view = new SpacerView(context);
			}
			// Copies the view's own params, which spacers always have from their constructor, and
			// then overrides the width and weight.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
			params.width = width;
			params.weight = 1;
			if (i > 0) {
				// Only items after the first get a left margin, so the gaps number one fewer than
				// the items.
				params.setMargins(horizontalSpacingPixels, 0, 0, 0);
			}
			view.setLayoutParams(params);
			
			// Children are swapped only when the view changed, so a reused item stays in place; a
			// new view goes into slot i after the old child is removed.
			if (convertItem != view) {
				ll.removeView(convertItem);
				ll.addView(view, i);
			}
		}
		
		return ll;
	}
	
	protected abstract View getItemView(int position, View convertItem, ViewGroup parent);
	
	private static class SpacerView extends View {

		public SpacerView(Context context) {
			super(context);
			// Gives the spacer layout params, so the copy made in getView has something to start
			// from.
			this.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		}
		
	}
}
