/*
 * Tells the server which city is linked to a card, unless Preferences shows that the same city id
 * was already sent. When the server answers with status 200, the city id is stored as the last one
 * sent, so later runs with the same id skip the network.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.Preferences;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class CitySendingTask extends AbstractWsLoadingTask<Boolean> {

    private static final String TAG = "CitySendingTask";

    private final Preferences preferences;
    private final int cityId;
    private final int cardNumber;

    public CitySendingTask(final Context context, final DatabaseHelper dbHelper, final int cityId, int cardNumber) {
        super(context, dbHelper, TAG);
        preferences = new Preferences(context);
        this.cityId = cityId;
        this.cardNumber = cardNumber;
    }

    @Override
    protected Boolean doCall() throws Exception {
        // The stored id is what lets repeated calls avoid re-posting. It is written only after a
        // 200 response.
        final Optional<Integer> lastCityIdSentOrNone = preferences.getLastCityIdSentToServer();
        // Comparing with equals boxes cityId and compares values; == on two Integer objects would
        // compare references. For example, a stored 5 and cityId 5 return true at once, with no
        // request.
        if (lastCityIdSentOrNone.isPresent() && lastCityIdSentOrNone.get().equals(cityId)) {
            Log.d(TAG, "city id has already been sent to server");
            return true;
        } else {
            final long sendingStartTime = System.currentTimeMillis();
            Log.d(TAG, "sending city id to server");
            RestTemplate restTemplate = createTemplate();

            // Appended so the response body can be read as a String for the ResponseEntity below.
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

            // The POST has a null body. Both values go in the URL, filled by position: cardNumber
            // first, then cityId.
            ResponseEntity<String> response = restTemplate.postForEntity(
                    getServiceUrl() + "/card/{cardNumber}/city?cityId={cityId}",
                    null,
                    String.class,
                    cardNumber,
                    cityId);

            Log.d(TAG, "city id was sent to server, response status:" + response.getStatusCode() +
                    ", took " + (System.currentTimeMillis() - sendingStartTime) + " ms");

            // Only an exact 200 counts. A 201 or 204 returns false and leaves the stored id
            // unchanged, so the next run sends again.
            boolean success = response.getStatusCode().value() == 200;
            if (success) {
                preferences.setLastCityIdSentToServer(cityId);
            }
            return success;
        }
    }

}
