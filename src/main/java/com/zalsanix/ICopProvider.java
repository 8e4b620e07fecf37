/*
 * Gives access to the city resolver, data loader and database helper that fragments share.
 */
package com.zalsanix;

import com.zalsanix.location.CityIdResolver;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.db.DatabaseHelper;

public interface ICopProvider
{
    CityIdResolver getCityIdResolver();
    IDataLoader getDataLoader();
    DatabaseHelper getDbHelper();
}
