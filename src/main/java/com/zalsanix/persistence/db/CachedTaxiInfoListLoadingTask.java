/*
 * Reads the cached taxi info entries that belong to one city, sorted by name.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;
import com.zalsanix.model.taxi.TaxiInfo;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class CachedTaxiInfoListLoadingTask extends AbstractCachedLoadingTask<List<TaxiInfo>> {
	private final int cityId;

	public CachedTaxiInfoListLoadingTask(DatabaseHelper dbHelper, int cityId) {
		super(dbHelper);
		this.cityId = cityId;
	}

	@Override
	protected List<TaxiInfo> doCall() throws Exception {
		QueryBuilder<City, Integer> cityQuery = getDbHelper().getCityDao().queryBuilder();
		cityQuery.where().eq("id", cityId);

		QueryBuilder<TaxiInfo, Integer> queryBuilder = getDbHelper().getTaxiInfoDao().queryBuilder();
		// Joining with a city query restricted to cityId keeps only taxi entries linked to that
		// city.
		queryBuilder.join(cityQuery);
		// true means ascending, so names run from A to Z.
		queryBuilder.orderBy("name", true);

		return queryBuilder.query();
	}
}
