/*
 * Downloads one offer by id from the web service and saves it to the local database. doCall
 * requests /offer/{offerId}, passes the result to a private saveOffer overload that gathers the
 * four DAOs and calls the inherited saveOffer, and runs that save through callInTx. It then
 * returns the same offer object that was downloaded. The durations of both the download and the
 * save are logged.
 */
package com.zalsanix.persistence.ws.offers;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class OfferLoadingTask extends AbstractOfferLoadingTask<Offer> {

    public static final String TAG = "OfferLoadingTask";

    /**
     * The id of the single offer this task fetches. It fills the {offerId} placeholder in the
     * request URL.
     */
    private final int offerId;

    public OfferLoadingTask(Context context, DatabaseHelper dbHelper, int offerId) {
        super(context, dbHelper, TAG);
        this.offerId = offerId;
    }

    @Override
    protected Offer doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(TAG, String.format("loading offer with id = %s from server", offerId));
        // RestTemplate expands {offerId} from the trailing argument, so an id of 42 requests
        // getServiceUrl() + "/offer/42".
        final Offer offer = createTemplate().getForObject(getServiceUrl() + "/offer/{offerId}", Offer.class, offerId);
        Log.d(TAG, "offer were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

        long savingStartTime = System.currentTimeMillis();
        // The offer variable is final so the anonymous Callable can capture it. Any exception
        // thrown while saving propagates out of doCall.
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveOffer(offer);
                return null;
            }
        });
        Log.d(TAG, "offer were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");

        return offer;
    }

    /**
     * This overload only gathers the four DAOs from the helper and passes them to the inherited
     * saveOffer.
     */
    private void saveOffer(final Offer offer) throws SQLException {
        RuntimeExceptionDao<Offer, Integer> offerDao = getDbHelper().getOfferDao();
        RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao = getDbHelper().getOfferToCategoryDao();
        RuntimeExceptionDao<Member, Integer> memberDao = getDbHelper().getMemberDao();
        RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();

        saveOffer(offer, offerDao, offerToCategoryDao, memberDao, cityDao);
    }
}
