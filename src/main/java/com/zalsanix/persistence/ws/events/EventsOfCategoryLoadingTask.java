/*
 * Loads the events of one category type for a city and card number, using a date from
 * formatDate(new Date()), and stores them locally. Inside a single callInTx call,
 * deleteAllEventsFromCity is first given the city, the category's event types and the ids of the
 * received events. Each received event is then saved with saveEvent. The received list is
 * returned.
 */
package com.zalsanix.persistence.ws.events;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class EventsOfCategoryLoadingTask extends AbstractEventLoadingTask<List<Event>> {
    private static final String TAG = "EventsOfCategoryLoadingTask";

    /**
     * A concrete subclass gives RestTemplate a real class to deserialize the JSON array into,
     * since List<Event> cannot be passed as a class literal because of type erasure.
     */
    private static class WsEventList extends ArrayList<Event> {
    }

    private final Category.Type categoryType;
    private final int cardNumber;
    private final int cityId;

    public EventsOfCategoryLoadingTask(Context context, DatabaseHelper dbHelper,
            Category.Type categoryType, int cardNumber, int cityId) {
        super(context, dbHelper, TAG);
        this.categoryType = categoryType;
        this.cardNumber = cardNumber;
        this.cityId = cityId;
    }

    @Override
    public List<Event> doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(loggingTag, "loading events for category: " + this.categoryType.getValue() + " from server");
        final RestTemplate restTemplate = createTemplate();
        final List<Event> events = restTemplate
                .getForObject(
                        getServiceUrl()
                                + "/action/list?loadTicketsWithPosters=true&date={date}&type={type}&cardNumber={cardNumber}&cityId={cityId}",
                        WsEventList.class, formatDate(new Date()), this.categoryType.getValue(), this.cardNumber, this.cityId);

        Log.d(loggingTag, "events were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms. " + this.categoryType.getValue());
        long savingStartTime = System.currentTimeMillis();
        // The events list is final so the Callable can capture it.
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveEvents(events);
                return null;
            }
        });
        Log.d(loggingTag, "events were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms. " + this.categoryType.getValue());
        return events;
    }

    private void saveEvents(List<Event> newEvents) throws SQLException {
        // The delete step runs before the upserts here, and it is given the ids of the incoming
        // events.
        deleteOldEvents(newEvents);
        addAndUpdateEvents(newEvents);
    }

    private void addAndUpdateEvents(List<Event> newEvents) {
        for (Event event : newEvents) {
            saveEvent(event);
        }
    }

    private void deleteOldEvents(List<Event> newEvents) throws SQLException {
        // A lazy view over the list; the ids are computed when the DAO iterates them.
        Iterable<Integer> newEventsIds = Iterables.transform(newEvents,
                new Function<Event, Integer>() {
                    @Override
                    public Integer apply(Event input) {
                        return input.getId();
                    }
                });
        getDbHelper().getCombinedDao().deleteAllEventsFromCity(cityId,
                categoryType.getEventTypes(), newEventsIds);
    }

}
