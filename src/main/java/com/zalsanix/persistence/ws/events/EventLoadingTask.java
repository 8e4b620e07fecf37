/*
 * Fetches a single event for one event id and card number, passes it to saveEvent inside callInTx,
 * and returns it. The time taken by the load and by the save is logged.
 */
package com.zalsanix.persistence.ws.events;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.Event;
import com.zalsanix.persistence.db.DatabaseHelper;

import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class EventLoadingTask extends AbstractEventLoadingTask<Event> {
    private static final String TAG = "EventLoadingTask";

    private int eventId;
    private int cardNumber;

    public EventLoadingTask(Context context, DatabaseHelper dbHelper,
            int eventId, int cardNumber) {
        super(context, dbHelper, TAG);
        this.eventId = eventId;
        this.cardNumber = cardNumber;
    }


    @Override
    protected Event doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(loggingTag, "loading event from server. eventId = " + eventId);
        RestTemplate restTemplate = createTemplate();
        // The URI variables bind in order, so eventId 42 and cardNumber 1001 give
        // "/action/42?cardNumber=1001" after the service URL.
        final Event event = restTemplate.getForObject(
            getServiceUrl() + "/action/{eventId}?cardNumber={cardNumber}", Event.class,
            this.eventId, this.cardNumber);

        Log.d(loggingTag, "event was loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms. eventId = " + eventId);
        long savingStartTime = System.currentTimeMillis();
        // The event is declared final so the anonymous Callable can capture it.
        callInTx(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				saveEvent(event);
				return null;
			}
		});
        Log.d(loggingTag, "event was saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms. eventId = " + eventId);
        // This is the same object saveEvent changed, so its thumbnail id, member and city reflect
        // the local save.
        return event;
    }

}
