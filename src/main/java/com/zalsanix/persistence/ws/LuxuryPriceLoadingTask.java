/*
 * Fetches a price for a card from the service as a JSON object and returns the value stored under
 * the key "price".
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.persistence.db.DatabaseHelper;

import java.util.HashMap;

public class LuxuryPriceLoadingTask extends AbstractWsLoadingTask<Float> {

    private static final String TAG = "CardLoadingTask";

    private final int cardNumber;

    public LuxuryPriceLoadingTask(final Context context, final DatabaseHelper dbHelper, final int cardNumber) {
        super(context, dbHelper, TAG);
        this.cardNumber = cardNumber;
    }

    @Override
    public Float doCall() throws Exception {
        Log.d(TAG, "start loading luxury price");

        final PriceMap resultMap = createTemplate()
                .getForObject(getServiceUrl() + "/luxury/price?card=" + cardNumber, LuxuryPriceLoadingTask.PriceMap.class);

        Log.d(TAG, "luxury price was loaded");

        // Returns null when the response has no "price" key.
        return resultMap.get("price");
    }

    /**
     * A concrete subclass keeps the String and Float type arguments available at runtime, which a
     * bare HashMap.class could not do.
     */
    private static class PriceMap extends HashMap<String, Float> {}

}
