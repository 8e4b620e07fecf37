/*
 * Wraps touch dispatch for this layout and its children so that an Exception thrown while handling
 * a touch is logged instead of propagating.
 */
package com.zalsanix.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SilentRelativeLayout extends RelativeLayout {

    private static final String TAG = "SilentRelativeLayout";

    public SilentRelativeLayout(Context context) {
        super(context);
    }

    public SilentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SilentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean result = false;
        try {
            // On an Exception the event is reported as not consumed by returning false; Errors are
            // not caught.
            result = super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            Log.e(TAG, "error on layout", e);
        }
        return result;
    }
}
