/*
 * Label background that depends on selection state. When selected, it draws a coloured box with a
 * small point under the middle of its bottom edge; otherwise it draws a plain light box. Both
 * paths are drawn in a 4×5 viewport scaled to the bounds, so each box fills the top four fifths
 * and only the point reaches the bottom. Both shapes carry bottom padding of GraphBottomOffset.
 */
package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.obrenix.epicmix.R;

public class GraphLabelDrawable extends	StateListDrawable {

	private ShapeDrawable mSelected;
	private ShapeDrawable mNormal;

	public GraphLabelDrawable(Context context) {
		Path p;

		// Selected
		p = new Path();
		p.moveTo(0, 0);
		p.lineTo(4, 0);
		p.lineTo(4, 4);
		p.lineTo(3, 4);
		p.lineTo(2, 5);
		p.lineTo(1, 4);
		p.lineTo(0, 4);
		p.lineTo(0, 0);
		p.close();

		mSelected = new ShapeDrawable(new PathShape(p, 4, 5));
		mSelected.getPaint().setColor(Color.argb(255, 149, 214, 83));
		mSelected.setPadding(0, 0, 0, context.getResources().getDimensionPixelOffset(R.dimen.GraphBottomOffset));

		// Normal
		p = new Path();
		p.moveTo(0, 0);
		p.lineTo(4, 0);
		p.lineTo(4, 4);
		p.lineTo(0, 4);
		p.lineTo(0, 0);
		p.close();

		mNormal = new ShapeDrawable(new PathShape(p, 4, 5));
		mNormal.getPaint().setColor(Color.argb(255, 242, 242, 242));
		mNormal.setPadding(0, 0, 0, context.getResources().getDimensionPixelOffset(R.dimen.GraphBottomOffset));

		this.addState(new int[] { android.R.attr.state_selected }, mSelected);
		// The negated attribute matches any state set without state_selected.
		this.addState(new int[] { -android.R.attr.state_selected }, mNormal);
	}

}
