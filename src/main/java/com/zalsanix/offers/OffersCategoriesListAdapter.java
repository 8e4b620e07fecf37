/*
 * Category list adapter that puts a count badge on each row, taking the counts from the
 * CategoriesOffersCount it holds. The copy constructor reuses another adapter's context and
 * category list with new counts, so swapping adapters refreshes the badges.
 */
package com.zalsanix.offers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.categories.CategoriesListAdapter;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.CategoriesOffersCount;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

public class OffersCategoriesListAdapter extends CategoriesListAdapter {
    private CategoriesOffersCount categoriesOffersCount;

    public OffersCategoriesListAdapter(Context context, List<Category> categories,
            CategoriesOffersCount categoriesOffersCount) {
        super(context, categories);
        this.categoriesOffersCount = categoriesOffersCount;
    }

    public OffersCategoriesListAdapter(OffersCategoriesListAdapter adapter,
            CategoriesOffersCount categoriesOffersCount) {
        this(adapter.defaultContext, adapter.categories, categoriesOffersCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        Category category = categories.get(position);
        // The count is looked up on every getView call, so it reflects the counts object held by
        // this adapter.
        int offersCount = categoriesOffersCount.getItemsCountForCategory(category);

        BadgeView badgeView = getBadgeView(view);
        updateBadgeView(badgeView, offersCount);

        return view;
    }

    private void updateBadgeView(BadgeView badgeView, int newCount) {
        // A positive count shows as text, for example 3 shows "3". A count of zero or less hides
        // the badge.
        if(newCount > 0) {
            badgeView.setText(Integer.toString(newCount));
            badgeView.show();
        } else {
            badgeView.hide();
        }
    }
}
