/*
 * Reports for one city whether any offers are valid today, whether any coupon events exist and
 * whether any ticket or poster events exist. It runs three separate count queries and turns each
 * count into a flag.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Event;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.ObjectsAvailability;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

public class CachedObjectsAvailabilityLoadingTask extends AbstractCachedOffersLoadingTask<ObjectsAvailability> {

    private final int cityId;

    public CachedObjectsAvailabilityLoadingTask(DatabaseHelper dbHelper, int cityId) {
        super(dbHelper);
        this.cityId = cityId;
    }

    @Override
    protected ObjectsAvailability doCall() throws Exception {
        QueryBuilder<Offer, Integer> queryBuilder = getDbHelper().getOfferDao().queryBuilder();
        // The trailing and() leaves the clause open so filterByDates can append its two date
        // conditions.
        Where<Offer, Integer> selector = queryBuilder.where().eq("city_id", cityId).and();
        long offersCount = filterByDates(selector).countOf();
        RuntimeExceptionDao<Event, Integer> eventDao = getDbHelper().getEventDao();
        long couponsCount = eventDao.queryBuilder().where().eq("city_id", cityId).and()
                .eq("type", Event.Type.COUPON)
                .countOf();
        // Tickets and posters are counted together, so a city with only posters still reports
        // tickets as available.
        long ticketsCount = eventDao.queryBuilder().where().eq("city_id", cityId).and()
                .in("type", Event.Type.TICKET, Event.Type.POSTER)
                .countOf();
        return new ObjectsAvailability(offersCount != 0, couponsCount != 0, ticketsCount != 0);
    }
}
