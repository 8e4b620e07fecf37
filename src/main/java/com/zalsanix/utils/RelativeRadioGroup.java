package com.zalsanix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose RadioButton children form one radio group: checking a button, by a tap
 * or from code, unchecks the previously checked one and tells the listener.
 */
public class RelativeRadioGroup extends RelativeLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RelativeRadioGroup group, RadioButton button);
    }

    private OnCheckedChangeListener onCheckedChangeListener;
    private RadioButton checkedButton;
    private boolean protectFromCheckedChange;

    private final CompoundButton.OnCheckedChangeListener childOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the previous button below must not be handled as a change.
                    if (protectFromCheckedChange || !isChecked) {
                        return;
                    }
                    setCheckedButton((RadioButton) buttonView);
                    if (onCheckedChangeListener != null) {
                        onCheckedChangeListener.onCheckedChanged(RelativeRadioGroup.this, checkedButton);
                    }
                }
            };

    public RelativeRadioGroup(Context context) {
        super(context);
    }

    public RelativeRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Every addView overload ends here, so each RadioButton child (also those inflated from XML)
     * joins the group. A child that is already checked becomes the checked one without a
     * listener call.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            button.setOnCheckedChangeListener(childOnCheckedChangeListener);
            if (button.isChecked()) {
                setCheckedButton(button);
            }
        }
        super.addView(child, index, params);
    }

    private void setCheckedButton(RadioButton button) {
        if (checkedButton != null && checkedButton != button) {
            protectFromCheckedChange = true;
            checkedButton.setChecked(false);
            protectFromCheckedChange = false;
        }
        checkedButton = button;
    }
}
