/*
 * Snapshot of new-object state: new offer ids per category id, new event ids per category type,
 * and flags for whether offers, coupons and tickets exist. Both outer maps are copied into
 * ImmutableMap, so later changes to the caller's maps are not seen. The maps returned by the
 * getters reject modification. The id sets inside the maps are shared, not copied.
 */
package com.zalsanix.persistence;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ObjectsAvailability {

  private final boolean haveOffers;
  private final boolean haveCoupons;
  private final boolean haveTickets;

  private final Map<Integer, Set<Integer>> categoryIdToNewOfferIds;
  private final Map<String, Set<Integer>> categoryTypeToNewEventIds;

  public ObjectsAvailability(Map<Integer, Set<Integer>> categoryIdToNewOfferIds, Map<String, Set<Integer>> categoryTypeToNewEventIds,
                             boolean haveOffers, boolean haveCoupons, boolean haveTickets) {
    this.categoryIdToNewOfferIds = ImmutableMap.copyOf(categoryIdToNewOfferIds);
    this.categoryTypeToNewEventIds = ImmutableMap.copyOf(categoryTypeToNewEventIds);
    this.haveOffers = haveOffers;
    this.haveCoupons = haveCoupons;
    this.haveTickets = haveTickets;
  }

  /**
   * For when only the three flags are known; both maps are empty.
   */
  public ObjectsAvailability(boolean haveOffers, boolean haveCoupons, boolean haveTickets) {
    this(Collections.<Integer, Set<Integer>>emptyMap(), Collections.<String, Set<Integer>>emptyMap(), haveOffers, haveCoupons, haveTickets);
  }

  public Map<Integer, Set<Integer>> getCategoryIdToNewOfferIds() {
    return categoryIdToNewOfferIds;
  }

  public Map<String, Set<Integer>> getCategoryTypeToNewEventIds() {
    return categoryTypeToNewEventIds;
  }

  public boolean haveOffers() {
    return haveOffers;
  }

  public boolean haveCoupons() {
    return haveCoupons;
  }

  public boolean haveTickets() {
    return haveTickets;
  }

}
