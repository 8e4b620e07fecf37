/*
 * Works out which offers and events in a synopsis are not yet stored locally, and whether the
 * synopsis holds any offers, coupons or tickets. New ids are computed only when the City row for
 * the city id exists and reports downloaded. Otherwise both maps stay empty, while the three flags
 * are still taken from the synopsis. Offer ids are compared per category against OfferToCategory
 * rows, and event ids are compared per category type against the stored events of that type's
 * event types.
 */
package com.zalsanix.persistence.ws.synopsis;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.ObjectsAvailability;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.synopsis.model.EventsSynopsisByCategory;
import com.zalsanix.persistence.ws.synopsis.model.ObjectsSynopsis;
import com.zalsanix.persistence.ws.synopsis.model.OffersSynopsisByCategory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ObjectsAvailabilityCalculator {
    private final DatabaseHelper dbHelper;
    private final int cityId;

    public ObjectsAvailabilityCalculator(DatabaseHelper dbHelper, int cityId) {
        this.dbHelper = dbHelper;
        this.cityId = cityId;
    }

    public ObjectsAvailability calculate(ObjectsSynopsis objectsSynopsis) throws SQLException {
        Map<Integer, Set<Integer>> categoryIdToNewOfferIds;
        Map<String, Set<Integer>> categoryTypeToNewEventIds;
        // The downloaded check is what gates the new-id maps, so the first load of a city reports
        // no new items.
        if (isCityDownloaded()) {
            categoryIdToNewOfferIds = calculateNewOffersIds(objectsSynopsis.getOffers());
            categoryTypeToNewEventIds = calculateNewEventIds(objectsSynopsis.getActions());
        } else {
            categoryIdToNewOfferIds = Maps.newHashMap();
            categoryTypeToNewEventIds = Maps.newHashMap();
        }
        return new ObjectsAvailability(
                categoryIdToNewOfferIds,
                categoryTypeToNewEventIds,
                objectsSynopsis.getOffers().size() > 0,
                objectsSynopsis.hasEvents(Category.Type.COUPON),
                objectsSynopsis.hasEvents(Category.Type.TICKET)
        );
    }


    /**
     * Only TICKET and COUPON get keys, each holding the Category.Type value string; other category
     * types have no entry.
     */
    private Map<String, Set<Integer>> calculateNewEventIds(List<EventsSynopsisByCategory> eventsSynopsis) throws SQLException {
        Map<String, Set<Integer>> categoryTypeToNewEventIds = Maps.newHashMap();
        categoryTypeToNewEventIds.put(Category.Type.TICKET.getValue(), getNewEventIdsForType(eventsSynopsis, Category.Type.TICKET));
        categoryTypeToNewEventIds.put(Category.Type.COUPON.getValue(), getNewEventIdsForType(eventsSynopsis, Category.Type.COUPON));
        return categoryTypeToNewEventIds;
    }

    private Set<Integer> getNewEventIdsForType(List<EventsSynopsisByCategory> eventsSynopsis, Category.Type categoryType) throws SQLException {
        // The type values become strings because each synopsis group names its category as a
        // string.
        List<String> eventTypeNames = FluentIterable.from(categoryType.getEventTypes())
            .transform(new Function<Event.Type, String>() {
                @Override
                public String apply(Event.Type input) {
                    return input.getValue();
                }
            })
            .toList();
        Set<Integer> newEventIds = new HashSet<Integer>();
        for (EventsSynopsisByCategory synopsisByCategory : eventsSynopsis) {
            // A group is included when its category string equals one of this type's event type
            // values.
            if (eventTypeNames.contains(synopsisByCategory.getCategory())) {
                newEventIds.addAll(synopsisByCategory.getActionIds());
            }
        }
        // For example, with synopsis ids {3, 5, 8} and stored ids [5], the result is {3, 8}.
        newEventIds.removeAll(getCachedEventsIds(categoryType));
        return newEventIds;
    }

    private Map<Integer, Set<Integer>> calculateNewOffersIds(List<OffersSynopsisByCategory> offersSynopsis) throws SQLException {
        Map<Integer, Set<Integer>> categoryIdToNewOfferIds = Maps.newHashMap();
        for (OffersSynopsisByCategory synopsisByCategory : offersSynopsis) {
            // One database query is made per category group. The returned iterable is a lazy
            // transform, so each contains check below scans the fetched rows again.
            final Iterable<Integer> oldOffersIds = getCachedOffersIds(synopsisByCategory.getCategoryId());
            Set<Integer> newOfferIds = FluentIterable.from(synopsisByCategory.getOfferIds())
                .filter(new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer offerId) {
                        // For example, with offers [10, 11, 12] in category 4 and stored offer id
                        // 11, the set for category 4 is {10, 12}.
                        return !Iterables.contains(oldOffersIds, offerId);
                    }
                })
                .toSet();
            // If a category id appears in two groups, the later group's set replaces the earlier
            // one.
            categoryIdToNewOfferIds.put(synopsisByCategory.getCategoryId(), newOfferIds);
        }
        return categoryIdToNewOfferIds;
    }


    private List<Integer> getCachedEventsIds(Category.Type categoryType) throws SQLException {
        // The filter is on the type column only, with no city condition, so events of these types
        // from any city count as cached.
        List<Event> events = dbHelper.getEventDao().queryBuilder().where().in("type", categoryType.getEventTypes()).query();
        return Lists.newArrayList(Iterables.transform(events, new Function<Event, Integer>() {
            @Override
            public Integer apply(Event event) {
                return event.getId();
            }
        }));
    }

    private Iterable<Integer> getCachedOffersIds(Integer categoryId) throws SQLException {
        // Only the offerId column is selected, so other fields of the returned objects are not
        // filled in.
        List<OfferToCategory> offerToCategories = dbHelper.getOfferToCategoryDao().queryBuilder()
                .selectColumns("offerId")
                .where().eq("categoryId", categoryId)
                .query();
        return Iterables.transform(offerToCategories, new Function<OfferToCategory, Integer>() {
            @Override
            public Integer apply(OfferToCategory offerToCategory) {
                return offerToCategory.getOfferId();
            }
        });
    }

    private boolean isCityDownloaded() {
        RuntimeExceptionDao<City, Integer> cityDao = dbHelper.getCityDao();
        City city = cityDao.queryForId(cityId);
        // A missing City row counts as not downloaded.
        return city != null && city.isDownloaded();
    }

}
