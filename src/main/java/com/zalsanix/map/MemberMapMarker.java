/*
 * Marker for a single member at a fixed coordinate: it picks the pin drawables from the member's
 * luxury flag, and lazily creates and caches a MemberBalloon, which resetBalloon discards.
 */
package com.zalsanix.map;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.zalsanix.R;
import com.zalsanix.location.Coordinates;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.model.Member;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;

public class MemberMapMarker implements IMapMarker {

    private final Member member;
    private final Coordinates coordinates;
    private BalloonItem balloon;

    public MemberMapMarker(Member member, Coordinates coordinates) {
        this.member = Preconditions.checkNotNull(member);
        this.coordinates = Preconditions.checkNotNull(coordinates);
    }

    public Member getMember() {
        return member;
    }

    @Override
    public int getActiveMarkerDrawableResource() {
        return member.isLuxury() ? R.drawable.balloon_luxury_active : R.drawable.balloon_active;
    }

    @Override
    public int getInactiveMarkerDrawableResource() {
        return member.isLuxury() ? R.drawable.balloon_luxury_inactive : R.drawable.balloon_inactive;
    }

    @Override
    public BalloonItem getBalloon(Activity activity, DatabaseHelper dbHelper, boolean cardIsLuxury,
                                  LuxuryActivationManager activationManager) {
        // Only the first call builds the balloon; later calls return it unchanged even with
        // different arguments, until resetBalloon clears it.
        if (balloon == null) {
            balloon = new MemberBalloon(activity, getThemeContext(activity), getCoordinates().toGeoPoint(), member,
                    dbHelper, cardIsLuxury, activationManager);
        }
        return balloon;
    }

    @Override
    public Coordinates getCoordinates() {
        return coordinates;
    }

    @Override
    public boolean isMarkerForObject(Object object) {
        // Matches only Member objects equal to this marker's member; anything else, including
        // null, gives false.
        return object instanceof Member ? member.equals(object) : false;
    }

    private Context getThemeContext(Context baseContext) {
        // Luxury members get a context wrapped in the luxury theme, so their balloon is built with
        // that style.
        return member.isLuxury() ? new ContextThemeWrapper(baseContext, R.style.AppTheme_Luxury) : baseContext;
    }

    @Override
    public void resetBalloon() {
        balloon = null;
    }
}
