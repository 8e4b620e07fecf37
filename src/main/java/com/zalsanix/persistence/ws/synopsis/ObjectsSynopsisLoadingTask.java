/*
 * Fetches the objects synopsis for one city and card number from the web service and turns it into
 * an ObjectsAvailability. The HTTP call runs first, outside callInTx. The database work then runs
 * inside callInTx, where the geofence data is written before availability is calculated, so the
 * calculator reads the rows as the updater left them.
 */
package com.zalsanix.persistence.ws.synopsis;

import android.content.Context;
import android.util.Log;

import com.zalsanix.persistence.ObjectsAvailability;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.zalsanix.persistence.ws.synopsis.model.ObjectsSynopsis;

import java.util.Date;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class ObjectsSynopsisLoadingTask extends AbstractWsLoadingTask<ObjectsAvailability> {
    private static final String TAG = "ObjectsSynopsisLoading";

    private final int cityId;
    private final int cardNumber;

    public ObjectsSynopsisLoadingTask(Context context, DatabaseHelper dbHelper, int cityId, int cardNumber) {
        super(context, dbHelper, TAG);
        this.cityId = cityId;
        this.cardNumber = cardNumber;
    }

    @Override
    protected ObjectsAvailability doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(TAG, "loading objects synopsis from server");
        RestTemplate restTemplate = createTemplate();
        // getForObject fills the placeholders in argument order: cityId, the formatted current
        // date, then cardNumber.
        String url = getServiceUrl() + "/member/objects-synopsis?cityId={cityId}&date={date}&cardNumber={cardNumber}";
        final ObjectsSynopsis objectsSynopsis = restTemplate.getForObject(url, ObjectsSynopsis.class, cityId, formatDate(new Date()), cardNumber);
        // The logged duration covers template creation as well as the request.
        Log.d(TAG, "objects synopsis was loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

        return callInTx(new Callable<ObjectsAvailability>() {
            @Override
            public ObjectsAvailability call() throws Exception {
                // The updater must run before the calculator because both work on the same
                // database through getDbHelper().
                new GeofenceInfoUpdater(getDbHelper(), cityId).update(objectsSynopsis);
                ObjectsAvailabilityCalculator availabilityCalculator = new ObjectsAvailabilityCalculator(getDbHelper(), cityId);
                return availabilityCalculator.calculate(objectsSynopsis);
            }
        });
    }
}
