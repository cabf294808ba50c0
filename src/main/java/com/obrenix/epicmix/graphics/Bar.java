package com.obrenix.epicmix.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obrenix.epicmix.R;

/**
 * A vertical bar filled from the bottom to mPercent of the view height, with a pointed cap on top
 * and an optional logo under the cap.
 */
public class Bar extends View {

  /** The bar paint. */
  private Paint mPaint;

  /** The percentage of the bar. */
  private double mPercent;

  /** The resort logo drawable. */
  private Drawable mResortLogo;
  private final Rect mResortLogoBounds = new Rect();
  private boolean hasLogo = false;

  /**
   * Instantiates a new bar.
   * 
   * @param context
   *          the context
   * @param attrs
   *          the attrs
   */
  public Bar(Context context, AttributeSet attrs) {
    super(context, attrs);

    mPaint = new Paint();
    mPaint.setAntiAlias(true);

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Bar);

    // The fill attribute is read both as a drawable and as a color. A bitmap becomes a repeating
    // shader; anything else falls back to a color, blue by default.
    Drawable bg = a.getDrawable(R.styleable.Bar_barFill);
    if (bg instanceof BitmapDrawable) {
      setFill((BitmapDrawable) bg);
    } else {
      setFill(a.getColor(R.styleable.Bar_barFill, Color.BLUE));
    }

    a.recycle();

    mResortLogo = context.getResources().getDrawable(R.drawable.mix_resort_logo_small_1);
    // The bounds start at the logo's intrinsic size. onDraw keeps that width and height and only
    // moves them.
    mResortLogoBounds.set(0, 0, mResortLogo.getIntrinsicWidth(), mResortLogo.getIntrinsicHeight());
  }

  /**
   * Instantiates a new bar.
   * 
   * @param context
   *          the context
   */
  public Bar(Context context) {
    this(context, null);
  }

  /**
   * Sets the fill.
   * 
   * @param fill
   *          the new fill
   */
  public void setFill(BitmapDrawable fill) {
    BitmapShader bs =
        new BitmapShader(fill.getBitmap(), android.graphics.Shader.TileMode.REPEAT,
            android.graphics.Shader.TileMode.REPEAT);

    mPaint.setShader(bs);
  }

  /**
   * Sets the fill.
   * 
   * @param color
   *          the new fill
   */
  public void setFill(int color) {
    mPaint.setColor(color);
    mPaint.setShader(null);
  }

  /**
   * Sets the percentage of the bar.
   * 
   * @param percent
   *          the new percentage of the bar
   */
  public void setPercentage(double percent) {
    // A fraction of the height: 0.5 fills half the view.
    mPercent = percent;
  }

  /**
   * Set the resort logo drawable on the bar.
   * 
   * @param resortLogo
   *          - drawable of the resort logo.
   */
  public void setResortLogoDrawable(Drawable resortLogo) {
    mResortLogo = resortLogo;
    // hasLogo stays false until this is called with a non-null drawable, so the default logo
    // loaded in the constructor is not drawn.
    hasLogo = (null != mResortLogo);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int height = getHeight();
    // Height 300 with percent 0.4 gives barHeight 120 and capStart 180.
    int barHeight = (int) Math.floor(height * mPercent);

    int width = getWidth();

    // The cap rises half the width. At width 40 the sides stop at capStart + 20 and the peak is at
    // capStart, with capEnd clamped to the bottom for short bars.
    int capHeight = width / 2;
    final int capStart = height - barHeight;
    int capEnd = capStart + capHeight;

    if (capEnd > height) {
      capEnd = height;
    }

    Path path = new Path();
    path.moveTo(0, height);
    path.lineTo(0, capEnd);
    path.lineTo(width / 2, capStart);
    path.lineTo(width, capEnd);
    path.lineTo(width, height);
    path.close();

    canvas.drawPath(path, mPaint);

    // Draw the resort logo on the bar.
    if (hasLogo) {
      // The logo sits just below the cap and is centred horizontally.
      final int logoTop = capStart + capHeight;
      final int logoLeft = (width - mResortLogoBounds.width()) / 2;
      mResortLogoBounds.set(logoLeft, logoTop, logoLeft + mResortLogoBounds.width(), logoTop
          + mResortLogoBounds.height());
      mResortLogo.setBounds(mResortLogoBounds);
      mResortLogo.draw(canvas);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

    // The bar takes two thirds of the available width
    setMeasuredDimension(parentWidth * 2 / 3, parentHeight);
  }
}
