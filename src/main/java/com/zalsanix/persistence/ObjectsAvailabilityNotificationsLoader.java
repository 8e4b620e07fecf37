package com.zalsanix.persistence;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ObjectsAvailabilityNotificationsLoader {

  CategoriesOffersCount getCategoriesOffersCount();

  CategoriesEventsCount getCategoriesEventsCount();

  void loadNewOffersAndEventsCount(final int cityId, final int modRevision, ObjectsStateLoadingCompletionCallback callback);

  void checkObjectsAvailability(final int cityId, ObjectsAvailabilityLoadingCompletionCallback callback);

  void resetNewObjectsCountAndUpdateAvailability(final int cityId, final int modRevision, ObjectsAvailabilityLoadingCompletionCallback callback);

  boolean resetNewOfferForCategoriesIds(List<Integer> categoriesIds);

  boolean resetNewOfferIds(List<Integer> offerIds);

  boolean resetNewEventIds(List<Integer> eventIds);

  void dispose();

  public interface ObjectsAvailabilityLoadingCompletionCallback {

    /**
     * needToNotify is reported separately from the three availability flags.
     */
    void loadingCompleted(boolean haveOffers, boolean haveCoupons, boolean haveTickets, boolean needToNotify);

    void loadingFailed(Exception e);

  }

  /**
   * Same flags as the availability callback, plus the new offer and event ids per category, in the
   * shapes ObjectsAvailability holds.
   */
  public interface ObjectsStateLoadingCompletionCallback {

    void loadingCompleted(Map<Integer, Set<Integer>> categoryIdToNewOfferIds, Map<String, Set<Integer>> categoryTypeToNewEventIds,
                          boolean haveOffers, boolean haveCoupons, boolean haveTickets, boolean needToNotify);

    void loadingFailed(Exception e);

  }

}
