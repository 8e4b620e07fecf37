/*
 * Map marker for one location shared by a list of offers, where the first offer decides how it
 * looks. That offer's luxury flag picks between luxury and regular balloon drawables and decides
 * whether the balloon gets the luxury theme. The balloon popup is built from the full offer list
 * on the first getBalloon call and then cached until resetBalloon clears it, so later calls return
 * the same instance even if their arguments differ. Matching checks whether a given object is one
 * of the offers.
 */
package com.zalsanix.map;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.zalsanix.R;
import com.zalsanix.location.Coordinates;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public class OfferMapMarker implements IMapMarker {

    private final List<Offer> offers;
    private final Coordinates coordinates;

    /**
     * Lazily created popup; it is null until the first getBalloon call and again after
     * resetBalloon.
     */
    private BalloonItem balloon;

    public OfferMapMarker(List<Offer> offers, Coordinates coordinates) {
        this.offers = Preconditions.checkNotNull(offers);
        this.coordinates = Preconditions.checkNotNull(coordinates);
    }

    public Offer getOffer() {
        // Needs a non-empty list; with an empty list this throws, and so does every drawable and
        // theme choice that calls it.
        return offers.get(0);
    }

    @Override
    public int getActiveMarkerDrawableResource() {
        return getOffer().isLuxury() ? R.drawable.balloon_luxury_active : R.drawable.balloon_active;
    }

    @Override
    public int getInactiveMarkerDrawableResource() {
        return getOffer().isLuxury() ? R.drawable.balloon_luxury_inactive : R.drawable.balloon_inactive;
    }

    @Override
    public BalloonItem getBalloon(Activity activity, DatabaseHelper dbHelper, boolean cardIsLuxury, LuxuryActivationManager activationManager) {
        if (balloon == null) {
            balloon = new OfferBalloon(activity, getThemeContext(activity), getCoordinates().toGeoPoint(), offers, dbHelper, cardIsLuxury, activationManager);
        }
        return balloon;
    }

    @Override
    public Coordinates getCoordinates() {
        return coordinates;
    }

    @Override
    public boolean isMarkerForObject(Object object) {
        if (object instanceof Offer) {
            return offers.contains(object);
        } else {
            return false;
        }
    }

    private Context getThemeContext(Context baseContext) {
        // A luxury offer gets its balloon built under the luxury theme by wrapping the activity;
        // other offers use the activity as it is.
        return getOffer().isLuxury() ? new ContextThemeWrapper(baseContext, R.style.AppTheme_Luxury) : baseContext;
    }


    @Override
    public void resetBalloon() {
        balloon = null;
    }
}
