package com.zalsanix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose on/off state is its selected state (setSelected), so that the drawable follows
 * it, while its text stays whatever is set (the vote count). A click does not change the state
 * by itself.
 */
public class ToggleButton extends Button {

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
