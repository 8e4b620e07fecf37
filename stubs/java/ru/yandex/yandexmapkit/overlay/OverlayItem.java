// Stand-in for Yandex MapKit's OverlayItem: a marker (a drawable at a point) that may carry a balloon.
// The drawable is drawn centred at the point shifted by (offsetX, offsetY) pixels.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {

    private final GeoPoint geoPoint;
    private volatile Drawable drawable;
    private int offsetX;
    private int offsetY;
    private BalloonItem balloonItem;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /** Used by the stand-in map itself. */
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    /** Used by the stand-in map itself. */
    public Drawable getDrawable() {
        return drawable;
    }

    /** Used by the stand-in map itself. */
    public int getOffsetX() {
        return offsetX;
    }

    /** Used by the stand-in map itself. */
    public int getOffsetY() {
        return offsetY;
    }
}
