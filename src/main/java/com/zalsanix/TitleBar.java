/*
 * Title bar layout with an action button and a title area that shows either a text title or a logo
 * image. The button's background depends on both the button type and the luxury flag.
 * setupForLuxury and showActionButton each re-run updateActionButtonDrawable, so either order
 * gives the same result. setLogo and setTitle switch the logo image and the text view so that only
 * one is visible. Children are found by id at call time, so the layout must already be inflated.
 */
package com.zalsanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanix.utils.Utils;

/**
 * Custom title bar .
 */
public class TitleBar extends RelativeLayout {
    /**
     * Stays Menu until showActionButton sets another type.
     */
    private ButtonType buttonType = ButtonType.Menu;
    private boolean luxury = false;

    private TextView titleView;

    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // titleView stays null until inflation finishes, and getTitleView returns it as is.
        this.titleView = (TextView) findViewById(R.id.titleTextView);
    }

    public void setupForLuxury() {
        luxury = true;
        // The resource must be a bitmap drawable, or this cast throws.
        BitmapDrawable luxuryLogo = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_luxury_title);
        setLogo(luxuryLogo.getBitmap());
        setBackgroundColor(getResources().getColor(R.color.luxury_background_color));
        updateActionButtonDrawable();
    }

    public void alignTitleCenter() {
        FrameLayout actionBarTitleContainer = (FrameLayout) findViewById(R.id.actionBarTitleContainer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionBarTitleContainer.getLayoutParams();
        // A value of 0 removes the right-alignment rule, and 1 turns on horizontal centring.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
    }

    public void setLogo(Bitmap bitmap) {
        ImageView navBarTitleLayout = (ImageView) findViewById(R.id.titleBarLuxury);
        TextView navBarSimpleTitleLayout = (TextView) findViewById(R.id.titleTextView);

        navBarTitleLayout.setImageBitmap(bitmap);
        navBarTitleLayout.setVisibility(View.VISIBLE);
        navBarSimpleTitleLayout.setVisibility(View.GONE);
    }

    public void setTitle(String text) {
        ImageView navBarTitleLayout = (ImageView) findViewById(R.id.titleBarLuxury);
        TextView navBarSimpleTitleLayout = (TextView) findViewById(R.id.titleTextView);

        navBarSimpleTitleLayout.setText(text);
        navBarSimpleTitleLayout.setVisibility(View.VISIBLE);
        navBarTitleLayout.setVisibility(View.GONE);
    }

    public void showActionButton(ButtonType type, OnClickListener onClickListener) {
        this.buttonType = type;
        updateActionButtonDrawable();

        View b = findViewById(R.id.actionBarButtonContainer);
        // The listener goes on the container, so its whole area takes taps, not just the button.
        b.setOnClickListener(onClickListener);
    }

    public TextView getTitleView() {
        return titleView;
    }

    private void updateActionButtonDrawable() {
        Utils.setBackground(findViewById(R.id.actionBarButton), getContext().getResources().getDrawable(getActionButtonDrawableId(buttonType)));
    }

    private int getActionButtonDrawableId(ButtonType buttonType) {
        int drawableRes;
        switch (buttonType) {
            case Menu:
                drawableRes = R.drawable.btn_menu;
                break;
            case Back:
                // Only Back has a luxury variant; Menu looks the same in both styles.
                drawableRes = luxury ? R.drawable.btn_back_luxury : R.drawable.btn_back;
                break;
            default:
                // Reached only if a constant is added to ButtonType without a drawable here.
                throw new RuntimeException("No drawable resource for action button with type: " + buttonType);
        }
        return drawableRes;
    }

    public enum ButtonType {
        Menu, Back
    }
}
