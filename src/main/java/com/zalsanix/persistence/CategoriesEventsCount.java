/*
 * Counts new event ids per category type; keys are the type strings themselves, so they are
 * written to preferences and read back unchanged.
 */
package com.zalsanix.persistence;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class CategoriesEventsCount extends ItemsCount<String> {

  public CategoriesEventsCount(Map<String, Set<Integer>> categoryTypeToNewEventIds) {
    super(categoryTypeToNewEventIds);
  }

  public CategoriesEventsCount(SharedPreferences preferences) {
    super(preferences);
  }

  @Override
  protected String createKeyFromString(String string) {
    return string;
  }

  @Override
  protected String convertKeyToString(String key) {
    return key;
  }

}
