/*
 * Counts new offer ids per numeric category id and stores the keys in preferences as decimal
 * strings. The "all offers" pseudo-category and composite categories have no entries of their own,
 * so their ids or counts are derived from other categories' entries.
 */
package com.zalsanix.persistence;

import android.content.SharedPreferences;

import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CategoriesOffersCount extends ItemsCount<Integer> {

  public CategoriesOffersCount(Map<Integer, Set<Integer>> categoryIdToNewOfferIds) {
    super(categoryIdToNewOfferIds);
  }

  public CategoriesOffersCount(SharedPreferences preferences) {
    super(preferences);
  }

  @Override
  protected Integer createKeyFromString(String string) {
    return Integer.valueOf(string);
  }

  @Override
  protected String convertKeyToString(Integer key) {
    return key.toString();
  }

  @Override
  public Set<Integer> getItemIdsForCategory(Integer categoryId) {
    Set<Integer> result;
    // The all-offers category gets the union of every category's ids, so an offer listed in two
    // categories counts once: {1:{5,6}, 2:{6}} gives {5,6}, count 2.
    if (Category.isAllOffersCategory(categoryId.intValue())) {
      result = getAllOfferIds();
    } else {
      result = super.getItemIdsForCategory(categoryId);
    }
    return result;
  }

  public int getItemsCountForCategory(Category category) {
    int count;
    // A composite's count is the sum of its leaf subcategories' counts, so an offer listed under
    // two subcategories adds 2 here.
    if (category instanceof CompositeCategory) {
      final CompositeCategory compositeCategory = (CompositeCategory) category;
      count = 0;
      for (LeafCategory subcategory : compositeCategory.getSubcategories()) {
        count += getItemsCountForCategory(Integer.valueOf(subcategory.getId()));
      }
    } else {
      count = getItemsCountForCategory(Integer.valueOf(category.getId()));
    }
    return count;
  }

  /**
   * Builds a new set, so changes to the returned set leave the stored entries untouched.
   */
  private Set<Integer> getAllOfferIds() {
    final Set<Integer> allItemIds = new HashSet<Integer>();
    for (Set<Integer> itemIds : categoryIdToNewItemIds.values()) {
      allItemIds.addAll(itemIds);
    }
    return allItemIds;
  }

}
