/*
 * Reads the cached events of one city whose type is among the event types that the given category
 * type maps to, then attaches each event's thumbnail image with one image lookup per event.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;

import java.util.List;

public class CachedEventsLoadingTask extends AbstractCachedLoadingTask<List<Event>> {

    private static final String TAG = CachedEventsLoadingTask.class.getSimpleName();
    private Category.Type eventType;
    private int cityId;

    public CachedEventsLoadingTask(DatabaseHelper dbHelper, Category.Type eventType, int cityId) {
        super(dbHelper);
        this.eventType = eventType;
        this.cityId = cityId;
    }

    @Override
    protected List<Event> doCall() throws Exception {
        // eventType must be non-null, because its value is read for this log line before any query
        // runs.
        Log.d(TAG, "loading events for category: " + eventType.getValue() + " from cache");
        // Both filters must match: type must be in eventType.getEventTypes() and city_id must
        // equal cityId.
        List<Event> events = getDbHelper().getEventDao().queryBuilder().where()
                .in("type", eventType.getEventTypes())
                .and()
                .eq("city_id", cityId)
                .query();
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        for (Event event : events) {
            event.setThumbnailImage(imageHelper.queryForId(event.getThumbnailImageId()));
        }
        return events;
    }
}
