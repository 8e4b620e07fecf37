/*
 * Category browser for the members tab, built on the shared CategoriesFragment. It loads member
 * categories for a city through the tab's data loader. When a category is picked, it resolves the
 * current city and then pushes the next screen: another instance of this fragment for a composite
 * category, or a member list for a leaf category. Every async callback checks isResumed first, so
 * results that arrive after the fragment has left the foreground are dropped and touch neither its
 * UI nor navigation.
 */
package com.zalsanix.members;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalsanix.R;
import com.zalsanix.categories.CategoriesFragment;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.location.Coordinates;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.LuxuryUtils;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The lint suppression covers the non-default constructors, which take the database helper and an
 * optional parent category directly.
 */
@SuppressLint("ValidFragment")
public class MembersCategoriesFragment extends CategoriesFragment {

    private static final String TAG = "MembersCategoriesFrgmnt";

    public MembersCategoriesFragment(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    public MembersCategoriesFragment(DatabaseHelper dbHelper, CompositeCategory category) {
        super(dbHelper, category);
    }

    @Override
    protected void loadLeafCategoriesForCity(Integer cityId) {
        // The absent second argument passes no id filter list. On success the categories are
        // handed on wrapped in Optional; on failure an absent result is handed on instead.
        getTabFragment().getDataLoader().loadMembersCategories(cityId, Optional.<List<Integer>>absent(),
                new UiCompletionCallback<List<Category>>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(List<Category> result) {
                if(isResumed()) {
                    onLoadingCompleted(Optional.of(result));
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
        // The cast requires this fragment to be hosted by a MembersTabFragment, which supplies the
        // city resolver and the fragment stack.
        final MembersTabFragment membersTabFragment = (MembersTabFragment) getTabFragment();

        membersTabFragment.getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                if (isResumed()) {
                    membersTabFragment.pushFragment(createCategoryDetailsFragment(category, cityId), MembersCategoriesFragment.this, true);
                }
            }

            @Override
            public void onCityIdResolvingFailed() {
                Log.e(TAG, "Failed to resolve city id");
                if (isResumed()) {
                    showCityDetectionError(R.string.failed_to_open_member_message_title, R.string.failed_to_open_member_message_text);
                }
            }
        });
    }

    private Fragment createCategoryDetailsFragment(final Category category, int cityId) {
        if (category instanceof CompositeCategory) {
            return new MembersCategoriesFragment(getDbHelper(), (CompositeCategory) category);
        } else {
            // A leaf category opens the member list for the resolved city and passes along whether
            // the stored card is luxury.
            return new MembersListFragment(category, cityId, getDbHelper(), LuxuryUtils.getCardIsLuxury(getContext()));
        }
    }

    @Override
    protected String getAllCategoriesTitle() {
        return getResources().getString(R.string.members_categories_fragment_title);
    }
}
