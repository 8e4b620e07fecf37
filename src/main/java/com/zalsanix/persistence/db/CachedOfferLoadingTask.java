/*
 * Loads one offer by id and attaches its thumbnail image; a missing offer is logged and returned
 * as null.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.zalsanix.model.Offer;

public class CachedOfferLoadingTask extends AbstractCachedLoadingTask<Offer> {
    private static final String TAG = "CachedOfferLoadingTask";
    private int offerId;

    public CachedOfferLoadingTask(DatabaseHelper dbHelper, int offerId) {
        super(dbHelper);
        this.offerId = offerId;
    }

    @Override
    protected Offer doCall() throws Exception {

        DatabaseHelper databaseHelper = getDbHelper();
        ImageHelper imageHelper = databaseHelper.getImageHelper();
        // No date filter is applied here, unlike the offer count, so an expired offer is still
        // returned.
        Offer offer = databaseHelper.getOfferDao().queryForId(offerId);
        if(offer == null) {
            Log.d(TAG, String.format("Offer with id = %d not found in db", offerId));
        } else {
            offer.setThumbnailImage(imageHelper.queryForId(offer.getThumbnailImageId()));
        }
        return offer;
    }
}
