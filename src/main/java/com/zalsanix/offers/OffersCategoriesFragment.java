/*
 * Shows the offer categories of a city inside the offers tab, with a per-category offer count
 * badge on each row. It plugs offer-specific loading, navigation and adapter creation into
 * CategoriesFragment. Tapping a category resolves the current city id and pushes either a nested
 * categories fragment or an offers list. A local broadcast receiver, registered while the view
 * exists, rebuilds the adapter with fresh counts whenever the new-offers count changes.
 */
package com.zalsanix.offers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.categories.CategoriesFragment;
import com.zalsanix.categories.CategoriesListAdapter;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;
import com.zalsanix.persistence.CategoriesOffersCount;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.LuxuryUtils;
import com.google.common.base.Optional;

import java.util.List;

@SuppressLint("ValidFragment")
public class OffersCategoriesFragment extends CategoriesFragment {
    private static final String TAG = "OffersCategoriesFrgmnt";

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so badge refreshes run only
     * while the view exists.
     */
    private BroadcastReceiver newOffersCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOffersCountBadges();
        }
    };

    public OffersCategoriesFragment(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    public OffersCategoriesFragment(DatabaseHelper dbHelper, CompositeCategory category) {
        super(dbHelper, category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each onCreateView registers once, and this is matched by the unregister in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newOffersCountChangedReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.NEW_OFFERS_COUNT_CHANGED_BROADCAST_ACTION));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistered after the base view teardown, which needs the fragment to still have its
        // activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newOffersCountChangedReceiver);
    }

    @Override
    protected void loadLeafCategoriesForCity(Integer cityId) {
        IDataLoader dataLoader = getTabFragment().getDataLoader();
        boolean hasCategoriesOffers = dataLoader.getCategoriesOffersCount().getTotalItemsCount() > 0;
        // An absent id list asks for all of the city's categories, unlike the detail screen, which
        // asks for a single id.
        dataLoader.loadOffersCategories(cityId, Optional.<List<Integer>>absent(),
                                        hasCategoriesOffers, new UiCompletionCallback<List<Category>>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(List<Category> categories) {
                if(isResumed()) {
                    // A failure is passed to the base class as absent, and both results are
                    // dropped unless the fragment is resumed.
                    onLoadingCompleted(Optional.of(categories));
                }
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                if(isResumed()) {
                    onLoadingCompleted(Optional.<List<Category>>absent());
                }
            }
        });
    }

    @Override
    protected void showCategory(final Category category) {
        final OffersTabFragment tabFragment = (OffersTabFragment)getTabFragment();
        // The city id is resolved at tap time, and the push happens only if the fragment is still
        // resumed when resolving ends.
        tabFragment.getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                if(isResumed()) {
                    tabFragment.pushFragment(createCategoryDetailsFragment(category, cityId), OffersCategoriesFragment.this, true);
                }
            }

            @Override
            public void onCityIdResolvingFailed() {
                Log.e(TAG, "Failed to resolve city id");
                if(isResumed()) {
                    showCityDetectionError(R.string.failed_to_open_offer_message_title, R.string.failed_to_open_offer_message_text);
                }
            }
        });
    }

    private Fragment createCategoryDetailsFragment(Category category, int cityId) {
        // A composite category opens another categories fragment sharing the same database helper.
        // Any other category opens an offers list for the resolved city, with the card's luxury
        // flag and CATEGORY as the source.
        return category instanceof CompositeCategory
                ? new OffersCategoriesFragment(getDbHelper(), (CompositeCategory)category)
                : new OffersListFragment(category, cityId, LuxuryUtils.getCardIsLuxury(getContext()), NavigationSource.CATEGORY);
    }

    @Override
    protected String getAllCategoriesTitle() {
        return getResources().getString(R.string.offers_categories_fragment_title);
    }

    @Override
    protected CategoriesListAdapter createCategoriesListAdapter(List<Category> categories) {
        return new OffersCategoriesListAdapter(getActivity(), categories,
                getTabFragment().getDataLoader().getCategoriesOffersCount());
    }

    private void updateOffersCountBadges() {
        // Does nothing before the list is loaded. Otherwise a new adapter reuses the old context
        // and categories with the current counts.
        OffersCategoriesListAdapter listAdapter = (OffersCategoriesListAdapter)getListAdapter();
        if(listAdapter != null) {
            CategoriesOffersCount categoriesOffersCount = getTabFragment().getDataLoader().getCategoriesOffersCount();
            setListAdapter(new OffersCategoriesListAdapter(listAdapter, categoriesOffersCount));
        }
    }
}
