/*
 * Draws a background dot for each adapter page and a filled dot at the current page, along the
 * width or, for vertical orientation, along the height, and measures itself to fit them.
 * setViewPager needs a pager that already has an adapter, and it makes this view the pager's
 * page-change listener. Other code must therefore register through setOnPageChangeListener rather
 * than on the pager. Without snap, the filled dot follows the scroll offset continuously; with
 * snap, it moves only on onPageSelected. XML attributes override the resource defaults read in the
 * constructor.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmelor.smartfront.R;

/**
 * Row (or column) of dots under a ViewPager, one per page, with the current page filled. It
 * listens to the pager itself and passes every page event on to the listener set with
 * setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	/**
	 * Paints for, in order, the page background dots, their outlines and the filled current-page
	 * dot.
	 */
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Page the last scroll callback reported; together with mPageOffset it places the filled dot
	 * when snap is off.
	 */
	private int mCurrentPage;
	/**
	 * Page last selected, which is where the filled dot sits when snap is on.
	 */
	private int mSnapPage;
	private float mPageOffset;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor the constructor stops here, so the paints keep their defaults and
		// mRadius stays 0.
		if (isInEditMode()) {
			return;
		}
		final Resources res = getResources();
		final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
		final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
		final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
		final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
		final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
		final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
		final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

		// Each value comes from an explicit XML attribute, then from the defStyle theme style,
		// then from the resource default passed to the getter.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, LinearLayout.HORIZONTAL);
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		// The TypedArray must not be read after recycle.
		a.recycle();
	}

	public void setViewPager(ViewPager view) {
		// Rebinding the same pager does nothing. A new pager needs an adapter, because measuring
		// and drawing read its page count.
		if (mViewPager == view) {
			return;
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// Replaces any listener the pager already had; to keep receiving page events, that
		// listener must be passed to setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		mSnapPage = mCurrentPage;
		// Layout is requested again because the measured length depends on the page count.
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	/**
	 * The indicator takes the pager's page events itself; this listener receives them after it.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		final int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// If pages were removed and the current page is past the end, the pager is moved to the
		// last page and this draw is skipped; setCurrentItem invalidates, so the next draw is
		// correct.
		if (mCurrentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}

		// "long" is the axis the dots run along; "short" is the other axis.
		int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
		if (mOrientation == LinearLayout.HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}

		// Dots are three radii apart, centre to centre.
		final float threeRadius = mRadius * 3;
		final float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		// Centring adds half the free length minus half of count × 3r. With width 200, no padding,
		// r = 5 and 4 pages: 5 + (100 − 30) = 75, so the centres fall at 75, 90, 105 and 120.
		if (mCentered) {
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f)
					- ((count * threeRadius) / 2.0f);
		}

		// The background dot shrinks by half the stroke width, so its edge meets the inner edge of
		// the outline drawn at mRadius.
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}

		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float dX, dY;
			if (mOrientation == LinearLayout.HORIZONTAL) {
				dX = drawLong;
				dY = shortOffset;
			} else {
				dX = shortOffset;
				dY = drawLong;
			}
			// A fully transparent page colour skips the fill. The outline is drawn only when a
			// positive stroke width has shrunk the fill radius.
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(dX, dY, pageFillRadius, mPaintPageFill);
			}
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(dX, dY, mRadius, mPaintStroke);
			}
		}

		// The filled dot follows the finger unless snap is set.
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		// On page 1, 40% of the way to page 2, with r = 5: cx = 15 + 0.4 × 15 = 21 past the first
		// dot's centre.
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		float dX, dY;
		if (mOrientation == LinearLayout.HORIZONTAL) {
			dX = longOffset + cx;
			dY = shortOffset;
		} else {
			dX = shortOffset;
			dY = longOffset + cx;
		}
		canvas.drawCircle(dX, dY, mRadius, mPaintFill);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Stores the page and the offset the unsnapped dot is drawn from, then redraws.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Without snap, onPageScrolled already moves the dot, so a selection changes nothing here.
		if (mSnap || mViewPager.getAdapter() == null) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// In horizontal orientation the width comes from the page count and the height from one
		// dot; vertical orientation swaps them.
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
		}
	}

	/**
	 * Unless the size is exact, the length is padding plus count dots of 2r, plus count − 1 gaps
	 * of r, plus 1. For 4 pages at r = 5 with no padding that is 40 + 15 + 1 = 56, capped by an
	 * AT_MOST limit. Without a pager or adapter, the spec size is returned as is.
	 */
	private int measureLong(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null || mViewPager.getAdapter() == null) {
			return specSize;
		}
		final int count = mViewPager.getAdapter().getCount();
		int result = (int) ((mOrientation == LinearLayout.HORIZONTAL
				? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom())
				+ (count * 2 * mRadius) + (count - 1) * mRadius + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	private int measureShort(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		// One dot's diameter plus top and bottom padding plus 1, whatever the orientation. For
		// example, r = 5 with 4 px padding on each side gives 10 + 8 + 1 = 19.
		int result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
}
