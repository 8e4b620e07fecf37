// Stand-in for Yandex MapKit's BalloonItem: the pop-up view of a map point. The constructor calls
// inflateView, which subclasses override to fill model; MapController.showBalloon puts model on the map.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem implements Comparable {

    protected ViewGroup model;

    private final GeoPoint geoPoint;
    private int offsetX;
    private OnBalloonListener onBalloonListener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
        inflateView(context);
    }

    public void inflateView(Context context) {
        model = new FrameLayout(context);
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOnBalloonListener(OnBalloonListener onBalloonListener) {
        this.onBalloonListener = onBalloonListener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }

    /** Used by the stand-in map itself: the view shown on the map (model as it is now). */
    public View getView() {
        return model;
    }

    /** Used by the stand-in map itself: horizontal shift of the balloon from its point, in pixels. */
    public int getOffsetX() {
        return offsetX;
    }
}
