/*
 * Map marker for a list of events at one coordinate pair, with fixed active and inactive
 * drawables. It builds an EventBalloon on the first getBalloon call and reuses it until
 * resetBalloon, as IMapMarker expects.
 */
package com.zalsanix.map;

import android.app.Activity;

import com.zalsanix.R;
import com.zalsanix.location.Coordinates;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.model.Event;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public class EventMapMarker implements IMapMarker {

    private final List<Event> events;

    private final Coordinates coordinates;

    /**
     * Null until the first getBalloon call and again after resetBalloon.
     */
    private BalloonItem balloon;

    public EventMapMarker(List<Event> events, Coordinates coordinates) {
        this.events = Preconditions.checkNotNull(events);
        this.coordinates = Preconditions.checkNotNull(coordinates);
    }

    public Event getEvent() {
        return events.get(0);
    }

    @Override
    public int getActiveMarkerDrawableResource() {
        return R.drawable.balloon_active;
    }

    @Override
    public int getInactiveMarkerDrawableResource() {
        return R.drawable.balloon_inactive;
    }

    @Override
    public BalloonItem getBalloon(Activity activity, DatabaseHelper dbHelper, boolean cardIsLuxury, LuxuryActivationManager luxuryActivationManager) {
        // The luxury arguments are ignored. After the first call, the cached balloon is returned
        // even if a different activity or helper is passed.
        if (balloon == null) {
            balloon = new EventBalloon(activity, getCoordinates().toGeoPoint(), events, dbHelper);
        }
        return balloon;
    }

    @Override
    public Coordinates getCoordinates() {
        return coordinates;
    }

    @Override
    public boolean isMarkerForObject(Object object) {
        // Matching uses list membership, so it depends on Event.equals; objects of any other type
        // never match.
        return object instanceof Event &&
                events.contains(object);
    }

    @Override
    public void resetBalloon() {
        balloon = null;
    }
}
