/*
 * Base for list fragments that may show a luxury category. Flags fixed at construction decide
 * whether the fragment gets the luxury theme, a luxury-styled title bar and an activation banner.
 * onAttach picks a themed or plain context, which getContext returns to the banner setup, and
 * subclasses supply the data loader the banner's activation manager uses.
 */
package com.zalsanix.luxury;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.TitledListFragment;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.utils.LuxuryUtils;

@SuppressLint("ValidFragment")
public abstract class LuxuryListFragment extends TitledListFragment {
    private final boolean cardIsLuxury;
    private final boolean categoryIsLuxury;
    private final boolean showActivateLuxuryButton;

    private Context context;

    public LuxuryListFragment(boolean cardIsLuxury, boolean categoryIsLuxury, boolean showActivateLuxuryButton) {
        this.cardIsLuxury = cardIsLuxury;
        this.categoryIsLuxury = categoryIsLuxury;
        this.showActivateLuxuryButton = showActivateLuxuryButton;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The themed wrapper is used only while attached; getContext returns null before onAttach
        // and after onDetach.
        context = categoryIsLuxury ? new ContextThemeWrapper(activity, R.style.AppTheme_Luxury) : activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent layout must be a LinearLayout that holds the title bar and the content
        // container, otherwise the cast or the lookups fail.
        LinearLayout rootView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        TitleBar titleBar = (TitleBar)rootView.findViewById(R.id.titleBarContainer);
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

        if (categoryIsLuxury) {
            // The banner appears only for a luxury category, when the card is not luxury and the
            // caller asked for it. getDataLoader is called only in that case.
            if (!cardIsLuxury && showActivateLuxuryButton) {
                FrameLayout contentContainer = (FrameLayout) rootView.findViewById(R.id.contentContainer);
                LuxuryActivationManager activationManager = new LuxuryActivationManager(getContext(), getDataLoader());
                LuxuryUtils.configureViewForNotLuxuryCard(rootView, contentContainer, getContext(), activationManager);
            }
            titleBar.setupForLuxury();
        }
        return rootView;
    }

    @Override
    public Context getContext() {
        return context;
    }

    abstract protected IDataLoader getDataLoader();
}
