/*
 * Declares how new-offer and new-event counts for a city are loaded, reset and exposed. Loads and
 * availability checks report through the two nested callback interfaces. The reset methods clear
 * ids by category, offer or event and return a boolean. Current counts are exposed as
 * CategoriesOffersCount and CategoriesEventsCount.
 */
package com.zalsanix.persistence;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ObjectsAvailabilityNotificationsLoader {

  CategoriesOffersCount getCategoriesOffersCount();

  CategoriesEventsCount getCategoriesEventsCount();

  void loadNewOffersAndEventsCount(final int cityId, final int cardNumber, ObjectsStateLoadingCompletionCallback callback);

  void checkObjectsAvailability(final int cityId, ObjectsAvailabilityLoadingCompletionCallback callback);

  void resetNewObjectsCountAndUpdateAvailability(final int cityId, final int cardNumber, ObjectsAvailabilityLoadingCompletionCallback callback);

  boolean resetNewOfferForCategoriesIds(List<Integer> categoriesIds);

  boolean resetNewOfferIds(List<Integer> offerIds);

  boolean resetNewEventIds(List<Integer> eventIds);

  void dispose();

  public interface ObjectsAvailabilityLoadingCompletionCallback {

    /**
     * fromCache is reported separately from the three availability flags.
     */
    void loadingCompleted(boolean fromCache, boolean haveOffers, boolean haveCoupons, boolean haveTickets);

    void loadingFailed(Exception e);

  }

  public interface ObjectsStateLoadingCompletionCallback {

    /**
     * Delivers the per-category offer and event id maps together with needToNotify and the three
     * availability flags.
     */
    void loadingCompleted(Map<Integer, Set<Integer>> categoryIdToNewOfferIds, Map<String, Set<Integer>> categoryTypeToNewEventIds,
                          boolean needToNotify, boolean haveOffers, boolean haveCoupons, boolean haveTickets);

    void loadingFailed(Exception e);

  }

}
