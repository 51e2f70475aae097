package com.ixmelor.smartfront.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3 x 3 gesture pad. The pattern the user draws is reported as the string of the touched dots'
 * indexes (0 to 8, row by row), e.g. "01258". The pattern of the logged user is kept by the view
 * itself (as a digest in private preferences), so verifyPassword / resetPassWord need no one else.
 */
public class LocusPassWordView extends View {

	/**
	 * Fewer dots than this are not taken as a pattern; onHelp is called instead.
	 */
	public static final int MIN_PASSWORD_LENGTH = 4;
	private static final String PREFS_NAME = "com.ixmelor.smartfront.login.LocusPassWordView";
	private static final String PREFS_KEY = "password_";
	private static final long CLEAR_TIME = 800;

	public interface OnCompleteListener {
		/**
		 * A pattern of at least MIN_PASSWORD_LENGTH dots was drawn.
		 */
		void onComplete(String password);

		/**
		 * The drawn pattern was too short.
		 */
		void onHelp();
	}

	private final Point[] mPoints = new Point[9];
	private final List<Point> mSelected = new ArrayList<Point>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mDotNormal;
	private Bitmap mDotSelected;
	private float mDotRadius;
	private float mMoveX, mMoveY;
	private boolean mMoving;
	private boolean mError;
	private boolean mTouchable = true;
	private OnCompleteListener mListener;
	private Handler mHandler = new Handler();
	private final Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public LocusPassWordView(Context context) {
		super(context);
		init();
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
		mDotPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < mPoints.length; i++) {
			mPoints[i] = new Point(i);
		}
	}

	private void loadBitmaps() {
		if (mDotNormal == null) {
			mDotNormal = BitmapFactory.decodeResource(getResources(), R.drawable.handpasswd_circle);
		}
		if (mDotSelected == null) {
			mDotSelected = BitmapFactory.decodeResource(getResources(), R.drawable.handpasswd_circle_skip);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = w - getPaddingLeft() - getPaddingRight();
		int height = h - getPaddingTop() - getPaddingBottom();
		float side = Math.min(width, height);
		float cell = side / 3f;
		float left = getPaddingLeft() + (width - side) / 2f;
		float top = getPaddingTop() + (height - side) / 2f;
		mDotRadius = cell / 4f;
		mLinePaint.setStrokeWidth(mDotRadius / 3f);
		mDotPaint.setStrokeWidth(mDotRadius / 6f);
		for (int i = 0; i < mPoints.length; i++) {
			mPoints[i].x = left + cell * (i % 3) + cell / 2f;
			mPoints[i].y = top + cell * (i / 3) + cell / 2f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		loadBitmaps();
		int lineColor = getResources().getColor(mError ? R.color.locus_line_error_color
				: R.color.locus_line_color);
		mLinePaint.setColor(lineColor);
		// Lines between the chosen dots, then from the last dot to the finger.
		for (int i = 1; i < mSelected.size(); i++) {
			Point a = mSelected.get(i - 1);
			Point b = mSelected.get(i);
			canvas.drawLine(a.x, a.y, b.x, b.y, mLinePaint);
		}
		if (mMoving && !mSelected.isEmpty()) {
			Point last = mSelected.get(mSelected.size() - 1);
			canvas.drawLine(last.x, last.y, mMoveX, mMoveY, mLinePaint);
		}
		for (Point p : mPoints) {
			Bitmap dot = p.selected ? mDotSelected : mDotNormal;
			if (dot != null) {
				Rect dst = new Rect((int) (p.x - mDotRadius), (int) (p.y - mDotRadius),
						(int) (p.x + mDotRadius), (int) (p.y + mDotRadius));
				canvas.drawBitmap(dot, null, dst, null);
			} else {
				mDotPaint.setColor(p.selected ? lineColor : getResources().getColor(R.color.locus_line_color));
				canvas.drawCircle(p.x, p.y, mDotRadius, mDotPaint);
			}
			if (p.selected) {
				mDotPaint.setStyle(Paint.Style.FILL);
				mDotPaint.setColor(lineColor);
				canvas.drawCircle(p.x, p.y, mDotRadius / 3f, mDotPaint);
				mDotPaint.setStyle(Paint.Style.STROKE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchable) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopTimer();
			reset();
			selectAt(x, y);
			mMoveX = x;
			mMoveY = y;
			mMoving = true;
			break;
		case MotionEvent.ACTION_MOVE:
			selectAt(x, y);
			mMoveX = x;
			mMoveY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMoving = false;
			finishPattern();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private void selectAt(float x, float y) {
		for (Point p : mPoints) {
			if (!p.selected && Math.hypot(p.x - x, p.y - y) <= mDotRadius * 1.5) {
				// A dot skipped over on a straight line between two chosen dots is chosen too.
				if (!mSelected.isEmpty()) {
					Point last = mSelected.get(mSelected.size() - 1);
					int middle = middleIndex(last.index, p.index);
					if (middle >= 0 && !mPoints[middle].selected) {
						mPoints[middle].selected = true;
						mSelected.add(mPoints[middle]);
					}
				}
				p.selected = true;
				mSelected.add(p);
				return;
			}
		}
	}

	private static int middleIndex(int a, int b) {
		int ax = a % 3, ay = a / 3, bx = b % 3, by = b / 3;
		if ((ax + bx) % 2 == 0 && (ay + by) % 2 == 0) {
			int middle = (ay + by) / 2 * 3 + (ax + bx) / 2;
			return middle != a && middle != b ? middle : -1;
		}
		return -1;
	}

	private void finishPattern() {
		if (mSelected.isEmpty()) {
			return;
		}
		if (mSelected.size() < MIN_PASSWORD_LENGTH) {
			error();
			if (mListener != null) {
				mListener.onHelp();
			}
			return;
		}
		StringBuilder password = new StringBuilder();
		for (Point p : mSelected) {
			password.append(p.index);
		}
		if (mListener != null) {
			mListener.onComplete(password.toString());
		}
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mListener = listener;
	}

	/**
	 * True when the pattern matches the one stored for the logged user.
	 */
	public boolean verifyPassword(String password) {
		String stored = getPreferences().getString(getKey(), null);
		return StringUtils.hasText(stored) && StringUtils.hasText(password)
				&& stored.equals(StringUtils.getMD5String(password));
	}

	/**
	 * True when the logged user has no pattern yet.
	 */
	public boolean isPasswordEmpty() {
		return !StringUtils.hasText(getPreferences().getString(getKey(), null));
	}

	/**
	 * Stores a new pattern for the logged user; an empty one removes it.
	 */
	public void resetPassWord(String password) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (StringUtils.hasText(password)) {
			editor.putString(getKey(), StringUtils.getMD5String(password));
		} else {
			editor.remove(getKey());
		}
		editor.commit();
	}

	/**
	 * Shows the drawn pattern in the error colour; it is cleared shortly after.
	 */
	public void error() {
		mError = true;
		invalidate();
		stopTimer();
		mHandler.postDelayed(mClearRunnable, CLEAR_TIME);
	}

	/**
	 * Removes the drawn pattern at once.
	 */
	public void clearPassword() {
		reset();
		invalidate();
	}

	/**
	 * Cancels a pending clear of the pattern.
	 */
	public void stopTimer() {
		mHandler.removeCallbacks(mClearRunnable);
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}

	/**
	 * Frees the dot bitmaps; the view must not be drawn afterwards.
	 */
	public void recycleAllBitmap() {
		if (mDotNormal != null && !mDotNormal.isRecycled()) {
			mDotNormal.recycle();
		}
		if (mDotSelected != null && !mDotSelected.isRecycled()) {
			mDotSelected.recycle();
		}
		mDotNormal = null;
		mDotSelected = null;
	}

	private void reset() {
		mError = false;
		for (Point p : mPoints) {
			p.selected = false;
		}
		mSelected.clear();
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String getKey() {
		User user = ContextLogonManager.get(getContext()).getLoggedUser();
		return PREFS_KEY + (user != null && user.getUid() != null ? user.getUid() : "");
	}

	private static class Point {
		final int index;
		float x, y;
		boolean selected;

		Point(int index) {
			this.index = index;
		}
	}
}
