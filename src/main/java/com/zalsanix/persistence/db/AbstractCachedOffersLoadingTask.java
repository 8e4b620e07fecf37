/*
 * Base class for offer-reading tasks that provides a date filter. The filter is appended to a
 * Where clause that the caller has left open for a new condition, for example by ending it with
 * and().
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Offer;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

abstract class AbstractCachedOffersLoadingTask<T> extends AbstractCachedLoadingTask<T> {

    public AbstractCachedOffersLoadingTask(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    // Keeps offers that are valid at some time during the current day
    protected final Where<Offer, Integer> filterByDates(final Where<Offer, Integer> where) throws SQLException {
        // Both bounds come from midnight at the start of today. Example: run at 14:30 on day D, an
        // offer matches when from is before midnight starting D+1 and to is at or after midnight
        // starting D, so an offer ending at D 09:00 still counts.
        Date today = new Date();
        where
            .lt("from", DateUtils.add(DateUtils.truncate(today, Calendar.DATE), Calendar.DATE, 1))
            .and().ge("to", DateUtils.truncate(today, Calendar.DATE));
        return where;
    }
}
