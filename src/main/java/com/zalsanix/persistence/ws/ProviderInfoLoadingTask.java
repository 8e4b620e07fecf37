/*
 * Loads the taxi provider for a city and, when the server returns one, stores its logo image and
 * the provider record tied to that city id. The DAO is taken from the helper in the constructor,
 * so the helper must not be null.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.concurrent.Callable;

public class ProviderInfoLoadingTask extends AbstractWsLoadingTask<ProviderInfo> {

    public static final String TAG = "ProviderInfoLoadingTask";

    private final RuntimeExceptionDao<ProviderInfo, Integer> taxiProviderDao;

    private int cityId;

    public ProviderInfoLoadingTask(final Context context, final DatabaseHelper dbHelper, final int cityId) {
        super(context, dbHelper, TAG);

        this.cityId = cityId;

        this.taxiProviderDao = dbHelper.getTaxiProviderDao();
    }

    @Override
    protected ProviderInfo doCall() throws Exception {
        final ProviderInfo taxiProvider = createTemplate()
                .getForObject(getServiceUrl() + "/taxi/provider?city={cityId}", ProviderInfo.class, cityId);

        // A null response skips saving, and null is returned to the caller.
        if (taxiProvider != null) {
            callInTx(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    saveTaxiProviderInfo(taxiProvider);
                    return null;
                }
            });
        }
        return taxiProvider;
    }

    /**
     * The logo must be non-null: its id is copied into logoId, and it is saved through the image
     * helper before the provider row that refers to it.
     */
    private void saveTaxiProviderInfo(final ProviderInfo taxiProvider) {
        taxiProvider.setCityId(cityId);
        taxiProvider.setLogoId(taxiProvider.getLogo().getId());
        getDbHelper().getImageHelper().createOrUpdate(taxiProvider.getLogo());
        taxiProviderDao.createOrUpdate(taxiProvider);
    }
}
