/*
 * ImageSpan that passes span taps and long presses to an optional ClickableSpanOnClickListener;
 * while no listener is set, both are ignored.
 */
package com.ixmelor.smartfront.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 带点击事件的 ImageSpan
 */
public class ChatPicClickableImageSpan extends ClickableImageSpan {
    /**
     * Null until setOnClickListener is called.
     */
    ClickableSpanOnClickListener listener;
    public ChatPicClickableImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public ChatPicClickableImageSpan(Drawable d) {
        super(d);
    }

    @Override
    public void onClick(View view) {
        if (null != listener)
            listener.OnClick();
    }

    @Override
    public void onLongClick(View view) {
    	if (null != listener)
            listener.OnLongClick();
    	
    }

    public void setOnClickListener(ClickableSpanOnClickListener onClickListener){
        listener = onClickListener;
    }
}
