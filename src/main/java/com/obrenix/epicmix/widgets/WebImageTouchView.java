/*
 * Uses its own Matrix as the image matrix. fitImage resets it to fit and centre whenever the image
 * or the view size changes, a pinch scales it about the focus point, and a drag translates it.
 * After every gesture change, applyMatrix maps the drawable's bounds through the matrix and shifts
 * the image so that no gap opens at an edge it overflows. mMinScale, the fitted scale, is both the
 * zoom floor and the base of the 4x ceiling.
 */
package com.obrenix.epicmix.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.raptureinvenice.webimageview.image.WebImageView;

/**
 * A WebImageView whose image can be panned with one finger and pinch-zoomed. The image starts
 * fitted and centred in the view. While touch is off the view takes no touches, so they reach
 * the views around it (e.g. a ViewPager).
 */
public class WebImageTouchView extends WebImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	/**
	 * Scratch storage reused on every call.
	 */
	private final float[] mValues = new float[9];
	private final RectF mRect = new RectF();
	private final ScaleGestureDetector mScaleDetector;
	private boolean mTouchEnabled = true;
	private float mMinScale = 1f;
	private float mLastX;
	private float mLastY;

	public WebImageTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Keep the parent from taking the pinch as a swipe.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.getValues(mValues);
				float scale = mValues[Matrix.MSCALE_X];
				// E.g. with a fitted scale of 0.5, a current scale of 1.8 and a pinch factor of
				// 1.5, 2.7 is clamped to 2.0, so the matrix is scaled by 2.0/1.8 about the focus.
				// Scaling by the ratio keeps the earlier translation.
				float target = Math.max(mMinScale, Math.min(scale * detector.getScaleFactor(), mMinScale * MAX_ZOOM));
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void toggleTouch(boolean enabled) {
		mTouchEnabled = enabled;
	}

	/**
	 * Shows the given drawable resource. 0 (no such drawable) is ignored.
	 */
	public void setDrawableImage(int drawableResId) {
		if (drawableResId != 0) {
			setImageResource(drawableResId);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Also called from ImageView's constructor, before the fields are set.
		if (mMatrix != null) {
			fitImage();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled) {
			return false;
		}
		mScaleDetector.onTouchEvent(event);

		// Pan by the movement of the centre of the fingers that stay down.
		int action = event.getActionMasked();
		// On POINTER_UP the lifting finger is still reported, so it is left out; otherwise the
		// centre would jump by that finger's offset and the image would jump with it. At least two
		// pointers exist then, so count stays above 0.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0;
		float y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;

		// DOWN, POINTER_DOWN and POINTER_UP only reset the last centre, so changing fingers moves
		// nothing.
		if (action == MotionEvent.ACTION_MOVE) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * Lets a ViewPager parent swipe only when the image cannot move further that way.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// With touch off it reports no scroll, so a parent pager always takes the swipe.
		if (!mTouchEnabled || !imageRect()) {
			return false;
		}
		// One pixel of slack for rounding in the fitted matrix.
		return direction < 0 ? mRect.left < -1 : mRect.right > getWidth() + 1;
	}

	private boolean imageRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return false;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		return true;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		mMatrix.reset();
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// E.g. a 1000x500 view and a 2000x500 image give min(0.5, 1.0) = 0.5. The image
			// becomes 1000x250 and is translated by (0, 125) to centre it vertically.
			mMinScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
			mMatrix.setScale(mMinScale, mMinScale);
			mMatrix.postTranslate((w - d.getIntrinsicWidth() * mMinScale) / 2, (h - d.getIntrinsicHeight() * mMinScale) / 2);
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * Keeps the image covering the view, or centred on an axis where it is smaller, and shows it.
	 */
	private void applyMatrix() {
		if (imageRect()) {
			float dx = 0;
			float dy = 0;
			// E.g. in a view 1000 wide, an image spanning 100..900 is narrower, and dx =
			// (1000-800)/2 - 100 = 0. An image spanning -1500..500 is wider and leaves a gap on
			// the right, so dx = 500 pins its right edge.
			if (mRect.width() <= getWidth()) {
				dx = (getWidth() - mRect.width()) / 2 - mRect.left;
			} else if (mRect.left > 0) {
				dx = -mRect.left;
			} else if (mRect.right < getWidth()) {
				dx = getWidth() - mRect.right;
			}
			if (mRect.height() <= getHeight()) {
				dy = (getHeight() - mRect.height()) / 2 - mRect.top;
			} else if (mRect.top > 0) {
				dy = -mRect.top;
			} else if (mRect.bottom < getHeight()) {
				dy = getHeight() - mRect.bottom;
			}
			mMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(mMatrix);
	}
}
