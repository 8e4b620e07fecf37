/*
 * Member version of the cached categories loader: it loads categories of type MEMBER and treats a
 * root category passing isAllMembersCategory as the existing all-members entry. When the root list
 * has none, it supplies a single all-members category from CategoriesUtils for the given city.
 */
package com.zalsanix.persistence.db;

import android.content.Context;

import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.LeafCategory;
import com.zalsanix.persistence.CategoriesUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class CachedMembersCategoriesLoadingTask extends AbstractCachedCategoriesLoadingTask {

    public CachedMembersCategoriesLoadingTask(Context context, DatabaseHelper dbHelper, int cityId, Optional<List<Integer>> categoryIds) {
        super(context, dbHelper, cityId, categoryIds, Category.Type.MEMBER);
    }

    @Override
    protected Predicate<Category> createIsAllItemsCategoryPredicate() {
        return new Predicate<Category>() {

            @Override
            public boolean apply(Category input) {
                return input.isAllMembersCategory();
            }
        };
    }

    @Override
    protected List<LeafCategory> createAdditionalCategories(int cityId, Context context) {
        // The list holds exactly one entry; the base class only reads the list and sets fields on
        // the category inside it.
        return ImmutableList.of(CategoriesUtils.createAllMembersCategory(cityId, context));
    }
}
