/*
 * Draws a radio button as one segment of a joined bar, swapping between checked and normal
 * backgrounds on each draw and adding 2-pixel divider lines. isFirst and isLast are read from XML
 * and suppress the left or right divider at the bar's ends.
 */
package com.obrenix.epicmix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.obrenix.epicmix.R;

public class SegmentedButton extends RadioButton {

	private static final int BORDER_STROKE = 2;
	private boolean mIsFirst;
	private boolean mIsLast;

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentedButton);
		// The first and last flags are both false by default.
		mIsFirst = a.getBoolean(R.styleable.SegmentedButton_isFirst, false);
		mIsLast = a.getBoolean(R.styleable.SegmentedButton_isLast, false);
		a.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		// Re-picks the background on every draw, so it always follows the current checked state.
		if (isChecked()) {
			setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.segment_button_checked));
		}
		else {
			setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.segment_button_normal));
		}

		super.onDraw(canvas);
		Paint paint = new Paint();

		paint.setStrokeWidth(BORDER_STROKE);
		paint.setStyle(Paint.Style.STROKE);

		// Left edge uses an opaque gray line.
		if (!mIsFirst) {
			// draw left border
			paint.setColor(0xFF939393);
			canvas.drawLine(0, 0, 0, height, paint);
		}

		if (!mIsLast) {
			// draw right border
			paint.setColor(0x78000000);
			// Drawn at x = width with the 2-pixel stroke centred on that edge, so only about half
			// of it falls inside the view.
			canvas.drawLine(width, 0, width, height, paint);
		}
	}
}
