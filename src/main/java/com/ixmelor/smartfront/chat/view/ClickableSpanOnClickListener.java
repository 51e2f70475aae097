/*
 * Callbacks an image span invokes on tap and long press.
 */
package com.ixmelor.smartfront.chat.view;

/**
 * TextView中的ImageSpan的点击回调接口
 */
public interface ClickableSpanOnClickListener {
    public void OnClick();
    public void OnLongClick();
}
