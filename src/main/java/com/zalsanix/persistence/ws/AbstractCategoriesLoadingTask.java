/*
 * Downloads the categories of one city and one category type, merges them with extra categories
 * from the subclass, and saves them in the local database. doCall first checks the change log and
 * stops early when the server version is not newer. Otherwise it fetches, sorts, saves and removes
 * stale categories through callInTx, then records the new version. The returned list can be
 * narrowed to requested ids, but everything fetched is saved. Subclasses supply the extra
 * categories and the deletion of categories that are no longer listed.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;
import com.zalsanix.persistence.CategoriesUtils;
import com.zalsanix.persistence.Entity;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.db.ImageHelper;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public abstract class AbstractCategoriesLoadingTask extends AbstractWsLoadingTask<List<Category>> {
    private final RuntimeExceptionDao<LeafCategory, Integer> leafCategoryDao;
    private final RuntimeExceptionDao<CompositeCategory, Integer> compositeCategoryDao;
    private final int cityId;
    /**
     * When present, limits only the returned categories to these ids, matched at top level and
     * among composite subcategories. Saving is not affected.
     */
    private final Optional<List<Integer>> categoryIds;
    /**
     * Sent as the type filter and stamped on every saved category, including subcategories.
     */
    private final Category.Type categoryType;

    public AbstractCategoriesLoadingTask(Context context, DatabaseHelper dbHelper, int cityId, Optional<List<Integer>> categoryIds,
                                         Category.Type categoryType, String loggingTag) {
        super(context, dbHelper, loggingTag);
        this.leafCategoryDao = dbHelper.getLeafCategoryDao();
        this.compositeCategoryDao = dbHelper.getCompositeCategoryDao();
        this.cityId = cityId;
        this.categoryIds = categoryIds;
        this.categoryType = categoryType;
    }

    @Override
    public List<Category> doCall() throws Exception {
        EntityAnalysisResult analysisResult = isEntityModified(Entity.CATEGORY, cityId);
        // Without an analysis result, loading goes ahead and the change-log update at the end is
        // skipped.
        if (analysisResult != null && !analysisResult.isUpdateRequired()) {
            // Stops before the category request and before any database write.
            throw newLoadingIsNotRequiredException();
        }

        long loadingStartTime = System.currentTimeMillis();
        Log.d(loggingTag, "loading categories from server");
        RestTemplate restTemplate = createTemplate();
        String dateString = formatDate(new Date());

        // Asks for luxury and composite categories too, dated with the current time in the service
        // format. Binding to CategoriesList gives Jackson the element type.
        List<Category> mainCategories = restTemplate.getForObject(
                getServiceUrl() + "/category/list?cityId={cityId}" +
                        "&includeLuxury=true" +
                        "&deviceType={deviceType}" +
                        "&type={categoryType}" +
                        "&date={date}" +
                        "&includeCompositeCategories=true",
                CategoriesList.class, cityId, ANDROID_DEVICE_TYPE, categoryType.getValue(), dateString);

        Log.d(loggingTag, "categories were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

        List<Category> additionalCategories = createAdditionalCategories(cityId);

        // The server and extra categories are merged and sorted by the shared comparator. This
        // sorted list is both saved and returned.
        List<Category> categories = Ordering.from(CategoriesUtils.CATEGORIES_ORDERING_COMPARATOR).
                sortedCopy(Iterables.concat(mainCategories, additionalCategories));

        long savingStartTime = System.currentTimeMillis();
        // The upserts and the removal of stale categories go through callInTx together.
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveCategories(categories);
                return null;
            }
        });

        // The version is recorded only after saving. If the save throws, the old version stays and
        // the next run loads again.
        if (analysisResult != null) {
            updateChangeLog(analysisResult, cityId);
        }
        Log.d(loggingTag, "categories were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");
        return filterResultCategories(categories);
    }

    /**
     * Upserts each category against the city row, then asks the subclass to delete this city's
     * categories whose ids are not among those collected from the new list.
     */
    private void saveCategories(Collection<? extends Category> newCategories) throws SQLException {
        City city = getDbHelper().getCityDao().queryForId(cityId);
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        for (Category category : newCategories) {
            saveCategory(category, city, imageHelper);
        }

        deleteAllCategoriesFromCity(cityId, CategoriesUtils.collectCategoriesIds(newCategories));
    }

    /**
     * Recursive upsert: sets type and city and stores the thumbnail. A composite first saves each
     * subcategory, linked to it, and is saved itself afterwards.
     */
    private void saveCategory(Category category, City city, ImageHelper imageHelper) throws SQLException {
        category.setType(categoryType);
        category.setCity(city);

        // Assumes every category carries a thumbnail image; its id is copied into the category's
        // own column.
        category.setThumbnailImageId(category.getThumbnailImage().getId());

        imageHelper.createOrUpdate(category.getThumbnailImage());

        if (category instanceof CompositeCategory) {
            final CompositeCategory compositeCategory = (CompositeCategory) category;
            for (final LeafCategory subcategory : compositeCategory.getSubcategories()) {
                subcategory.setParent(compositeCategory);
                saveCategory(subcategory, city, imageHelper);
            }
            compositeCategoryDao.createOrUpdate(compositeCategory);
        } else {
            leafCategoryDao.createOrUpdate((LeafCategory) category);
        }
    }

    /**
     * With no ids, the sorted list passes through unchanged. Example: ids [5] and composite 2
     * holding leaf 5 returns just leaf 5 at top level. If composite 2 were also requested, it
     * would be kept with all its subcategories.
     */
    private List<Category> filterResultCategories(List<Category> categories) {
        List<Category> result = categories;
        if (categoryIds.isPresent()) {
            final List<Integer> ids = categoryIds.get();
            Predicate<? super Category> predicate = new Predicate<Category>() {
                @Override
                public boolean apply(Category input) {
                    return ids.contains(input.getId());
                }
            };
            List<Category> filteredCategories = Lists.newArrayList(Iterables.filter(categories, predicate));
            for (Category category : categories) {
                if (category instanceof CompositeCategory) {
                    final CompositeCategory compositeCategory = (CompositeCategory) category;
                    Iterable<LeafCategory> filteredSubcategories = Iterables.filter(compositeCategory.getSubcategories(), predicate);
                    filteredCategories.addAll(Lists.newArrayList(filteredSubcategories));
                }
            }
            result = Ordering.from(CategoriesUtils.CATEGORIES_ORDERING_COMPARATOR).sortedCopy(filteredCategories);
        }
        return result;
    }

    /**
     * Categories not in the server list that are saved and returned along with it.
     */
    protected abstract List<Category> createAdditionalCategories(int cityId);
    /**
     * Deletes this city's categories whose ids are not in the given ids; it runs inside the saving
     * callInTx.
     */
    protected abstract void deleteAllCategoriesFromCity(int cityId, Iterable<Integer> categoryIds);

    /**
     * A concrete subclass, so the element type survives erasure and the JSON array binds to
     * Category elements.
     */
    private static class CategoriesList extends ArrayList<Category> {}
}
