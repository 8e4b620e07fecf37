/*
 * Reads every cached city, sorted by its name column in ascending order, with no filter on any
 * other field.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;

import java.util.List;

public class CachedCitiesLoadingTask extends AbstractCachedLoadingTask<List<City>> {

    public CachedCitiesLoadingTask(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected List<City> doCall() throws Exception {
        return getDbHelper().getCityDao().queryBuilder().orderBy("name", true).query();
    }
}
