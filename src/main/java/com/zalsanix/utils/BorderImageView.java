/*
 * Image view that clips its image to a rounded rectangle with its own radius per corner. It fills
 * a background colour behind the image and strokes a border over it. Colours, border width and
 * radii come from XML attributes. Two paths, one for the content outline and one inset for the
 * border, are rebuilt when the size, border width or radii change. onDraw clips to the content
 * path, fills it, draws the image, restores the canvas and strokes the border. A software layer is
 * requested on API 11 and above.
 */
package com.zalsanix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.zalsanix.R;

public class BorderImageView extends DynamicImageView
{
    private Paint backgroundPaint;

    private Paint borderPaint;
    private int borderWidth;
    private int borderColor;

    private int backgroundColor;

    /**
     * Eight values, an x and y radius for each corner, in the order top-left, top-right,
     * bottom-right, bottom-left. This is the layout Path.addRoundRect expects. readCornersRadii
     * fills it with equal x and y values.
     */
    private float[] cornersRadii = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Both paths are null until the view has a non-zero size, and they are always created
     * together. onDraw relies on this so its save and restore stay paired.
     */
    private Path contentPath;
    private Path borderPath;

    public BorderImageView(Context context)
    {
        super(context);

        disableHardwareAcceleration();
        initialize(null);
    }

    public BorderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        disableHardwareAcceleration();
        initialize(attrs);
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        disableHardwareAcceleration();
        initialize(attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        updatePaths();
    }

    private void initialize(AttributeSet attrs)
    {
        // Read borderPaint params
        TypedArray typedAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BorderImageView,
                0, 0);

        // Colours default to transparent and the width defaults to 0.
        borderColor = typedAttributes.getColor(R.styleable.BorderImageView_borderColor, Color.argb(0, 0, 0, 0));
        backgroundColor = typedAttributes.getColor(R.styleable.BorderImageView_backgroundColor, Color.argb(0, 0, 0, 0));
        borderWidth = typedAttributes.getDimensionPixelSize(R.styleable.BorderImageView_borderWidth, 0);
        cornersRadii = readCornersRadii(typedAttributes);

        typedAttributes.recycle();

        borderPaint = createBorderPaint();
        backgroundPaint = createBackgroundPaint();

        // During construction the width is still 0, so this returns at once. Real paths are built
        // by onSizeChanged after layout.
        updatePaths();
    }

    private void disableHardwareAcceleration()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private float[] readCornersRadii(TypedArray typedAttributes)
    {
        float topLeftRadius = typedAttributes.getDimensionPixelSize(R.styleable.BorderImageView_topLeftRadius, 0);
        float topRightRadius = typedAttributes.getDimensionPixelSize(R.styleable.BorderImageView_topRightRadius, 0);
        float bottomLeftRadius = typedAttributes.getDimensionPixelSize(R.styleable.BorderImageView_bottomLeftRadius, 0);
        float bottomRightRadius = typedAttributes.getDimensionPixelSize(R.styleable.BorderImageView_bottomRightRadius, 0);

        return new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius};
    }

    private Paint createBorderPaint()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);

        return paint;
    }

    private Paint createBackgroundPaint()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    private void updatePaths()
    {
        if (getWidth() == 0 || getHeight() == 0)
            return;

        contentPath = new Path();
        borderPath = new Path();

        // In the layout editor both paths stay empty, and no radii are applied.
        if (isInEditMode())
            return;

        // The clone leaves cornersRadii untouched. Border radii shrink by the border width so the
        // border follows the inner curve; for example, radius 10 with width 4 gives 6. Zero radii
        // stay 0 so square corners stay square.
        float[] borderRadii = cornersRadii.clone();

        for (int i = 0; i < borderRadii.length; ++i)
        {
            if (borderRadii[i] != 0)
                borderRadii[i] = borderRadii[i] - borderWidth;
        }

        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // view. The division is integer, so width 5 gives an offset of 2, not 2.5.
        float borderOffset = borderWidth / 2;

        contentPath.addRoundRect(
                new RectF(0, 0, getWidth(), getHeight()),
                cornersRadii,
                Path.Direction.CW);

        borderPath.addRoundRect(
                new RectF(borderOffset, borderOffset, getWidth() - borderOffset, getHeight() - borderOffset),
                borderRadii,
                Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // On API 11 to 17 with a hardware-accelerated canvas, the image is drawn plainly, with no
        // clip, background or border.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && canvas.isHardwareAccelerated())
            super.onDraw(canvas);
        else
        {
            if (contentPath != null)
            {
                // Saved before clipping and restored after the image, so the border drawn
                // afterwards is not cut by the content clip.
                canvas.save();

                canvas.clipPath(contentPath);
                canvas.drawPath(contentPath, backgroundPaint);
            }

            super.onDraw(canvas);

            if (borderPath != null)
            {
                canvas.restore();
                canvas.drawPath(borderPath, borderPaint);
            }
        }
    }

    public int getBorderColor()
    {
        return borderColor;
    }

    /**
     * Only the colour changes, so a redraw is enough and the paths are left as they are.
     */
    public void setBorderColor(int borderColor)
    {
        this.borderColor = borderColor;

        borderPaint.setColor(borderColor);
        invalidate();
    }

    public int getBorderWidth()
    {
        return borderWidth;
    }

    /**
     * The border inset and radii depend on the width, so the paths are rebuilt before redrawing.
     */
    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);

        updatePaths();
        invalidate();
    }

    /**
     * Returns the internal array itself, so changes made by the caller reach the view only after
     * setCornersRadii or a resize.
     */
    public float[] getCornersRadii()
    {
        return cornersRadii;
    }

    /**
     * Keeps the caller's array as given. It must use the eight-value layout described on the
     * field.
     */
    public void setCornersRadii(float[] cornersRadii)
    {
        this.cornersRadii = cornersRadii;

        updatePaths();
        invalidate();
    }
}
