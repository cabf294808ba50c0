/*
 * Horizontally scrolling bar chart that shows a window of adapter items, one bar view and one
 * label view per column, starting with the last adapter position at the right edge. Children are
 * kept in pairs ordered right to left, so child 2k is the bar and 2k+1 its label for position
 * mRightItemPosition - k. Each layout pass turns the Scroller's progress into a pixel delta, moves
 * pairs that leave the graph area into recycle queues, asks the adapter for new pairs at either
 * edge, then lays every pair out leftward from mItemOffset. onDraw paints a striped grid and a
 * y-axis label column behind the children, scaled from the adapter's maximum value.
 */
package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.obrenix.epicmix.R;

import java.util.LinkedList;

public class BarGraph extends AdapterView<GraphAdapter> {
	private GraphAdapter mAdapter;

	private Paint paint = new Paint();

	private int columns;
	private int rows;

	private int yLabelStringId;

	private int horizontalRuleColor;
	private int verticalRuleColor;
	private int oddRowColor;
	private int evenRowColor;

	private static final float RULE_STROKE_WIDTH = 1;

	private static final int Y_LABEL_COLUMN_WIDTH = 50;
	private static final int X_LABEL_HEIGHT = 120;

	/**
	 * Dividing the graph width by columns plus this fraction makes each column a little narrower
	 * than width/columns, so slightly more than `columns` columns fit.
	 */
	private static final float COLUMN_OFFSET_PERCENTAGE = 0.14f;

	private Scroller mScroller;
	/**
	 * Scroller x already applied to the children; onLayout moves children by the difference
	 * between this and mScrollToX.
	 */
	private int mScrollCurrX;
	private int mScrollToX;

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

	private boolean mDirty = false;
	private boolean mDataSaved = false;
	private int mSavedRightItem = 0;
	private int mSavedItemOffset = 0;

	/**
	 * Adapter position of the leftmost pair shown; resetViews sets it to getCount() so that
	 * fillListLeft's first decrement lands on the last item.
	 */
	private int mLeftItemPosition;
	private int mRightItemPosition;

	/**
	 * X of the right edge of the rightmost pair (child 0); positionItems lays out every other pair
	 * leftward from here.
	 */
	private int mItemOffset;
	/**
	 * A pair whose left edge reaches this x is dropped from the right, and fillListRight adds
	 * pairs while the right edge stays below it. That is half a column short of the y-label
	 * column.
	 */
	private int mGraphRightThreshold;

	private TextPaint mTextPaint = new TextPaint();

	private int getGraphWidth() {
		return getWidth() - Y_LABEL_COLUMN_WIDTH;
	}

	private int getGraphHeight() {
		return getHeight() - X_LABEL_HEIGHT;
	}

	// Cached views
	private final LinkedList<View> mCachedBarViews = new LinkedList<View>();
	private final LinkedList<View> mCachedLabelViews = new LinkedList<View>();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only onChanged marks the graph dirty, so the next onLayout discards all children and
			// rebuilds them from the adapter.
			mDirty = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			invalidate();
			requestLayout();
		}
	};

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stops any page scroll in progress; returning true lets the detector go on to report
			// the tap.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mOnItemSelectedListener != null) {
				Rect r = new Rect();
				int top = 0;
				int bottom = BarGraph.this.getHeight();
				// Hit columns run leftward from mItemOffset, one column width each and the full
				// view height, in the same order as the child pairs.
				int right = mItemOffset;
				int left = 0;
				int ww = getColumnWidth();

				for (int i = 0; i < getChildCount(); i += 2) {
					left = right - ww;
					r.set(left, top, right, bottom);

					if (r.contains((int) e.getX(), (int) e.getY())) {
						int position = mRightItemPosition - i / 2;

						// Saves the scroll state so that, if the listener changes the data, the
						// rebuild in onLayout restores this window rather than jumping back to the
						// last item.
						mDataSaved = true;
						mSavedItemOffset = mItemOffset;
						mSavedRightItem = mRightItemPosition;

						mOnItemSelectedListener.onItemSelected(BarGraph.this, getChildAt(i), position,
								mAdapter.getItemId(position));
						return true;
					}

					right -= ww;
				}
			}

			return true;
		}

	};

	private GestureDetector mGesture = new GestureDetector(getContext(), mOnGesture);

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);

		// Defaults of 5 rows and 4 columns.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BarGraph);
		this.rows = typedArray.getInteger(R.styleable.BarGraph_rows, 5);
		this.columns = typedArray.getInteger(R.styleable.BarGraph_columns, 4);
		typedArray.recycle();

		this.yLabelStringId = R.string.stats_ft_label;
		this.horizontalRuleColor = 0xffd8dad9;
		this.verticalRuleColor = 0xff969696;
		this.oddRowColor = 0xffeff1f0;
		this.evenRowColor = 0xffffffff;

		this.yLabelStringId = R.string.stats_ft_label;

		mScroller = new Scroller(context);

		// Needed so onDraw runs for this ViewGroup and paints the grid.
		setWillNotDraw(false);

		if (isInEditMode()) {
			// The layout preview gets an empty adapter, because onLayout and drawYLabels read
			// mAdapter without a null check.
			setAdapter(new BaseGraphAdapter<Object>(getContext(), 0));
		}

	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	private void resetViews() {
		mLeftItemPosition = mAdapter.getCount();
		mRightItemPosition = mAdapter.getCount() - 1; // Start at rightmost item

		mScrollCurrX = 0;
		mScrollToX = 0;

		// Example: a width of 470 gives a graph width of 420 and, with 4 columns, a column width
		// of (int)(420 / 4.14) = 101, so the threshold is 420 - 50 = 370.
		mGraphRightThreshold = getGraphWidth() - getColumnWidth() / 2;

		mItemOffset = getGraphWidth();
		removeAllViewsInLayout();
	}

	private void addAndMeasureBar(View child, int viewPos) {
		int h = getGraphHeight();
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(getColumnWidth() / 2, h);
		}

		// Passing true keeps this add from requesting another layout while onLayout is running.
		addViewInLayout(child, viewPos, params, true);
		// OR-ing EXACTLY with the size builds an exact measure spec; the bar is measured at a full
		// column width and the graph-area height.
		child.measure(MeasureSpec.EXACTLY | getColumnWidth(), MeasureSpec.EXACTLY | h);
	}

	private void addAndMeasureLabel(View child, int viewPos) {
		int h = X_LABEL_HEIGHT;
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(getColumnWidth() / 2, h);
		}

		addViewInLayout(child, viewPos, params, true);
		child.measure(MeasureSpec.EXACTLY | getColumnWidth(), MeasureSpec.EXACTLY | h);
	}

	private void removeNonVisibleViews(int dx) {
		View child = getChildAt(getChildCount() - 2);
		View label = getChildAt(getChildCount() - 1);

		// Removes leftmost pairs that would lie fully left of x = 0 after the shift, queueing both
		// views for reuse by the adapter.
		while (child != null && child.getRight() + dx <= 0) {
			mCachedLabelViews.offer(label);
			removeViewInLayout(label);
			mCachedBarViews.offer(child);
			removeViewInLayout(child);

			mLeftItemPosition++;

			child = getChildAt(getChildCount() - 2);
			label = getChildAt(getChildCount() - 1);
		}

		child = getChildAt(0);
		label = getChildAt(1);

		while (child != null && child.getLeft() + dx >= mGraphRightThreshold) {
			// Pulling mItemOffset back one column makes the next pair the one that positionItems
			// places first.
			mItemOffset -= getColumnWidth();

			mCachedLabelViews.offer(label);
			removeViewInLayout(label);
			mCachedBarViews.offer(child);
			removeViewInLayout(child);

			mRightItemPosition--;

			child = getChildAt(0);
			label = getChildAt(1);
		}
	}

	private void positionItems(int dx) {
		int graphHeight = getGraphHeight();
		int top = 0;
		int bottom = graphHeight;
		int labelBottom = getHeight();

		if (getChildCount() > 0) {
			mItemOffset += dx;
			int left;
			int right = mItemOffset;

			for (int i = 0; i < getChildCount() - 1; i += 2) {
				View child = getChildAt(i);
				View label = getChildAt(i + 1);
				int width = child.getMeasuredWidth();
				// The +1 makes neighbouring bars overlap by one pixel.
				left = right - width + 1;

				child.layout(left, top, right, bottom);
				label.layout(left, bottom, right, labelBottom);

				right -= width;
			}
		}
	}

	private void fillListRight(int rightEdge, final int dx) {
		while (rightEdge + dx < mGraphRightThreshold && mRightItemPosition + 1 < mAdapter.getCount()) {
			mRightItemPosition += 1;

			// Adds the next position on the right at index 0, label then bar, so the bar ends up
			// at 0 and the label at 1, keeping the pair order.
			View view = mAdapter.getView(mRightItemPosition, mCachedBarViews.poll(), BarGraph.this);
			View label = mAdapter.getLabelView(mRightItemPosition, mCachedLabelViews.poll(), BarGraph.this);

			addAndMeasureLabel(label, 0);
			addAndMeasureBar(view, 0);

			int childWidth = getColumnWidth();
			rightEdge += childWidth;

			// mItemOffset moves right with each added column, so existing pairs keep their x while
			// the new pair takes the rightmost slot.
			mItemOffset += childWidth;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		while ((leftEdge + dx) > 0 && mLeftItemPosition > 0) {
			mLeftItemPosition -= 1;
			View view = mAdapter.getView(mLeftItemPosition, mCachedBarViews.poll(), BarGraph.this);
			View label = mAdapter.getLabelView(mLeftItemPosition, mCachedLabelViews.poll(), BarGraph.this);

			// Appends bar then label at the end, so the leftmost pair stays last.
			addAndMeasureBar(view, -1);
			addAndMeasureLabel(label, -1);

			leftEdge -= getColumnWidth();
		}
	}

	private void fillList(final int dx) {
		if (getChildCount() == 0) {
			// With no children, filling starts from the graph's right edge and goes leftward only.
			int edge = getGraphWidth();
			fillListLeft(edge, dx);
		} else {
			View child = getChildAt(getChildCount() - 2);
			if (child != null) {
				int edge = child.getLeft();
				fillListLeft(edge, dx);
			}

			child = getChildAt(0);
			if (child != null) {
				int edge = child.getRight();
				fillListRight(edge, dx);
			}
		}
	}

	@Override
	synchronized protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// An empty adapter skips layout, which leaves any existing children in place.
		if (mAdapter.getCount() >= 1) {
			if (mDirty) {
				resetViews();
				mDirty = false;
				if (mDataSaved) {
					mRightItemPosition = mSavedRightItem;
					// Children were just removed, so setting the left position one past the saved
					// right item makes fillListLeft rebuild leftward from that item.
					mLeftItemPosition = mRightItemPosition + 1;
					mItemOffset = mSavedItemOffset;
					mDataSaved = false;
				}
			}

			if (mScroller.computeScrollOffset()) {
				mScrollToX = mScroller.getCurrX();
			}

			// A positive scroll distance makes dx negative, which moves bars left and shows later
			// positions; a negative distance moves them right.
			int dx = mScrollCurrX - mScrollToX;

			// Order matters: views are removed and added before the shift is applied, and every
			// edge test adds dx to the current child edges.
			removeNonVisibleViews(dx);
			fillList(dx);
			positionItems(dx);

			mScrollCurrX = mScrollToX;

			if (!mScroller.isFinished()) {
				// While the Scroller is still running, another layout is queued so the scroll goes
				// on frame by frame.
				post(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
		}
	}

	private int getRowHeight() {
		// Integer division, so rows × row height can fall a few pixels short of the graph height.
		return getGraphHeight() / rows;
	}

	private int getColumnWidth() {
		return (int) (getGraphWidth() / (this.columns + COLUMN_OFFSET_PERCENTAGE));
	}

	private void drawYLabels(Canvas canvas) {
		Resources resources = getResources();
		int width = getWidth();
		int left = width - Y_LABEL_COLUMN_WIDTH;
		int height = getGraphHeight();

		Paint paint = this.paint;
		paint.setStyle(Paint.Style.FILL);

		// The cast requires this drawable to be a BitmapDrawable; its bitmap is tiled over the
		// label column.
		Drawable d = resources.getDrawable(R.drawable.stat_label_background);
		BitmapShader shader = new BitmapShader(((BitmapDrawable) d).getBitmap(), Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		paint.setShader(shader);
		canvas.drawRect(left, 0, width, height, paint);
		paint.setShader(null);

		int labelCount = rows;
		// Integer step. For example, a maximum of 1000 with 5 rows gives labels 200, 400, 600, 800
		// and 1000, from the bottom row up.
		int valueStepSize = mAdapter.getMaxValue() / labelCount;
		int rowHeight = getRowHeight();

		int y = height - rowHeight + 20;
		// Centred text at 25 pixels from the right edge places labels in the middle of the
		// 50-pixel column.
		int x = width - 25;
		int number = 0;
		for (int i = 0; i < labelCount; i++) {
			number += valueStepSize;
			canvas.drawText(resources.getString(yLabelStringId, number), x, y, mTextPaint);
			y -= rowHeight;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		int rowCount = rows;
		int rowHeight = getRowHeight();
		int columnWidth = getColumnWidth();

		final int bottomOffset = getResources().getDimensionPixelOffset(R.dimen.GraphBottomOffset);

		int top = 0;
		int bottom = top + rowHeight;
		final Paint paint = this.paint;
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);

		// Horizontal bars
		Rect r = new Rect();
		for (int i = 0; i < rowCount; i++) {
			// Stripes alternate from the top row, which uses evenRowColor.
			paint.setColor((i % 2) == 0 ? evenRowColor : oddRowColor);
			r.set(0, top, width, bottom);
			canvas.drawRect(r, paint);

			top = bottom;
			bottom = top + rowHeight;
		}

		paint.setStyle(Paint.Style.FILL);

		// Bottom bar, for drawing the label of the x axis
		r = new Rect();
		paint.setColor(0xffcccccc);
		// After the loop, top is rows × rowHeight, so this strip runs from the bottom grid line
		// down to the bottom offset.
		r.set(0, top, width, height - bottomOffset);
		canvas.drawRect(r, paint);

		// Horizontal rule
		paint.setColor(horizontalRuleColor);
		top = rowHeight;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(RULE_STROKE_WIDTH);

		final Path p = new Path();
		for (int i = 0; i < rowCount; i++) {
			p.moveTo(0, top);
			p.lineTo(width, top);
			canvas.drawPath(p, paint);
			p.reset();
			top += rowHeight;
		}

		// Vertical rule
		paint.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 0));
		paint.setColor(verticalRuleColor);

		// Dashed vertical rules start at the graph's right edge and step left by a column width;
		// they are fixed on screen and do not move with the bars.
		for (int i = getGraphWidth(); i > 0; i -= columnWidth) {
			p.moveTo(i, 0);
			p.lineTo(i, height - bottomOffset);
			canvas.drawPath(p, paint);
			p.reset();
		}

		drawYLabels(canvas);
	}

	@Override
	public GraphAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(GraphAdapter adapter) {
		if (mAdapter != null) {
			// Unregisters the observer from the old adapter so its changes no longer relayout this
			// view.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);

		// Forces a full rebuild from the new adapter on the next layout.
		mDirty = true;
		invalidate();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Selection is reported only through the tap listener.
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * A call made while a scroll is running is ignored. The argument is a distance from the
	 * current scroll x, not an absolute target.
	 */
	synchronized public void scrollTo(int to) {
		if (mScroller.isFinished()) {
			mScroller.startScroll(mScrollCurrX, 0, to, 0);
			requestLayout();
		}
	}

	public void prevPage() {
		// Moves back only when at least `columns` positions lie to the left of the rightmost one
		// shown.
		if (mRightItemPosition > columns - 1) {
			scrollTo(-getColumnWidth());
		}
	}

	public void nextPage() {
		if (mRightItemPosition != mAdapter.getCount() - 1) {
			scrollTo(getColumnWidth());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

}
