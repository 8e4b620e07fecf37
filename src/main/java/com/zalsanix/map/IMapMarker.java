package com.zalsanix.map;

import android.app.Activity;

import com.zalsanix.location.Coordinates;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.persistence.db.DatabaseHelper;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public interface IMapMarker {

    /**
     * Drawable resource ids. The active one is shown while the marker's balloon is open; the
     * inactive one is shown otherwise.
     */
    int getActiveMarkerDrawableResource();

    int getInactiveMarkerDrawableResource();

    /**
     * Return balloon for marker.
     * Should return the same balloon each time. Otherwise, listeners will be reset.
     */
    BalloonItem getBalloon(Activity activity, DatabaseHelper dbHelper, boolean cardIsLuxury, LuxuryActivationManager luxuryActivationManager);

    Coordinates getCoordinates();

    /**
     * True when this marker represents the given model object.
     */
    boolean isMarkerForObject(Object object);

    /**
     * Resets the balloon for marker, so that a new balloon with new Views is created next time.
     */
    void resetBalloon();
}
