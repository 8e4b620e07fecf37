/*
 * Builds a list screen with a title bar on top. onCreateView inflates a layout that holds the
 * title bar and a content frame, styles the title, and places the list layout made by ListFragment
 * inside that frame. The title text can be set before or after the view exists: it is kept in a
 * field and also applied to the live title view when there is one. Each time the fragment resumes
 * it calls startUpdating, which subclasses supply.
 */
package com.zalsanix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.utils.UIAttributesFactory;

public abstract class TitledListFragment extends ListFragment {
    /**
     * Kept across view recreation so onCreateView can apply it again; null leaves the layout's own
     * title text.
     */
    private String topTitle;

    private int topTitleGravity = -1;
    protected TitleBar titleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.fragment_titled_list, container, false);

        titleBar = (TitleBar) rootLayout.findViewById(R.id.titleBarContainer);
        TextView titleTextView = titleBar.getTitleView();
        titleTextView.setTypeface(new UIAttributesFactory(getActivity()).createRegularFont());

        if (topTitle != null) {
            titleTextView.setText(topTitle);
        }

        // -1 marks that no gravity was chosen, so the layout's default alignment stays.
        if (topTitleGravity != -1) {
            titleTextView.setGravity(topTitleGravity);
        }

        // The list goes into the content frame rather than replacing the whole root, so the title
        // bar stays above it.
        getContentContainer(rootLayout).addView(createListViewLayout(inflater, container, savedInstanceState));

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that setTopTitle, when called while no view exists, only stores the text.
        titleBar = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        startUpdating();
    }

    protected abstract void startUpdating();

    private View createListViewLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int listViewItemVerticalPadding = (int) getResources().getDimension(R.dimen.list_view_item_vertical_padding);
        // ListFragment's own layout is used so the list keeps the android.R.id.list id that
        // ListFragment looks up.
        View defaultListLayout = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) defaultListLayout.findViewById(android.R.id.list);
        // With no divider drawable, the divider height works as an empty gap between items, equal
        // to the top and bottom padding.
        listView.setDivider(null);
        listView.setDividerHeight(listViewItemVerticalPadding);
        listView.setPadding(0, listViewItemVerticalPadding, 0, listViewItemVerticalPadding);
        // Items scroll through the padding instead of being cut off at its edge.
        listView.setClipToPadding(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setSelector(getResources().getDrawable(android.R.color.transparent));

        return defaultListLayout;
    }

    public String getTopTitle() {
        return topTitle;
    }

    public void setTopTitle(String topTitle) {
        this.topTitle = topTitle;
        if (titleBar != null) titleBar.getTitleView().setText(topTitle);
    }

    public Context getContext() {
        return getActivity();
    }

    protected final FrameLayout getContentContainer(View rootView) {
        return (FrameLayout) rootView.findViewById(R.id.contentContainer);
    }

    protected final int getDefaultListViewPaddingH() {
        return 0;
    }

    protected final int getDefaultListViewPaddingV() {
        return ((int)getResources().getDimension(R.dimen.list_view_item_vertical_padding));
    }
}
