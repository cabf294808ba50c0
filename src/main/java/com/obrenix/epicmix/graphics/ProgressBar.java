/*
 * Draws one filled rectangle from the left edge to the fraction last given to setPercentage, and
 * repaints on each change.
 */
package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left to a fraction of the view width.
 */
public class ProgressBar extends View {
	private final Paint mPaint = new Paint();
	private double mPercent;

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xFF7AB800);
	}

	/**
	 * Sets the filled fraction, clamped to 0..1. NaN counts as 0.
	 */
	public void setPercentage(double percent) {
		if (Double.isNaN(percent) || percent < 0) {
			percent = 0;
		} else if (percent > 1) {
			percent = 1;
		}
		mPercent = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The right edge is the width times the fraction; e.g. a 200-pixel view at 0.35 fills 70
		// pixels. Before the first setPercentage the fraction is 0 and nothing is drawn.
		canvas.drawRect(0, 0, (float) (getWidth() * mPercent), getHeight(), mPaint);
	}
}
