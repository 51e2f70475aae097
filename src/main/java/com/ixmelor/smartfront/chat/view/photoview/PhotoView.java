/*
 * Hands the picture's zoom and pan to a PhotoViewAttacher created in the constructor, and reports
 * each new drawable, resource, URI or view size to it through update, which places the picture
 * again and drops any zoom. getScaleType and setScaleType work with the attacher's placement type
 * while the ImageView itself stays on MATRIX. A type set before the attacher exists is held and
 * handed over at the end of construction.
 */
package com.ixmelor.smartfront.chat.view.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed and moved with the fingers (see PhotoViewAttacher).
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher mAttacher;
    /**
     * Left without an initializer: field initializers run after super(), so an initializer here
     * would wipe a value stored while ImageView's constructor runs.
     */
    private ScaleType mPendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The ImageView constructor has already run here, so a type from the layout's scaleType
        // attribute is waiting in mPendingScaleType.
        ScaleType pending = mPendingScaleType;
        mAttacher = new PhotoViewAttacher(this);
        if (pending != null) {
            mAttacher.setScaleType(pending);
        }
    }

    @Override
    public ScaleType getScaleType() {
        // Reports the placement type the attacher works with, not the MATRIX type the ImageView
        // really draws with; before the attacher exists, it falls back to ImageView's own value.
        return mAttacher != null ? mAttacher.getScaleType() : super.getScaleType();
    }

    /**
     * Sets how the picture is placed before zooming.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX goes straight to ImageView, because the attacher draws through the image matrix
        // and refuses MATRIX as a placement type.
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        } else if (mAttacher == null) {
            // called by ImageView's constructor, before the attacher exists
            mPendingScaleType = scaleType;
        } else {
            mAttacher.setScaleType(scaleType);
        }
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The null check covers a picture set from the layout while ImageView's constructor runs,
        // before the attacher exists.
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base placement depends on the view's size, so a resize places the picture again and
        // drops any zoom.
        mAttacher.update();
    }
}
