/*
 * Shows a payment failure screen whose layout and title come from subclasses as resource ids.
 * onCreateView inflates the layout, sets the regular font on the failure text, and puts a back
 * button and the title into the title bar. Every such layout must therefore contain views with the
 * failText and titleBarContainer ids.
 */
package com.zalsanix.events.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.UIAttributesFactory;

public abstract class EventPaymentFailureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(getLayout(), container, false);

        TextView failText = (TextView) rootView.findViewById(R.id.failText);

        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        failText.setTypeface(uiAttributesFactory.createRegularFont());
        setupTitleBar(rootView, uiAttributesFactory);

        return rootView;
    }

    private void setupTitleBar(View rootView, UIAttributesFactory uiAttributesFactory) {
        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.titleBarContainer);
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener (getActivity()));
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.getTitleView().setText(getTitle());
    }

    /**
     * Returns a layout resource id, which is inflated without being attached to the container.
     */
    protected abstract int getLayout();

    protected abstract int getTitle();
}
