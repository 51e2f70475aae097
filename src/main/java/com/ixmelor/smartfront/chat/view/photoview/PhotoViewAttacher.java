/*
 * Two matrices compose what is drawn: mBaseMatrix places the picture by the scale type, and
 * mSuppMatrix holds the user's zoom and pan, applied after it. Each gesture changes only
 * mSuppMatrix and then calls checkAndDisplayMatrix, which pulls the picture back over the view and
 * pushes base followed by supp to the ImageView. Touches reach both detectors through onTouch.
 * update must run whenever the picture or the view size changes, because it rebuilds the placement
 * and resets the zoom.
 */
package com.ixmelor.smartfront.chat.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Zoom and pan of an ImageView's picture: pinch to zoom (1x to 3x), double tap to switch between
 * 1x and 2x, drag to move a zoomed picture. The picture is first placed by the scale type, then
 * the user's zoom and pan are applied on top. A single tap reports where the picture was hit.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    /**
     * Zoom bounds, measured against the placed picture: 1 is the placement itself, so a pinch can
     * never shrink the picture below the size given by the scale type.
     */
    public static final float MIN_SCALE = 1.0f;
    public static final float MID_SCALE = 2.0f;
    public static final float MAX_SCALE = 3.0f;

    /**
     * A tap on the picture; x and y are fractions (0 to 1) of its shown width and height.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView mImageView;
    /**
     * Placement from the scale type only; it is written only by updateBaseMatrix.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Holds only uniform scales and translations, so its MSCALE_X entry is the current zoom.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch matrix reused by getDrawMatrix; its contents are overwritten on each call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private ScaleType mScaleType = ScaleType.FIT_CENTER;
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // The view must draw with the matrix given by setImageMatrix. Setting this touch listener
        // replaces any touch listener the view had before.
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        float scale = getScale();
                        // Clamps the factor so the zoom stays within 1 to 3. Example: at zoom 2.5,
                        // a factor of 1.5 would give 3.75, so the factor becomes 3 / 2.5 = 1.2 and
                        // the zoom lands at 3.
                        if (scale * factor > MAX_SCALE) {
                            factor = MAX_SCALE / scale;
                        } else if (scale * factor < MIN_SCALE) {
                            factor = MIN_SCALE / scale;
                        }
                        // Scaling about the focus point keeps the spot between the fingers fixed
                        // on screen.
                        mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        checkAndDisplayMatrix();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // Panning is skipped during a pinch so that moving two fingers only zooms.
                        // The distances are previous position minus current, so they are negated
                        // to move the picture with the finger.
                        if (!mScaleDetector.isInProgress()) {
                            mSuppMatrix.postTranslate(-dx, -dy);
                            checkAndDisplayMatrix();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Below 2 it goes to 2, otherwise back to 1. Example: at zoom 2.5 the
                        // factor is 1 / 2.5 = 0.4; at zoom 1 it is 2. The tapped point stays
                        // fixed.
                        float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                        float factor = target / getScale();
                        mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                        checkAndDisplayMatrix();
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (mPhotoTapListener != null) {
                            RectF rect = getDisplayRect();
                            // Only taps on the shown picture are reported, as fractions of its
                            // shown size. Example: rect left 100, width 400, tap x 300 gives (300
                            // - 100) / 400 = 0.5. This callback waits out the double-tap timeout,
                            // so a double tap does not report.
                            if (rect != null && rect.contains(e.getX(), e.getY())) {
                                mPhotoTapListener.onPhotoTap(mImageView,
                                        (e.getX() - rect.left) / rect.width(),
                                        (e.getY() - rect.top) / rect.height());
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * How the picture is placed before zooming; MATRIX is not accepted.
     */
    public void setScaleType(ScaleType scaleType) {
        // A null type, MATRIX, or the type already in use changes nothing; any other type places
        // the picture again and drops the zoom.
        if (scaleType != null && scaleType != ScaleType.MATRIX && scaleType != mScaleType) {
            mScaleType = scaleType;
            update();
        }
    }

    /**
     * The current zoom, 1 when the picture is shown as placed.
     */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Places the picture again and drops any zoom; called when the picture or view size changes.
     */
    public void update() {
        // The order matters: the zoom is cleared and the placement rebuilt before
        // checkAndDisplayMatrix measures and draws the result.
        mSuppMatrix.reset();
        updateBaseMatrix();
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a picture, the touch is left to the view's other handling.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        // The scale detector sees each event first, so isInProgress is already current when
        // onScroll runs. Returning true consumes every event, so the view's own touch handling
        // does not run while a picture is set.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void updateBaseMatrix() {
        // Resetting first means each early return below leaves the identity, drawing the picture
        // at its own size from the top left.
        mBaseMatrix.reset();
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return;
        }
        // The space inside the padding is used for fitting.
        float viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        float viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // A zero size before layout, or a drawable with no intrinsic size (reported as -1), leaves
        // the identity.
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float widthScale = viewWidth / drawableWidth;
        float heightScale = viewHeight / drawableHeight;
        if (mScaleType == ScaleType.CENTER) {
            // No scaling, only centring. Example: a 600 wide picture in a 400 wide view moves by
            // -100, so both sides are cut.
            mBaseMatrix.postTranslate((viewWidth - drawableWidth) / 2F, (viewHeight - drawableHeight) / 2F);
        } else if (mScaleType == ScaleType.CENTER_CROP) {
            // The larger ratio makes the picture cover the view. Example: view 400x800, picture
            // 200x200: ratios 2 and 4 give 4, so the picture is 800x800 and moves by -200
            // horizontally and 0 vertically.
            float scale = Math.max(widthScale, heightScale);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2F,
                    (viewHeight - drawableHeight * scale) / 2F);
        } else if (mScaleType == ScaleType.CENTER_INSIDE) {
            // Like fit-centre, but capped at 1, so a small picture is never enlarged.
            float scale = Math.min(1.0f, Math.min(widthScale, heightScale));
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2F,
                    (viewHeight - drawableHeight * scale) / 2F);
        } else {
            RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            Matrix.ScaleToFit fit;
            if (mScaleType == ScaleType.FIT_START) {
                fit = Matrix.ScaleToFit.START;
            } else if (mScaleType == ScaleType.FIT_END) {
                fit = Matrix.ScaleToFit.END;
            } else if (mScaleType == ScaleType.FIT_XY) {
                fit = Matrix.ScaleToFit.FILL;
            } else {
                // FIT_CENTER, and any type not handled above, scales to fit and centres.
                fit = Matrix.ScaleToFit.CENTER;
            }
            mBaseMatrix.setRectToRect(src, dst, fit);
        }
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies mSuppMatrix after mBaseMatrix, so the user's zoom and pan act in view
        // coordinates on the placed picture.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Where the picture is shown now, in view coordinates; null without a picture.
     */
    public RectF getDisplayRect() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        // Maps the picture's own bounds through the full matrix; a new RectF is returned on each
        // call.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Keeps a zoomed picture over the view: no gap at an edge while the picture is larger than
     * the view, centred while it is smaller.
     */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewWidth = mImageView.getWidth();
            float viewHeight = mImageView.getHeight();
            float dx = 0;
            float dy = 0;
            // Example for height: view 1000 tall, picture 600 tall with top 100: dy = (1000 - 600)
            // / 2 - 100 = 100, which centres it. A picture 1500 tall with top 50 gets dy = -50, so
            // its edge meets the view's top.
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            // The correction goes into mSuppMatrix so it lasts into later gestures.
            mSuppMatrix.postTranslate(dx, dy);
        }
        // Runs even without a picture, so update still pushes the reset matrix.
        mImageView.setImageMatrix(getDrawMatrix());
    }
}
