/*
 * Shows the terms of use: a header set in a medium-weight font file and content on a white
 * background, both HtmlTextView fields filled from string resources, under a title bar with a back
 * button.
 */
package com.zalsanix.info;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.HtmlTextView;
import com.zalsanix.utils.UIAttributesFactory;

/**
 * Fragment to show terms of use.
 */
public class TermsOfUseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_terms_of_use, container, false);

        HtmlTextView headerTextView = (HtmlTextView) rootView.findViewById(R.id.headerTextView);
        HtmlTextView contentTextView = (HtmlTextView) rootView.findViewById(R.id.contentTextView);
        // The font factory is used only for the title bar; the header gets its font from a file
        // path instead.
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(this.getActivity());

        // The font is set by asset path on HtmlTextView, unlike the title bar, which takes a
        // Typeface from UIAttributesFactory.
        headerTextView.setFontName("fonts/dinpro-medium.ttf");
        // Both texts are read from string resources and passed to HtmlTextView as strings.
        headerTextView.setText(getResources().getString(R.string.info_terms_of_use_header_text));
        contentTextView.setText(getResources().getString(R.string.info_terms_of_use_text));
        contentTextView.setBackgroundColor(Color.WHITE);

        TitleBar titleBar = (TitleBar)rootView.findViewById(R.id.titleBarContainer);
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.getTitleView().setText(R.string.terms_of_use_fragment_title);
        // The back button of the title bar is handled by BackButtonListener for the hosting
        // activity.
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(this.getActivity()));

        return rootView;
    }

}
