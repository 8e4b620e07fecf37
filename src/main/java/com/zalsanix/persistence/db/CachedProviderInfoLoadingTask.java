/*
 * Reads the cached taxi provider record for one city from the local database.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.taxi.ProviderInfo;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class CachedProviderInfoLoadingTask extends AbstractCachedLoadingTask<ProviderInfo> {
	private final int cityId;

	public CachedProviderInfoLoadingTask(DatabaseHelper dbHelper, int cityId) {
		super(dbHelper);
		this.cityId = cityId;
	}

	@Override
	protected ProviderInfo doCall() throws Exception {
		RuntimeExceptionDao<ProviderInfo, Integer> taxiProviderDao = getDbHelper().getTaxiProviderDao();
		// queryForFirst returns only the first matching row, or null when the city has none.
		return taxiProviderDao.queryBuilder().where().eq("cityId", cityId).queryForFirst();
	}
}
