/*
 * Image view that, when the autoSize attribute is set and a drawable is present, measures itself
 * to keep the drawable's aspect ratio. Otherwise it measures as a normal ImageView.
 */
package com.zalsanix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsanix.R;

public class DynamicImageView extends ImageView
{
    private boolean autoSize;

    /**
     * The code-only constructor reads no attributes, so autoSize stays false and measuring is
     * always the default.
     */
    public DynamicImageView(Context context)
    {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize(attrs);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize(attrs);
    }

    private void initialize(AttributeSet attrs)
    {
        TypedArray typedAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DynamicImageView,
                0, 0);

        autoSize = typedAttributes.getBoolean(R.styleable.DynamicImageView_autoSize, false);

        typedAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable drawable = getDrawable();

        if (drawable == null || !autoSize)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Height divided by width. For example, a 200-wide, 100-high drawable gives 0.5.
        final float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A wrap_content width is derived from the height, and a wrap_content height from the
        // width. When both sides are fixed, the image fits inside them: a 300 by 300 box with
        // ratio 0.5 has 300/300 = 1 > 0.5, so the height becomes 150.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT)
            width = (int) (height / ratio);
        else if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            height = (int) (width * ratio);
        else if (width != 0 && height != 0)
        {
            if ((float) height / width > ratio)
                height = (int) (width * ratio);
            else
                width = (int) (height / ratio);
        }

        // Sizes come straight from the specs and the ratio; the spec modes are not checked.
        setMeasuredDimension(width, height);
    }
}
