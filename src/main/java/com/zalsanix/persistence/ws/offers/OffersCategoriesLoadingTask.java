/*
 * Specializes the shared category loader for offer categories. The constructor passes
 * Category.Type.OFFER and the city and category ids to the base class. The hooks delete a city's
 * offer categories through the combined DAO, apart from the ids the base asks to keep, and add one
 * synthetic "all offers" category for the city.
 */
package com.zalsanix.persistence.ws.offers;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.CategoriesUtils;
import com.zalsanix.persistence.Entity;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.AbstractCategoriesLoadingTask;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class OffersCategoriesLoadingTask extends AbstractCategoriesLoadingTask {

    private static final String TAG = "OffersCategoriesLoadingTask";

    public OffersCategoriesLoadingTask(
            Context context,
            DatabaseHelper dbHelper,
            int cityId,
            Optional<List<Integer>> categoryIds
    ) {
        super(context, dbHelper, cityId, categoryIds, Category.Type.OFFER, TAG);
    }

    @Override
    protected AbstractWsLoadingTask.EntityAnalysisResult isEntityModified(Entity entity, Integer cityId) {
        return null;
    }

    @Override
    protected void deleteAllCategoriesFromCity(int cityId, Iterable<Integer> categoriesIdsToKeep) {
        // The ids in categoriesIdsToKeep are handed to the combined DAO together with the city, so
        // that only the categories not listed are removed.
        getDbHelper().getCombinedDao().deleteAllOffersCategoriesFromCity(cityId, categoriesIdsToKeep);
    }

    @Override
    protected List<Category> createAdditionalCategories(int cityId) {
        Category allOffersCategory = CategoriesUtils.createAllOffersCategory(cityId, getContext());
        Log.d(loggingTag, "'all offers' category was created");
        // Always exactly one extra category. The list is immutable, so a caller that tries to add
        // to it gets an UnsupportedOperationException.
        return ImmutableList.of(allOffersCategory);
    }
}
