/*
 * Shows the list of cities whose isActive() is true, loaded through the data loader, with a
 * progress bar while the request runs and a retry dialog when it fails. onCreateView finds the
 * views, styles the title bar and starts loading. The completion callback filters the result,
 * wraps it in a CitiesListAdapter and hides the progress bar. The dialog's try-again button calls
 * startCitiesLoading again, repeating the same cycle. onDestroyView passes the view's end on to
 * the adapter before the base class handles it.
 */
package com.zalsanix.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalsanix.BackButtonListener;
import com.zalsanix.BaseCopFragment;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.info.CitiesListAdapter;
import com.zalsanix.info.ScrollableListVew;
import com.zalsanix.model.City;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class SelectCityFragment extends BaseCopFragment {
    /**
     * These three are assigned by findViews each time a view is created; configureUi and
     * startCitiesLoading read them, so findViews has to run before either.
     */
    private TitleBar titleBarContainer;
    private ProgressBar loadingProgressBar;
    private ScrollableListVew citiesListView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_city, container, false);
        findViews(view);
        configureUi();
        // Loading starts on every view creation, so each new view of this fragment issues a fresh
        // request.
        startCitiesLoading();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is only set when loading completes, so it is still null if the view goes
        // away before that or after a failed load.
        CitiesListAdapter adapter = (CitiesListAdapter) citiesListView.getAdapter();
        if (adapter != null) {
            adapter.parentViewWasDestroyed();
        }
        // The adapter is notified first, while this fragment's view state is still intact.
        super.onDestroyView();
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
        citiesListView = (ScrollableListVew) view.findViewById(R.id.citiesListView);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        Typeface regularFont = uiAttributesFactory.createRegularFont();

        titleBarContainer.getTitleView().setTypeface(regularFont);
        titleBarContainer.setTitle(getString(R.string.settings_select_city_title));
        titleBarContainer.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
    }

    private void startCitiesLoading() {
        // The bar is shown before the request; only the callbacks hide it again.
        loadingProgressBar.setVisibility(View.VISIBLE);

        getDataLoader().loadCities(new UiCompletionCallback<List<City>>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(List<City> result) {
                // The result can arrive after the fragment has paused; it is still shown while the
                // view exists. Once the view is gone the views are left untouched.
                if (getView() != null) {
                    // The adapter receives the filtered list together with this fragment's city id
                    // resolver and data loader.
                    CitiesListAdapter citiesListAdapter = new CitiesListAdapter(getActivity(), getCityIdResolver(), getDataLoader(), getActiveCities(result));
                    citiesListView.setAdapter(citiesListAdapter);
                    // The progress bar is hidden only after the list has its adapter.
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                // Once the view is gone, no error dialog is shown and the progress bar stays as it
                // was.
                if (getView() != null) {
                    // The error dialog is built on the activity, and the bar is hidden behind it.
                    showCitiesLoadingError();
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }

            // Iterables.filter returns a lazy view, so it is copied into a new ArrayList for the
            // adapter; for example [A active, B inactive, C active] gives [A, C], and an empty
            // input gives an empty list.
            private List<City> getActiveCities(List<City> allCities) {
                return Lists.newArrayList(Iterables.filter(allCities, new Predicate<City>() {
                    @Override
                    public boolean apply(City city) {
                        return city.isActive();
                    }
                }));
            }
        });
    }

    private void showCitiesLoadingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unavailable_cities_error_title);
        builder.setMessage(R.string.unavailable_cities_error_text);
        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retrying shows the progress bar again and sends a new request; another failure
                // opens another dialog.
                startCitiesLoading();
            }
        });
        builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; the progress bar is already gone and the list
                // stays without an adapter.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
