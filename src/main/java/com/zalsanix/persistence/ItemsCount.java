/*
 * Tracks sets of new item ids grouped by category key and saves them to SharedPreferences, with
 * one string entry per category holding the ids joined by commas. Subclasses fix the key type by
 * converting keys to and from strings. Instances can be compared to see whether new ids appeared,
 * and ids can be cleared by item or by whole category. The map passed in is kept as is, and
 * getItemIdsForCategory returns the stored sets themselves.
 */
package com.zalsanix.persistence;

import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ItemsCount<Key> {

  protected final Map<Key, Set<Integer>> categoryIdToNewItemIds;

  public ItemsCount(Map<Key, Set<Integer>> categoryIdToNewItemIds) {
    this.categoryIdToNewItemIds = Preconditions.checkNotNull(categoryIdToNewItemIds);
  }

  public ItemsCount(SharedPreferences preferences) {
    // Every preference value must be an id string in the format that saveToPreferences writes.
    final Map<String, String> itemsCountMapFromPreferences = (Map<String, String>) preferences.getAll();
    final Map<Key, Set<Integer>> itemIdsMap = Maps.newHashMap();
    for (Map.Entry<String, String> categoryToItemIds : itemsCountMapFromPreferences.entrySet()) {
      // Example: entry "7" -> "3, 5,,9" becomes the key parsed from "7" with ids {3, 5, 9}.
      itemIdsMap.put(createKeyFromString(categoryToItemIds.getKey()), createIdsFromString(categoryToItemIds.getValue()));
    }
    categoryIdToNewItemIds = itemIdsMap;
  }

  public int getTotalItemsCount() {
    int totalCount = 0;
    for (Set<Integer> itemsCount : categoryIdToNewItemIds.values()) {
      totalCount = totalCount + itemsCount.size();
    }
    return totalCount;
  }

  public int getItemsCountForCategory(Key key) {
    // A category with no entry yields 0, and an empty set is inserted for it as a side effect.
    return getItemIdsForCategory(key).size();
  }

  public Set<Integer> getItemIdsForCategory(Key category) {
    // A missing key gets an empty set inserted and returned, so callers can add ids to it
    // directly.
    Set<Integer> result = categoryIdToNewItemIds.get(category);
    if (result == null) {
      result = new HashSet<Integer>();
      categoryIdToNewItemIds.put(category, result);
    }
    return result;
  }

  /**
   * Возвращает true, если этот объект содержит хотя бы один новый для oldItemsCount элемент.
   */
  public boolean hasNewItems(ItemsCount<Key> oldItemsCount) {
    // Empty sets are skipped. A key missing from the old map counts as new; otherwise only ids
    // missing from the old set count. Example: new {1:{4,5}} against old {1:{4}} returns true, and
    // against old {1:{4,5,6}} returns false.
    for (Map.Entry<Key, Set<Integer>> newItemsCount : categoryIdToNewItemIds.entrySet()) {
      final Set<Integer> newItemIds = newItemsCount.getValue();
      if (newItemIds.isEmpty()) {
        continue;
      }
      final Set<Integer> oldItemIds = oldItemsCount.categoryIdToNewItemIds.get(newItemsCount.getKey());
      if (oldItemIds == null) {
        return true;
      }
      final Set<Integer> newIds = new HashSet<Integer>(newItemIds);
      newIds.removeAll(oldItemIds);
      if (!newIds.isEmpty()) {
        return true;
      }
    }

    return false;
  }

  public void saveToPreferences(SharedPreferences preferences) {
    final SharedPreferences.Editor edit = preferences.edit();
    // Clearing first makes categories removed or emptied here disappear from preferences too.
    edit.clear();
    for (Map.Entry<Key, Set<Integer>> categoryToItemIds : categoryIdToNewItemIds.entrySet()) {
      // Empty sets are not written, so on reload those keys are simply absent.
      if (categoryToItemIds.getValue().size() > 0) {
        final String idsString = Joiner.on(',').join(categoryToItemIds.getValue());
        edit.putString(convertKeyToString(categoryToItemIds.getKey()), idsString);
      }
    }
    // commit() writes synchronously on the calling thread.
    edit.commit();
  }

  public Set<Key> subtractCategoriesIds(Collection<Key> categoriesIdsToSubtract) {
    final Set<Key> categoriesIds = Sets.newHashSet(categoryIdToNewItemIds.keySet());
    categoriesIds.removeAll(categoriesIdsToSubtract);
    return categoriesIds;
  }

  public boolean resetItemIds(List<Integer> itemIds) {
    boolean isRemoved = false;
    // An empty list is skipped; the result is true if any category's set lost at least one id.
    if (itemIds.size() > 0) {
      for (Set<Integer> categoryItemIds : categoryIdToNewItemIds.values()) {
        isRemoved |= categoryItemIds.removeAll(itemIds);
      }
    }
    return isRemoved;
  }

  public boolean resetAllForCategoriesIds(List<Key> categories) {
    boolean isItemsRemoved = false;
    for (Key category : categories) {
      // Removes the whole entry for the category, not only its ids.
      isItemsRemoved |= (categoryIdToNewItemIds.remove(category) != null);
    }
    return isItemsRemoved;
  }

  @Override
  public String toString() {
    return categoryIdToNewItemIds.toString();
  }

  protected abstract Key createKeyFromString(String string);

  protected abstract String convertKeyToString(Key key);

  private Set<Integer> createIdsFromString(String string) {
    // trimResults and omitEmptyStrings accept spaces and repeated commas; a non-numeric token
    // throws NumberFormatException.
    final Splitter splitter = Splitter.on(',').trimResults().omitEmptyStrings();
    final Set<Integer> ids = new HashSet<Integer>();
    for (String idString : splitter.split(string)) {
      if (!Strings.isNullOrEmpty(idString)) {
        ids.add(Integer.valueOf(idString));
      }
    }
    return ids;
  }

}
