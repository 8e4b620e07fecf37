/*
 * Loads one event by id from the database and attaches its thumbnail image, which is looked up by
 * the event's thumbnailImageId.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.zalsanix.model.Event;

public class CachedEventLoadingTask extends AbstractCachedLoadingTask<Event> {
    private static final String TAG = "CachedEventLoadingTask";
    private int eventId;

    public CachedEventLoadingTask(DatabaseHelper dbHelper, int eventId) {
        super(dbHelper);
        this.eventId = eventId;
    }

    @Override
    protected Event doCall() throws Exception {
        DatabaseHelper databaseHelper = getDbHelper();
        ImageHelper imageHelper = databaseHelper.getImageHelper();
        Event event = databaseHelper.getEventDao().queryForId(eventId);
        // A missing row is only logged; the task returns null rather than throwing, so callers
        // must check for it.
        if(event == null) {
            Log.d(TAG, String.format("Event with id = %d not found in db", eventId));
        } else {
            event.setThumbnailImage(imageHelper.queryForId(event.getThumbnailImageId()));
        }
        return event;
    }
}
