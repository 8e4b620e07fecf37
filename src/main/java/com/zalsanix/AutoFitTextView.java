package com.zalsanix;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    private final TextPaint mTextPaint;

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextPaint = new TextPaint();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateTextSizeForWidth(getMeasuredWidth());
    }

    /**
     * Rescales the text so its measured width fits the view width less 2 px of slack.
     */
    private void updateTextSizeForWidth(int maxWidth) {
        // Empty text measures 0 px, which would divide by zero below; the size is kept.
        if (getText().length() == 0) return;
        // Scale the current text size so that the text fills the measured width
        mTextPaint.setTypeface(getTypeface());
        // The paint must carry the view's current typeface and size, or measureText would not
        // match what is drawn.
        mTextPaint.setTextSize(getTextSize());
        // Example: size 20 px, width 202, text measuring 100 px gives 20 * 200 / 100 = 40 px,
        // truncated to a whole number.
        float newTextSize = (int) (getTextSize() * (maxWidth - 2) / mTextPaint.measureText(getText().toString()));
        // Pixels, the same unit getTextSize() returns.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    }
}
