/*
 * An ImageSpan, built from a Bitmap with a Context or from a Drawable, that leaves subclasses to
 * decide what a click and a long click on it do with the view passed in.
 */
package com.ixmelor.smartfront.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * 可响应点击与长按的 ImageSpan；由 TextView 的 MovementMethod 分发触摸
 */
public abstract class ClickableImageSpan extends ImageSpan {

    public ClickableImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public ClickableImageSpan(Drawable d) {
        super(d);
    }

    public abstract void onClick(View view);

    public abstract void onLongClick(View view);
}
