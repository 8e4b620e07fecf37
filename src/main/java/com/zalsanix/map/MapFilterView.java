/*
 * Shows a three-way map filter (members, offers, events) as radio buttons in a relative layout,
 * with a shadow view between each neighbouring pair, and reports the chosen option to one
 * listener. After inflation the group looks up its children and installs a checked-change
 * listener. That listener restacks the buttons and shadows so the checked button is drawn on top,
 * then forwards the matching FilterOption. Callers can hide or show single options: the view
 * counts hidden options, moves a hidden selection to a visible option, and hides itself entirely
 * when only one option would remain.
 */
package com.zalsanix.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.zalsanix.R;
import com.zalsanix.utils.RelativeRadioGroup;

public class MapFilterView extends RelativeRadioGroup {

    /**
     * Must match the number of buttons in the layout; the show and hide thresholds in
     * setFilterVisibility subtract the hidden count from it.
     */
    private static final int COUNT_OF_OPTIONS = 3;

    /**
     * Changed only by the private setFilterVisibility, which the public overload calls only when
     * the button's visibility actually changes, so repeating a call with the same value leaves the
     * count unchanged.
     */
    private int countOfInvisibleOptions = 0;

    private RadioButton membersFilterButton;
    private RadioButton offersFilterButton;
    private RadioButton eventsFilterButton;

    /**
     * Shadow drawn between the members and offers buttons; the other shadow sits between offers
     * and events. Each is hidden or shown together with one button.
     */
    private View memberOfferShadowView;
    private View offerEventShadowView;

    private OnFilterChangedListener onFilterChangedListener;

    public MapFilterView(Context context) {
        super(context);
    }

    public MapFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnFilterChangedListener getOnFilterChangedListener() {
        return onFilterChangedListener;
    }

    public void setOnFilterChangedListener(OnFilterChangedListener onFilterChangedListener) {
        this.onFilterChangedListener = onFilterChangedListener;
    }

    /**
     * Depends on the button fields set in onFinishInflate; before that they are null and this call
     * fails.
     */
    public void setFilterOption(FilterOption filterOption) {
        buttonOfFilterOption(filterOption).setChecked(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        membersFilterButton = (RadioButton)findViewById(R.id.membersFilterButton);
        offersFilterButton = (RadioButton)findViewById(R.id.offersFilterButton);
        eventsFilterButton = (RadioButton)findViewById(R.id.eventsFilterButton);
        memberOfferShadowView = findViewById(R.id.memberOfferShadowView);
        offerEventShadowView = findViewById(R.id.offerEventShadowView);

        // Registered after the lookups above because the listener compares the checked button
        // against these fields.
        setOnCheckedChangeListener(createOnCheckedChangeListener());
    }

    private OnCheckedChangeListener createOnCheckedChangeListener() {
        return new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RelativeRadioGroup radioGroup, RadioButton radioButton) {
                updateZOrderForCheckedButton(radioButton);
                if (onFilterChangedListener != null) {
                    onFilterChangedListener.onFilterChanged(filterOptionOfButton(radioButton));
                }
            }
        };
    }

    /**
     * Each bringToFront moves a view above all its siblings, so the last call ends up on top. For
     * members the stack from the top becomes members, member-offer shadow, offers, offer-event
     * shadow. For offers, both shadows sit just under offers. Any other button gets the mirror of
     * the members case.
     */
    private void updateZOrderForCheckedButton(RadioButton radioButton) {
        if (radioButton == membersFilterButton) {
            offerEventShadowView.bringToFront();
            offersFilterButton.bringToFront();
            memberOfferShadowView.bringToFront();
        }
        else if (radioButton == offersFilterButton) {
            offerEventShadowView.bringToFront();
            memberOfferShadowView.bringToFront();
        }
        else {
            memberOfferShadowView.bringToFront();
            offersFilterButton.bringToFront();
            offerEventShadowView.bringToFront();
        }
        radioButton.bringToFront();
        // Asks for a new layout pass so the changed child order takes effect.
        radioButton.requestLayout();
    }

    private FilterOption filterOptionOfButton(RadioButton radioButton) {
        FilterOption filterOption;
        if (radioButton == membersFilterButton) {
            filterOption = FilterOption.MEMBERS;
        }
        else if (radioButton == offersFilterButton) {
            filterOption = FilterOption.OFFERS;
        }
        else if (radioButton == eventsFilterButton) {
            filterOption = FilterOption.EVENTS;
        }
        else {
            // Only the three known buttons map to options; any other view passed in ends with this
            // exception.
            throw new RuntimeException("Button doesn't have filter option");
        }
        return filterOption;
    }

    private RadioButton buttonOfFilterOption(FilterOption filterOption) {
        RadioButton button;

        // A null option fails here with NullPointerException before the default branch is reached.
        switch (filterOption) {
            case MEMBERS:
                button = membersFilterButton;
                break;
            case OFFERS:
                button = offersFilterButton;
                break;
            case EVENTS:
                button = eventsFilterButton;
                break;
            default:
                throw new RuntimeException("Button is not specified for filterOption = " + filterOption);
        }
        return button;
    }

    public void setFilterVisibility(FilterOption filterOption, int visibility) {
        RadioButton buttonOfFilterOption;
        View shadowOfFilterOption;

        switch (filterOption) {
            case MEMBERS:
                buttonOfFilterOption = membersFilterButton;
                shadowOfFilterOption = memberOfferShadowView;
                break;
            case OFFERS:
                buttonOfFilterOption = offersFilterButton;
                // Offers sits between both shadows. It toggles memberOfferShadowView unless that
                // shadow already has the target visibility or members is not visible, and otherwise
                // toggles offerEventShadowView.
                if (memberOfferShadowView.getVisibility() != visibility && membersFilterButton.getVisibility() == VISIBLE) {
                    shadowOfFilterOption = memberOfferShadowView;
                } else {
                    shadowOfFilterOption = offerEventShadowView;
                }
                break;
            case EVENTS:
                buttonOfFilterOption = eventsFilterButton;
                shadowOfFilterOption = offerEventShadowView;
                break;
            default:
                throw new RuntimeException("Button is not specified for filterOption = " + filterOption);
        }
        // Skipping an unchanged visibility keeps countOfInvisibleOptions in step with what is
        // actually shown.
        if(buttonOfFilterOption.getVisibility() != visibility) {
            setFilterVisibility(buttonOfFilterOption, shadowOfFilterOption, visibility);
        }
    }

    private void setFilterVisibility(RadioButton filter, View shadow, int visibility) {
        filter.setVisibility(visibility);
        shadow.setVisibility(visibility);

        // INVISIBLE counts as hidden just like GONE, since only VISIBLE decreases the count.
        int invisibleCountChange = visibility == VISIBLE ? -1 : +1;
        countOfInvisibleOptions += invisibleCountChange;

        // A hidden selection falls back to the first visible option, MEMBERS if it is visible.
        if(visibility == View.GONE && filter.isChecked()) {
            // The filter was already set to GONE above, so the button just hidden is picked again
            // only when it is EVENTS and both members and offers are hidden too.
            setFilterOption(membersFilterButton.getVisibility() == VISIBLE ? FilterOption.MEMBERS
                    : offersFilterButton.getVisibility() == VISIBLE ? FilterOption.OFFERS : FilterOption.EVENTS);
        }

        // Example: with all three shown the count is 0. Hiding offers makes it 1 and leaves two
        // visible. Hiding events makes it 2 with one visible, so the whole group turns INVISIBLE.
        // Showing events again drops it to 1 with two visible, and the group is made VISIBLE.
        if (visibility == View.GONE && COUNT_OF_OPTIONS - countOfInvisibleOptions == 1) {
            setVisibility(INVISIBLE);
        } else if(visibility == View.VISIBLE && COUNT_OF_OPTIONS - countOfInvisibleOptions == 2) {
            setVisibility(VISIBLE);
        }
    }

    public enum FilterOption {
        MEMBERS, OFFERS, EVENTS
    }

    public interface OnFilterChangedListener {
        void onFilterChanged(FilterOption option);
    }
}
