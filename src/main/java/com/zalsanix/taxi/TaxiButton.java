/*
 * Clickable frame that inflates its own layout and recolors its icon or side squares, its label
 * and its background for the pressed, enabled and disabled states. Construction inflates the
 * layout, finds the child views, reads the taxiLabel, taxiIcon and taxiHideSquares attributes,
 * then applies the normal look. After that, drawableStateChanged picks one of three state methods
 * whenever the view's drawable state changes. Each state method applies a MULTIPLY color filter to
 * the drawables kept in fields, so the latest call sets the look.
 */
package com.zalsanix.taxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.utils.Utils;

public class TaxiButton extends FrameLayout {

    /**
     * Opaque ARGB values used both as MULTIPLY filter colors and as label text colors.
     */
    private static final int YELLOW_COLOR = 0xffffba00;
    private static final int BROWN_COLOR = 0xff61380d;
    private static final int GRAY_COLOR = 0xffd7d7d7;

    private ImageView icon;
    private ImageView taxiLeftSquares;
    private ImageView taxiRightSquares;
    private TextView label;

    /**
     * Both flags are set once in configure. An icon takes priority: when taxiIcon is given, the
     * squares are hidden whatever taxiHideSquares says.
     */
    private boolean hideSquares;
    private boolean useIcon;

    /**
     * roundRect is used only for the pressed state, and fillRoundRect for the normal and disabled
     * states. Each call replaces the earlier filter on the same instance, so no filters pile up.
     */
    private Drawable roundRect;
    private Drawable fillRoundRect;

    private View rootContainer;

    public TaxiButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaxiButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed is checked first, so a pressed button shows the pressed look. The disabled look
        // appears only when the view is neither pressed nor enabled.
        if (isPressed()) {
            setPressedState();
        } else if (isEnabled()) {
            setNormalState();
        } else {
            setDisabledState();
        }
    }

    public TextView getLabel() {
        return label;
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_taxi_button, this, true);

        findViews();
        configure(attrs);
        // The order matters: configure needs the child views from findViews, and setNormalState
        // needs useIcon, hideSquares and the background drawables that configure sets.
        setNormalState();
    }

    private void configure(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TaxiButton, 0, 0);
        String labelText = a.getString(R.styleable.TaxiButton_taxiLabel);
        Drawable iconDrawable = a.getDrawable(R.styleable.TaxiButton_taxiIcon);
        hideSquares = a.getBoolean(R.styleable.TaxiButton_taxiHideSquares, false);
        // Every attribute is read before recycle, because the TypedArray must not be used after
        // it.
        a.recycle();

        useIcon = iconDrawable != null;

        // Without this the frame would not enter the pressed state, so drawableStateChanged would
        // never pick the pressed look.
        setClickable(true);

        label.setText(labelText);

        roundRect = getContext().getResources().getDrawable(R.drawable.bg_round_rect_white);
        fillRoundRect = getContext().getResources().getDrawable(R.drawable.bg_fill_round_rect_white);

        if (useIcon) {
            icon.setImageDrawable(iconDrawable);
            icon.setVisibility(View.VISIBLE);
            taxiLeftSquares.setVisibility(View.GONE);
            taxiRightSquares.setVisibility(View.GONE);
        } else if (hideSquares) {
            taxiLeftSquares.setVisibility(View.GONE);
            taxiRightSquares.setVisibility(View.GONE);
        } else {
            // Square images are set only in this branch. In the other branches the squares are
            // gone, and the state methods skip them because useIcon or hideSquares is true.
            taxiLeftSquares.setImageDrawable(Utils.createBitmapDrawable(getResources(), R.drawable.ic_taxi_squares));
            taxiRightSquares.setImageDrawable(Utils.createBitmapDrawable(getResources(), R.drawable.ic_taxi_squares));
        }
    }

    private void findViews() {
        icon = (ImageView) findViewById(R.id.icon);
        taxiLeftSquares = (ImageView) findViewById(R.id.taxiLeftSquares);
        taxiRightSquares = (ImageView) findViewById(R.id.taxiRightSquares);
        label = (TextView) findViewById(R.id.label);
        rootContainer = findViewById(R.id.rootContainer);
    }

    /**
     * Disabled look: brown foreground on a gray filled background.
     */
    private void setDisabledState() {
        if (useIcon) {
            icon.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
        } else if (!hideSquares) {
            taxiLeftSquares.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
            taxiRightSquares.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
        }
        label.setTextColor(BROWN_COLOR);
        fillRoundRect.setColorFilter(GRAY_COLOR, PorterDuff.Mode.MULTIPLY);
        Utils.setBackground(rootContainer, fillRoundRect);
    }

    private void setNormalState() {
        if (useIcon) {
            icon.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
        } else if (!hideSquares) {
            taxiLeftSquares.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
            taxiRightSquares.getDrawable().setColorFilter(BROWN_COLOR, PorterDuff.Mode.MULTIPLY);
        }
        label.setTextColor(BROWN_COLOR);
        fillRoundRect.setColorFilter(YELLOW_COLOR, PorterDuff.Mode.MULTIPLY);
        Utils.setBackground(rootContainer, fillRoundRect);
    }

    /**
     * Pressed look reverses the normal one: yellow foreground on the outlined background instead
     * of brown on a yellow fill.
     */
    private void setPressedState() {
        if (useIcon) {
            icon.getDrawable().setColorFilter(YELLOW_COLOR, PorterDuff.Mode.MULTIPLY);
        } else if (!hideSquares) {
            taxiLeftSquares.getDrawable().setColorFilter(YELLOW_COLOR, PorterDuff.Mode.MULTIPLY);
            taxiRightSquares.getDrawable().setColorFilter(YELLOW_COLOR, PorterDuff.Mode.MULTIPLY);
        }
        label.setTextColor(YELLOW_COLOR);
        roundRect.setColorFilter(YELLOW_COLOR, PorterDuff.Mode.MULTIPLY);
        Utils.setBackground(rootContainer, roundRect);
    }
}
