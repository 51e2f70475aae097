/*
 * After the platform Switch has built itself, reads the app's own Switch attributes from the
 * layout, falling back to the style named by the theme's switchStyle, and applies only those that
 * are present, one setter for each. The TypedArray is recycled in every case.
 */
package com.ixmelor.smartfront.chat.view.swicher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ixmelor.smartfront.R;

/**
 * An on/off switch styled by the app's own attributes (R.styleable.Switch: thumb, track, textOn,
 * textOff, thumbTextPadding, switchTextAppearance, switchMinWidth, switchPadding), taken from the
 * layout or from the theme's switchStyle. Attributes not given keep the platform look.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        // A null AttributeSet still lets the theme's switchStyle supply values.
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // R.attr.switchStyle is the default style attribute, so the theme's style fills in what
        // the layout leaves out; 0 means there is no fallback style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, R.attr.switchStyle, 0);
        // The finally block recycles the TypedArray even if a setter throws.
        try {
            Drawable thumb = a.getDrawable(R.styleable.Switch_thumb);
            if (thumb != null) {
                setThumbDrawable(thumb);
            }
            Drawable track = a.getDrawable(R.styleable.Switch_track);
            if (track != null) {
                setTrackDrawable(track);
            }
            CharSequence textOn = a.getText(R.styleable.Switch_textOn);
            if (textOn != null) {
                setTextOn(textOn);
            }
            CharSequence textOff = a.getText(R.styleable.Switch_textOff);
            if (textOff != null) {
                setTextOff(textOff);
            }
            // hasValue is checked because a default of 0 could not tell a missing padding from one
            // set to zero.
            if (a.hasValue(R.styleable.Switch_thumbTextPadding)) {
                setThumbTextPadding(a.getDimensionPixelSize(R.styleable.Switch_thumbTextPadding, 0));
            }
            if (a.hasValue(R.styleable.Switch_switchMinWidth)) {
                setSwitchMinWidth(a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0));
            }
            if (a.hasValue(R.styleable.Switch_switchPadding)) {
                setSwitchPadding(a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0));
            }
            // A resource id of 0 means no text appearance was given.
            int appearance = a.getResourceId(R.styleable.Switch_switchTextAppearance, 0);
            if (appearance != 0) {
                setSwitchTextAppearance(context, appearance);
            }
        } finally {
            a.recycle();
        }
    }
}
