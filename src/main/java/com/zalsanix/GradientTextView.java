/*
 * Draws text in two stacked TextViews inflated from a layout, a main one and a shadow one, and
 * paints the main one through a bitmap shader when the gradient is on. The constructor reads the
 * attributes into fields, builds the shader, and then init inflates the children and applies every
 * field to them. Each public setter stores one field and reapplies only that one. Size, text and
 * typeface go to both children, color and shader go to the main text only, and the shadow is shown
 * only with the gradient.
 */
package com.zalsanix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * View component for displaying text with gradient
 */
public class GradientTextView extends FrameLayout {

    private float mTextSize;
    private int mTextColor;
    private boolean mUseGradient;
    private CharSequence mText;
    private Typeface mTypeface;

    private TextView mTextTextView;
    private TextView mTextShadowTextView;
    private Shader mTextShader;

    public GradientTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(attrs);
        // Built before init because init ends by applying the gradient, which reads this shader.
        mTextShader = createTextGradientShader(context);
        init(context);
    }

    private void parseAttributes(final AttributeSet attrs) {
        TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GradientTextView, 0, 0);
        // Pixels, with 1 px when the attribute is missing; setTextSize also takes pixels.
        mTextSize = arr.getDimension(R.styleable.GradientTextView_textSize, 1);
        mText = arr.getString(R.styleable.GradientTextView_text);
        mTextColor = arr.getColor(R.styleable.GradientTextView_textColor, Color.BLACK);
        // The gradient is on unless the layout turns it off.
        mUseGradient = arr.getBoolean(R.styleable.GradientTextView_useGradient, true);
        arr.recycle();
    }

    public void setTextSize(float size) {
        mTextSize = size;
        updateTextSize();
    }

    public void setText(String text) {
        mText = text;
        updateText();
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        updateTypeface();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTextColor();
    }

    public void setGradient(boolean value) {
        mUseGradient = value;
        updateGradient();
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.gradient_text_view, this, true);
        mTextTextView = (TextView) findViewById(R.id.text);
        mTextShadowTextView = (TextView) findViewById(R.id.textShadow);
        updateViews();
    }

    private void updateViews() {
        updateText();
        updateTextSize();
        updateTextColor();
        updateTypeface();
        updateGradient();
    }

    private void updateText() {
        mTextTextView.setText(mText);
        mTextShadowTextView.setText(mText);
    }

    private void updateTextSize() {
        // Skips both calls when the main child already has this size, which avoids a needless
        // relayout.
        if (mTextTextView.getTextSize() != mTextSize) {
            mTextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mTextShadowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    private void updateTextColor() {
        // Only the main text is recolored, and the shadow keeps its color from the layout.
        if (mTextTextView.getCurrentTextColor() != mTextColor) {
            mTextTextView.setTextColor(mTextColor);
        }
    }

    private void updateTypeface() {
        // Compares references, and a null typeface is passed through too.
        if (mTextTextView.getTypeface() != mTypeface) {
            mTextTextView.setTypeface(mTypeface);
            mTextShadowTextView.setTypeface(mTypeface);
        }
    }

    private void updateGradient() {
        // Skipped only when no shader is set and the gradient stays off; turning the gradient off
        // clears the shader and hides the shadow.
        if ((mTextTextView.getPaint().getShader() != null) || mUseGradient) {
            mTextTextView.getPaint().setShader(mUseGradient ? mTextShader : null);
            mTextShadowTextView.setVisibility(mUseGradient ? View.VISIBLE : View.GONE);
        }
    }

    private Shader createTextGradientShader(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_gradient);
        // CLAMP repeats the bitmap's edge pixels wherever the text reaches past the bitmap.
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }
}
