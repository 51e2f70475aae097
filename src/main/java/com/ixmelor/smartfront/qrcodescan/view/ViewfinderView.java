/*
 * Draws the scanner overlay around the CameraManager's framing rectangle, then schedules a redraw
 * of that rectangle 20 ms later, so the animation keeps running once started. The decoding thread
 * adds points through addPossibleResultPoint while onDraw on the UI thread takes them. Both hold
 * this object's lock, and onDraw swaps in a fresh list so each batch is drawn once. Nothing is
 * drawn or scheduled until setCameraManager has been called and the manager returns a framing
 * rectangle.
 */
package com.ixmelor.smartfront.qrcodescan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 取景框：取景框外加半透明遮罩，框的四角加粗，一条扫描线在框内上下移动，解码过程中发现的定位点以小圆点显示。
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 20L;
	/**
	 * When a 21st point arrives, the oldest is dropped.
	 */
	private static final int MAX_RESULT_POINTS = 20;
	private static final int CORNER_COLOR = 0xFF33B5E5;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mMaskColor;
	private final int mPointColor;
	private final Drawable mScanLine;
	private final float mDensity;
	private CameraManager mCameraManager;
	/**
	 * -1 is above any frame.top of 0 or more, so the first draw resets the line to the top of the
	 * frame.
	 */
	private int mScanLineTop = -1;
	private List<ResultPoint> mPossibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskColor = getResources().getColor(R.color.viewfinder_mask);
		mPointColor = getResources().getColor(R.color.possible_result_points);
		mScanLine = getResources().getDrawable(R.drawable.qrcode_scan_line);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setCameraManager(CameraManager cameraManager) {
		mCameraManager = cameraManager;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCameraManager == null) {
			return;
		}
		Rect frame = mCameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// Four rectangles leave the frame clear: a full-width band above it, side strips at frame
		// height, and a full-width band below it.
		mPaint.setColor(mMaskColor);
		canvas.drawRect(0, 0, width, frame.top, mPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
		canvas.drawRect(0, frame.bottom, width, height, mPaint);

		// Sizes are in dp turned to pixels. At density 2 each corner gets two bars of 36 by 8 px,
		// one horizontal and one vertical, running inward from the corner.
		int cornerLength = (int) (18 * mDensity);
		int cornerWidth = (int) (4 * mDensity);
		mPaint.setColor(CORNER_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, mPaint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, mPaint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, mPaint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, mPaint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, mPaint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, mPaint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, mPaint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, mPaint);

		// The scan line runs from top to bottom and starts over.
		int lineHeight = (int) (6 * mDensity);
		// The line goes back to the top when it lies outside the frame, for example after the
		// frame moves, or once its top passes frame.bottom minus lineHeight; otherwise it moves 3
		// dp, at least 1 px. At density 2 with a frame from 100 to 400, the drawn tops run 100,
		// 106, … 394, then return to 100.
		if (mScanLineTop < frame.top || mScanLineTop > frame.bottom - lineHeight) {
			mScanLineTop = frame.top;
		} else {
			mScanLineTop += (int) Math.max(1, 3 * mDensity);
		}
		if (mScanLine != null) {
			// Inset by the corner width so the line sits between the corner marks.
			mScanLine.setBounds(frame.left + cornerWidth, mScanLineTop, frame.right - cornerWidth,
					mScanLineTop + lineHeight);
			mScanLine.draw(canvas);
		}

		// Points are in frame pixels turned to the screen's axes, relative to the viewfinder.
		Rect previewFrame = mCameraManager.getFramingRectInPreview();
		List<ResultPoint> points;
		// Swapping the list under the lock sends points added during this draw to the next batch,
		// so the list iterated below is never modified meanwhile.
		synchronized (this) {
			points = mPossibleResultPoints;
			mPossibleResultPoints = new ArrayList<ResultPoint>();
		}
		// Points are scaled by frame size over preview-rectangle size. For example, a 600 px frame
		// over a 300 px preview rectangle puts a point with x 50 at frame.left + 100. Without a
		// usable preview rectangle, the batch is dropped without being drawn.
		if (previewFrame != null && previewFrame.width() > 0 && previewFrame.height() > 0) {
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();
			mPaint.setColor(mPointColor);
			for (ResultPoint point : points) {
				canvas.drawCircle(frame.left + point.getX() * scaleX,
						frame.top + point.getY() * scaleY, 3 * mDensity, mPaint);
			}
		}

		// Only the frame's rectangle is scheduled, since only the line and the points change
		// between frames.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		// One immediate redraw is enough, because onDraw then keeps scheduling the next one.
		invalidate();
	}

	/**
	 * Called from the decoding thread.
	 */
	public synchronized void addPossibleResultPoint(ResultPoint point) {
		// Removing index 0 keeps the newest MAX_RESULT_POINTS points.
		mPossibleResultPoints.add(point);
		if (mPossibleResultPoints.size() > MAX_RESULT_POINTS) {
			mPossibleResultPoints.remove(0);
		}
	}
}
