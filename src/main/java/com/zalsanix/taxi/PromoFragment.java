/*
 * Shows the taxi promo screen: title and description texts in a bold font, the taxi logo in the
 * title bar and a menu button. Its only action, the close button, opens phone entry in the current
 * tab.
 */
package com.zalsanix.taxi;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.UIAttributesFactory;

public class PromoFragment extends BaseTaxiFragment {
    private TitleBar titleBarContainer;
    private TextView titlePart1;
    private TextView titlePart2;
    private TextView description1;
    private TextView description2;
    private TextView description3;
    private TaxiButton closePromoButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_promo, container, false);
        findViews(view);
        configureUi();

        closePromoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the promo leads to phone entry; the tab fragment performs the
                // transition.
                getTabFragment().addFragment(new PhoneInputFragment(), true);
            }
        });

        // The menu button needs the hosting activity to be a TabsFragmentActivity, since it is
        // cast here.
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu,
                new MenuButtonListener((TabsFragmentActivity) getActivity()));

        return view;
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        titlePart1 = (TextView) view.findViewById(R.id.titlePart1);
        titlePart2 = (TextView) view.findViewById(R.id.titlePart2);
        description1 = (TextView) view.findViewById(R.id.description1);
        description2 = (TextView) view.findViewById(R.id.description2);
        description3 = (TextView) view.findViewById(R.id.description3);
        closePromoButton = (TaxiButton) view.findViewById(R.id.closePromoButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        // All promo texts use the Rotonda bold font, while the button label keeps the regular font
        // used across the other taxi screens.
        Typeface font = uiAttributesFactory.createRotondaBoldFont();
        Typeface regularFont = uiAttributesFactory.createRegularFont();

        titlePart1.setTypeface(font);
        titlePart2.setTypeface(font);
        description1.setTypeface(font);
        description2.setTypeface(font);
        description3.setTypeface(font);
        closePromoButton.getLabel().setTypeface(regularFont);

        // The title bar shows the logo instead of a text title.
        titleBarContainer.setLogo(getTaxiLogo());
        titleBarContainer.alignTitleCenter();
    }
}
