/*
 * Builds a price badge from an inflated layout with a background image, a glitter overlay, a price
 * text and a rouble sign, styled for a ticket or coupon type. The constructor reads the type and
 * text size from XML attributes. init then inflates the layout, finds the children, swaps in
 * alternative text for the rouble sign when the device can't render it, sets fonts and runs a
 * first updateView. setPrice and setType store their value and re-run updateView. updateView picks
 * between the gradient price style and the 'go' style, depending on mGo.
 */
package com.zalsanix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsanix.model.Event;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Show price of ticket or coupon in styled form.
 */
public class PriceView extends FrameLayout {

    private ImageView mBackground;
    private ImageView mGlitterImageView;
    private GradientTextView mPriceTextView;
    private GradientTextView mRoubleTextView;
    private BigDecimal mPrice;
    private Event.Type mPriceType;
    private float mTextSize;
    /**
     * Read only inside updateView.
     */
    private boolean mGo;

    /**
     * Prints whole numbers with no grouping and at least one digit, rounding half-even: 1499.4
     * gives "1499", 0.4 gives "0" and 1.5 gives "2".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("#0");

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes must be parsed first, because init ends in updateView, which reads mPriceType
        // and mTextSize.
        parseAttributes(attrs);
        init(context);
    }

    public PriceView(Context context, AttributeSet attrs) {
        // Used by XML inflation; the default style is 0.
        this(context, attrs, 0);
    }

    /**
     * Set price value for displaying.
     */
    public void setPrice(BigDecimal price) {
        mPrice = price;
        updateView();
    }

    /**
     * Set price type for styling.
     */
    public void setType(Event.Type type) {
        mPriceType = type;
        updateView();
    }

    /**
     * Set button style {@code 'GO'}.
     */
    public void setGo(boolean value) {
        // Only stores the flag; the view switches style the next time setPrice or setType runs
        // updateView.
        mGo = value;
    }

    // XML parsing
    private void parseAttributes(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PriceView);

        // The type is read as an Event.Type ordinal, defaulting to the first constant.
        // Reordering the enum changes what existing XML values mean, and an out-of-range value
        // throws.
        mPriceType = Event.Type.values()[arr.getInt(R.styleable.PriceView_type, 0)];
        // The text size is in pixels, falling back to the shared price text
        // size.
        mTextSize = arr.getDimension(R.styleable.PriceView_textSize, getResources().getDimension(R.dimen.event_item_price_text_size));

        // The TypedArray must be recycled once its values are read.
        arr.recycle();
    }

    // Configuring view
    private void init(Context context) {
        // attachToRoot is true, so the layout's children go directly under this FrameLayout and
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_event_price, this, true);
        mGlitterImageView = (ImageView) findViewById(R.id.glitterBackground);
        mPriceTextView = (GradientTextView) findViewById(R.id.priceText);
        mRoubleTextView = (GradientTextView) findViewById(R.id.roubleChar);
        if (!Utils.isRoubleSignCanBeDisplayed()) {
            mRoubleTextView.setText(Utils.getRoubleSignAlternativeText(context));
        }
        mBackground = (ImageView) findViewById(R.id.priceBackground);

        configure(context);
        updateView();
    }

    private void configure(Context context) {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(context);
        int glitterAlpha = getContext().getResources().getInteger(R.integer.glitter_background_alpha);
        // Drawable alpha runs from 0 (transparent) to 255 (opaque).
        mGlitterImageView.getDrawable().setAlpha(glitterAlpha);
        mPriceTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
        mRoubleTextView.setTypeface(uiAttributesFactory.createRoubleFont());
    }

    private void updateView() {
        if (mPrice != null) {
            // While mPrice is null, the text keeps whatever it showed before.
            String priceString = priceFormat.format(mPrice);
            mPriceTextView.setText(priceString);
        }
        Resources resources = getContext().getResources();

        if (mGo) {
            mPriceTextView.setGradient(false);
            mPriceTextView.setTextColor(resources.getColor(R.color.text_color));
            // In go mode this replaces the formatted price set above.
            mPriceTextView.setText(getGoText());
            mPriceTextView.setTextSize(resources.getDimension(R.dimen.event_item_price_go_text_size));
            mRoubleTextView.setGradient(false);
            mRoubleTextView.setTextColor(resources.getColor(R.color.text_color));
            mRoubleTextView.setVisibility(View.GONE);
            // Only TICKET and COUPON set a background; any other type keeps the current image.
            switch (mPriceType) {
                case TICKET:
                    mBackground.setImageDrawable(resources.getDrawable(R.drawable.ticket_price_background_gold));
                    break;
                case COUPON:
                    mBackground.setImageDrawable(resources.getDrawable(R.drawable.coupon_price_background_gold));
                    break;
            }
        } else {
            mPriceTextView.setGradient(true);
            mPriceTextView.setTextColor(Color.BLACK);
            mPriceTextView.setTextSize(mTextSize);
            mRoubleTextView.setGradient(true);
            mRoubleTextView.setTextColor(Color.BLACK);
            mRoubleTextView.setVisibility(View.VISIBLE);
            // Same type-to-background mapping as the go branch, using the non-gold drawables.
            switch (mPriceType) {
                case TICKET:
                    mBackground.setImageDrawable(resources.getDrawable(R.drawable.ticket_price_background));
                    break;
                case COUPON:
                    mBackground.setImageDrawable(resources.getDrawable(R.drawable.coupon_price_background));
                    break;
            }
        }
    }

    private String getGoText() {
        Resources resources = getContext().getResources();
        String goText;
        // Unlike updateView, any type other than TICKET or COUPON throws here.
        switch (mPriceType) {
            case TICKET:
                goText = resources.getString(R.string.ticket_go_text);
                break;
            case COUPON:
                goText = resources.getString(R.string.coupon_go_text);
                break;
            default:
                throw new RuntimeException("Unknown price type");
        }
        return goText;
    }
}
