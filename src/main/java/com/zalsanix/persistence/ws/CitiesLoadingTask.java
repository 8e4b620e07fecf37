/*
 * Reloads the city list when the server change log reports a newer city version. It upserts every
 * city, then deletes cities no longer listed, first removing their offer and member categories.
 * The change log is checked with a null city id and is updated only after callInTx returns. It
 * returns the downloaded list.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.persistence.Entity;
import com.zalsanix.persistence.db.CombinedDao;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class CitiesLoadingTask extends AbstractWsLoadingTask<List<City>> {
    private final static String TAG = "CitiesLoadingTask";

    private final RuntimeExceptionDao<City, Integer> cityDao;

    public CitiesLoadingTask(Context context, DatabaseHelper dbHelper) {
        super(context, dbHelper, TAG);
        this.cityDao = dbHelper.getCityDao();
    }

    @Override
    public List<City> doCall() throws Exception {
        // A null city id selects the change-log row stored without a city.
        EntityAnalysisResult analysisResult = isEntityModified(Entity.CITY, null);
        if (!analysisResult.isUpdateRequired()) {
            throw newLoadingIsNotRequiredException();
        }

        Log.d(TAG, "loading cities from server");
        RestTemplate restTemplate = createTemplate();
        final List<City> cities = restTemplate.getForObject(getServiceUrl() + "/city/list", CitiesList.class);
        Log.d(TAG, "cities were loaded from server");

        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveCities(cities);
                return null;
            }
        });
        Log.d(TAG, "cities were saved to DB");

        updateChangeLog(analysisResult, null);
        return cities;
    }

    /**
     * Upserts every city, then keeps only the ids of the new list. Iterables.transform gives a
     * lazy view that is read while the delete query is built.
     */
    private void saveCities(Collection<City> newCities) throws SQLException {
        for (City city : newCities) {
            cityDao.createOrUpdate(city);
        }

        Iterable<Integer> newCityIds = Iterables.transform(newCities, new Function<City, Integer>() {
            @Override
            public Integer apply(City city) {
                return city.getId();
            }
        });

        deleteOldCities(newCityIds);
    }

    private void deleteOldCities(Iterable<Integer> cityIdsToKeep) throws SQLException {
        CombinedDao combinedDao = getDbHelper().getCombinedDao();
        // Only the id column is selected, which is enough to delete each city that is not in the
        // keep list.
        List<City> citiesToDelete = cityDao.queryBuilder().
                selectColumns("id").
                where().
                notIn("id", cityIdsToKeep).
                query();
        for (City city : citiesToDelete) {
            // The city's offer and member categories are removed through the combined DAO, with an
            // empty id list, before the city row is deleted.
            combinedDao.deleteAllOffersCategoriesFromCity(city.getId(), ImmutableList.<Integer>of());
            combinedDao.deleteAllMembersCategoriesFromCity(city.getId(), ImmutableList.<Integer>of());
            cityDao.delete(city);
        }
    }
}
