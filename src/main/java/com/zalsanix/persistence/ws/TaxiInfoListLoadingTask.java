/*
 * Downloads the taxi list for a city and syncs the local table with it, then returns the list
 * sorted by name. The save step inserts or updates each item linked to the city and deletes rows
 * for that city that the server no longer lists. The save runs inside callInTx before sorting, so
 * the sort only changes the returned list.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import com.zalsanix.model.City;
import com.zalsanix.model.taxi.TaxiInfo;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class TaxiInfoListLoadingTask extends AbstractWsLoadingTask<List<TaxiInfo>> {

    public static final String TAG = "TaxiInfoListLoadingTask";

    private final RuntimeExceptionDao<City, Integer> cityDao;
    private final RuntimeExceptionDao<TaxiInfo, Integer> taxiInfoDao;

    private final int cityId;

    public TaxiInfoListLoadingTask(final Context context, final DatabaseHelper dbHelper, final int cityId) {
        super(context, dbHelper, TAG);

        this.cityId = cityId;

        // Both DAOs are taken when the task is built, so the helper must be ready at that point.
        this.cityDao = getDbHelper().getCityDao();
        this.taxiInfoDao = getDbHelper().getTaxiInfoDao();
    }

    @Override
    protected List<TaxiInfo> doCall() throws Exception {
        final List<TaxiInfo> taxiInfoList = createTemplate()
                .getForObject(getServiceUrl() + "/taxi?city={cityId}", TaxiInfoList.class, cityId);

        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveTaxiInfoList(taxiInfoList);
                return null;
            }
        });

        // Sorts the same list in place, by name. A null name would throw in compareTo.
        Collections.sort(taxiInfoList, new Comparator<TaxiInfo>() {
            @Override
            public int compare(final TaxiInfo obj1, final TaxiInfo obj2) {
                return obj1.getName().compareTo(obj2.getName());
            }
        });

        return taxiInfoList;
    }

    private void saveTaxiInfoList(final List<TaxiInfo> taxiInfoList) throws SQLException {
        // The city row must already exist. If it does not, a RuntimeException is thrown and
        // nothing is saved.
        final City city = cityDao.queryForId(cityId);
        if (city == null) {
            throw new RuntimeException("city with id = " + cityId + " was not found in DB");
        }

        final QueryBuilder<City, Integer> cityQuery = cityDao.queryBuilder();
        // Matches on the column named "id" of the city table. The join below limits the old rows
        // to this city.
        cityQuery.where().eq("id", cityId);

        // Collects the ids stored before this sync. toSet gives an immutable set, which is why it
        // is copied before removeAll.
        final Set<Integer> oldIds =  FluentIterable.from(taxiInfoDao.queryBuilder()
                .join(cityQuery).query())
                .transform(new Function<TaxiInfo, Integer>() {
                    @Override
                    public Integer apply(final TaxiInfo input) {
                        return input.getId();
                    }
                }).toSet();

        final Set<Integer> newIds = new HashSet<>();

        for (final TaxiInfo item : taxiInfoList) {
            saveTaxiInfo(item, city);
            newIds.add(item.getId());
        }

        // Stale ids are old minus new. For example, old {1,2,3} and new {2,3,4} delete only 1,
        // while 4 was just created by createOrUpdate.
        final Set<Integer> idsForRemove = new HashSet<>(oldIds);
        idsForRemove.removeAll(newIds);

        for (final Integer id : idsForRemove) {
            taxiInfoDao.deleteById(id);
        }
    }

    private void saveTaxiInfo(final TaxiInfo taxiInfo, final City city) {
        taxiInfo.setCity(city);
        taxiInfoDao.createOrUpdate(taxiInfo);
    }

    /**
     * A concrete subclass keeps the TaxiInfo element type available at runtime, so getForObject
     * can build the list.
     */
    private static class TaxiInfoList extends ArrayList<TaxiInfo> {}

}
