/*
 * Loads categories of one type for one city from the database and attaches a thumbnail image to
 * each category and, recursively, to every subcategory. When no id list is given, it loads root
 * categories. If none of them passes the subclass's all-items predicate, it builds the subclass's
 * extra categories, stores them and appends them. Subclasses supply only that predicate and those
 * extra categories. The loading in doCall runs inside one callInTx call, and the result is always
 * a new list sorted by the shared categories comparator.
 */
package com.zalsanix.persistence.db;

import android.content.Context;

import com.zalsanix.model.City;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;
import com.zalsanix.persistence.CategoriesUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

abstract class AbstractCachedCategoriesLoadingTask extends AbstractCachedLoadingTask<List<Category>> {

    /**
     * Present means load exactly these category ids; absent means load root categories and
     * possibly add the all-items entries.
     */
    private final Optional<List<Integer>> categoryIds;
    private final int cityId;
    private final Category.Type categoryType;
    private final Context context;

    public AbstractCachedCategoriesLoadingTask(Context context, DatabaseHelper dbHelper, int cityId, Optional<List<Integer>> categoryIds,
            Category.Type categoryType) {
        super(dbHelper);
        this.context = context;
        this.cityId = cityId;
        this.categoryIds = categoryIds;
        this.categoryType = categoryType;
    }

    protected abstract Predicate<Category> createIsAllItemsCategoryPredicate();

    protected abstract List<LeafCategory> createAdditionalCategories(int cityId, Context context);

    @Override
    protected List<Category> doCall() throws Exception {
        // The reads, the all-items check and the possible save of extra categories all run inside
        // the same callable passed to callInTx.
        Iterable<Category> categories = callInTx(new Callable<Iterable<Category>>() {
            @Override
            public Iterable<Category> call() throws Exception {
                Iterable<Category> iterable;
                if (categoryIds.isPresent()) {
                    iterable = loadCategoriesFromDb(cityId, categoryIds.get());
                } else {
                    iterable = loadRootCategoriesFromDb(cityId);
                    // The all-items check applies only to the root list; an explicit id list is
                    // returned as loaded, even if it has no such category.
                    Optional<Category> optional = Iterables.tryFind(iterable, createIsAllItemsCategoryPredicate());
                    if (!optional.isPresent()) {
                        List<LeafCategory> additionalCategories = createAdditionalCategories(cityId, context);
                        saveAdditionalCategories(additionalCategories);
                        // The extra categories are appended after saving without going through
                        // fillCategories, so their thumbnail is the image object built by
                        // createAdditionalCategories.
                        iterable = Iterables.concat(iterable, additionalCategories);
                    }
                }
                return iterable;
            }
        });
        // sortedCopy leaves the loaded iterable untouched and returns a fresh list, so the
        // comparator places the appended extra categories rather than leaving them at the end.
        return Ordering.from(CategoriesUtils.CATEGORIES_ORDERING_COMPARATOR).sortedCopy(categories);
    }

    private List<Category> loadCategoriesFromDb(int cityId, List<Integer> categoryIds) throws SQLException {
        Iterable<Category> rootCategories = getDbHelper().getCategoryDao().getCategories(cityId, categoryType, categoryIds);
        fillCategories(rootCategories);
        return Lists.newArrayList(rootCategories);
    }

    private List<Category> loadRootCategoriesFromDb(int cityId) throws SQLException {
        Iterable<Category> rootCategories = getDbHelper().getCategoryDao().getRootCategories(cityId, categoryType);
        fillCategories(rootCategories);
        return Lists.newArrayList(rootCategories);

    }

    /**
     * Walks the tree depth-first: each category gets its thumbnail by thumbnailImageId, and
     * composite categories recurse into their subcategories, so a root with two levels below it
     * has all three levels filled.
     */
    private void fillCategories(Iterable<? extends Category> rootCategories) {
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        for (Category category : rootCategories) {
            category.setThumbnailImage(imageHelper.queryForId(category.getThumbnailImageId()));
            if (category instanceof CompositeCategory) {
                CompositeCategory compositeCategory = (CompositeCategory) category;
                fillCategories(compositeCategory.getSubcategories());
            }
        }
    }

    /**
     * Each category must already hold a thumbnail image object, because that image's id is read
     * before saving. The city entity is looked up once and shared by all entries, and each image
     * is written before the category row that refers to it.
     */
    private void saveAdditionalCategories(List<LeafCategory> allItemsCategories) {
        City city = getDbHelper().getCityDao().queryForId(cityId);
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        for (LeafCategory allItemsCategory: allItemsCategories) {
            allItemsCategory.setType(categoryType);
            allItemsCategory.setCity(city);
            allItemsCategory.setThumbnailImageId(allItemsCategory.getThumbnailImage().getId());
            imageHelper.createOrUpdate(allItemsCategory.getThumbnailImage());
            getDbHelper().getLeafCategoryDao().createOrUpdate(allItemsCategory);
        }
    }
}
