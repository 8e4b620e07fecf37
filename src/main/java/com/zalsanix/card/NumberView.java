/*
 * Draws an integer as a row of digit images, one ImageView for each character of its decimal
 * string. setNumber and setDigitSize both rebuild every child view, so they may be called in
 * either order and the last values win. Construction sets the default digit size, which already
 * builds the view for the initial number 0.
 */
package com.zalsanix.card;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsanix.R;

import java.util.HashMap;
import java.util.Map;

public class NumberView extends LinearLayout {
    /**
     * Holds only the characters '0' to '9', each mapped to its digit drawable.
     */
    private Map<Character, Integer> charToDrawableResId;
    private int number;
    private int digitWidth;
    private int digitHeight;

    public NumberView(Context context) {
        super(context);
        initialize();
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public NumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initialize();
	}

	private void initialize() {
        createCharToDrawableMap();
        // Goes through setDigitSize, so a new view shows a single 0 digit until setNumber is
        // called.
        setDigitSize(
                (int) getResources().getDimension(R.dimen.card_number_digit_width),
                (int) getResources().getDimension(R.dimen.card_number_digit_height));
	}

	public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        updateDigitViews();
    }

    public void setDigitSize(int width, int height) {
        digitWidth = width;
        digitHeight = height;
        updateDigitViews();
    }

    private void updateDigitViews() {
        // Old digits are removed first, so a shorter number leaves no leftover images.
        removeAllViews();

        // For example, 1205 becomes "1205" and yields four image views showing 1, 2, 0 and 5 in
        // that order.
        String numberString = Integer.toString(number);
        for (int i = 0; i < numberString.length(); i++) {
            addView(createDigitView(numberString.charAt(i)));
        }
    }

    private View createDigitView(char digit) {
        ImageView view = new ImageView(getContext());
        // Every digit gets the same fixed width and height, taken from the last setDigitSize call.
        view.setLayoutParams(new FrameLayout.LayoutParams(digitWidth, digitHeight));
        view.setImageResource(charToDrawableResId.get(digit));
        return view;
    }

    private void createCharToDrawableMap() {
        charToDrawableResId = new HashMap<>();
        charToDrawableResId.put('0', R.drawable.digit_0);
        charToDrawableResId.put('1', R.drawable.digit_1);
        charToDrawableResId.put('2', R.drawable.digit_2);
        charToDrawableResId.put('3', R.drawable.digit_3);
        charToDrawableResId.put('4', R.drawable.digit_4);
        charToDrawableResId.put('5', R.drawable.digit_5);
        charToDrawableResId.put('6', R.drawable.digit_6);
        charToDrawableResId.put('7', R.drawable.digit_7);
        charToDrawableResId.put('8', R.drawable.digit_8);
        charToDrawableResId.put('9', R.drawable.digit_9);
    }
}
