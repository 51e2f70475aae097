/*
 * Records finger strokes as smoothed paths and draws them in black, four density-independent
 * pixels wide. Each finished stroke is added to mStrokes. undo moves the last stroke to mUndone
 * and redo moves it back, while a new stroke or clear empties mUndone. The stroke in progress
 * lives in mCurrent and is drawn on top until the finger lifts. getBitmap renders only the
 * finished strokes, into a bitmap cut to their bounds plus one stroke width on each side.
 */
package com.ixmelor.smartfront.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pad for a handwritten signature. Each finger stroke is kept, so strokes can be undone and
 * redone; getBitmap draws the strokes on a transparent picture cut to their bounds.
 */
public class HandWriteView extends View {
	/**
	 * Finished strokes, oldest first. onDraw and getBitmap paint them in this order.
	 */
	private final List<Path> mStrokes = new ArrayList<Path>();
	/**
	 * Stack of undone strokes; the last entry is the next one redo restores.
	 */
	private final List<Path> mUndone = new ArrayList<Path>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mCurrent;
	private float mLastX, mLastY;

	public HandWriteView(Context context) {
		super(context);
		init();
	}

	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Width scales with screen density: at density 2 the stroke is 8 px.
		mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path path : mStrokes) {
			canvas.drawPath(path, mPaint);
		}
		if (mCurrent != null) {
			canvas.drawPath(mCurrent, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCurrent = new Path();
			mCurrent.moveTo(x, y);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrent != null) {
				// The previous touch point becomes the control point and the midpoint to the new
				// point becomes the end, which smooths corners. From (10,10) to (20,30) this
				// curves to (15,20) through control (10,10).
				mCurrent.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mCurrent != null) {
				// Closes the stroke at the lift point, because the last quadTo stopped at a
				// midpoint. A new stroke invalidates redo history, so mUndone is emptied.
				mCurrent.lineTo(x, y);
				mStrokes.add(mCurrent);
				mUndone.clear();
				mCurrent = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture throws away the stroke in progress; nothing is stored.
			mCurrent = null;
			break;
		default:
			break;
		}
		invalidate();
		// Returning true for ACTION_DOWN is what keeps the rest of the gesture coming to this
		// view.
		return true;
	}

	public boolean isEmpty() {
		return mStrokes.isEmpty();
	}

	public void undo() {
		if (!mStrokes.isEmpty()) {
			mUndone.add(mStrokes.remove(mStrokes.size() - 1));
			invalidate();
		}
	}

	public void redo() {
		if (!mUndone.isEmpty()) {
			mStrokes.add(mUndone.remove(mUndone.size() - 1));
			invalidate();
		}
	}

	public void clear() {
		mStrokes.clear();
		mUndone.clear();
		invalidate();
	}

	/**
	 * The signature drawn so far, or null when nothing is drawn.
	 */
	public Bitmap getBitmap() {
		// The stroke in progress is not part of the picture; only finished strokes count.
		if (mStrokes.isEmpty()) {
			return null;
		}
		RectF bounds = new RectF();
		RectF strokeBounds = new RectF();
		for (int i = 0; i < mStrokes.size(); i++) {
			// Each stroke's exact bounds are merged. The first one seeds the rectangle so that it
			// does not also include the origin.
			mStrokes.get(i).computeBounds(strokeBounds, true);
			if (i == 0) {
				bounds.set(strokeBounds);
			} else {
				bounds.union(strokeBounds);
			}
		}
		// Path bounds ignore stroke width, so the box grows by one stroke width per side. Bounds
		// 200 px wide with an 8 px stroke give ceil(216) = 216 px.
		float margin = mPaint.getStrokeWidth();
		bounds.inset(-margin, -margin);
		// At least 1 px, because a Bitmap cannot be created with a zero size, as with a single tap
		// that makes a zero-area path.
		int width = Math.max(1, (int) Math.ceil(bounds.width()));
		int height = Math.max(1, (int) Math.ceil(bounds.height()));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts the paths so the top-left corner of the box lands at the bitmap's origin.
		canvas.translate(-bounds.left, -bounds.top);
		for (Path path : mStrokes) {
			canvas.drawPath(path, mPaint);
		}
		return bitmap;
	}
}
