/*
 * WebView that shows text as styled HTML through a string-resource template filled with font,
 * size, colour, line height and the text. The view starts hidden (GONE), and the requested
 * visibility is kept in realVisibility. updateContent applies it once HTML has been loaded, so the
 * view only appears with content. Touch events are not handled.
 */
package com.zalsanix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.zalsanix.R;

public class HtmlTextView extends WebView
{
    private String fontName = "fonts/dinpro-regular.ttf";
    private int fontSize = 14;
    private int textColor = Color.BLACK;
    private float lineHeight = 1.0f;
    /**
     * The visibility the caller asked for, as distinct from the view's actual visibility, which
     * stays GONE until content loads.
     */
    private int realVisibility = View.VISIBLE;

    private String text;

    public HtmlTextView(Context context)
    {
        super(context);

        disableHardwareAcceleration();
        realVisibility = View.VISIBLE;
        super.setVisibility(View.GONE);
    }

    public HtmlTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        disableHardwareAcceleration();
        initialize(attrs);
        super.setVisibility(View.GONE);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle, String fontName,
                        int fontSize, String text, int realVisibility)
    {
        super(context, attrs, defStyle);

        disableHardwareAcceleration();

        this.fontName = fontName;
        this.fontSize = fontSize;
        this.text = text;
        this.realVisibility = realVisibility;
        super.setVisibility(View.GONE);
        updateContent();
    }

    private void initialize(AttributeSet attrs)
    {
        if (isInEditMode())
            return;

        // Reads the visibility set from XML before the constructor hides the view. In edit mode
        // this step is skipped, so realVisibility keeps the default VISIBLE.
        realVisibility = getVisibility();

        TypedArray typedAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HtmlTextView,
                0, 0);

        String fontName = typedAttributes.getString(R.styleable.HtmlTextView_fontName);

        if (fontName != null)
            this.fontName = fontName;

        fontSize = typedAttributes.getInteger(R.styleable.HtmlTextView_fontSize, fontSize);
        textColor = typedAttributes.getColor(R.styleable.HtmlTextView_textColor, textColor);
        lineHeight = typedAttributes.getFloat(R.styleable.HtmlTextView_lineHeight, lineHeight);

        typedAttributes.recycle();
    }

    private void disableHardwareAcceleration()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(WebView.LAYER_TYPE_NONE, null);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Applies the visibility at once, even before any text is loaded, and records it for later
        // content reloads.
        super.setVisibility(visibility);

        this.realVisibility = visibility;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public String getFontName()
    {
        return fontName;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;

        updateContent();
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;

        updateContent();
    }

    public int getTextColor()
    {
        return textColor;
    }

    public void setTextColor(int textColor)
    {
        this.textColor = textColor;

        updateContent();
    }

    public float getLineHeight()
    {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight)
    {
        // Does not reload, so a new line height shows only at the next updateContent call.
        this.lineHeight = lineHeight;
    }

    public int getRealVisibility()
    {
        return realVisibility;
    }

    public void setRealVisibility(int realVisibility)
    {
        // Only records the value, which is applied at the next updateContent call.
        this.realVisibility = realVisibility;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Newlines become <br> so line breaks survive in HTML. A null argument throws
        // NullPointerException.
        this.text = text.replaceAll("\n", "<br>");

        updateContent();
    }

    private void updateContent()
    {
        // With no text yet, nothing is loaded and the view stays hidden.
        if (this.text == null)
            return;

        // The arguments are given to the template in this order: font name, size, CSS colour, line
        // height and text.
        String customCss = getResources().getString(R.string.justify_page_template,
                getFontName(),
                getFontSize(),
                cssColor(getTextColor()),
                getLineHeight(),
                this.text);

        // With the assets folder as base URL, relative references in the template resolve to app
        // assets, such as the default font path.
        this.loadDataWithBaseURL("file:///android_asset/", customCss, "text/html", "UTF8", null);
        this.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // The view becomes visible, or whatever was requested, only here, after content has been
        // loaded.
        super.setVisibility(this.realVisibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves touches unconsumed, so they pass to the parent views.
        return false;
    }

    /**
     * Alpha is dropped. For example, 0xFF336699 becomes rgb(51, 102, 153).
     */
    private String cssColor(int color)
    {
        return String.format("rgb(%d, %d, %d)",
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }
}
