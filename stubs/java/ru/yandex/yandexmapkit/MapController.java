// Stand-in for Yandex MapKit's MapController: the position and zoom of a MapView (a Web-Mercator
// projection with 256-dp tiles), its balloon and its reverse geocoder. Moves happen at once, without
// animation; showing a balloon puts its view on the map and calls its listener's onBalloonShow, hiding
// it calls onBalloonHide.
package ru.yandex.yandexmapkit;

import android.util.DisplayMetrics;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {

    private static final float MIN_ZOOM = 1;
    private static final float MAX_ZOOM = 17;
    private static final int TILE_SIZE_DP = 256;

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final Downloader downloader = new Downloader();

    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;
    private BalloonItem shownBalloon;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.overlayManager = new OverlayManager(mapView.getContext());
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mapView.onMapMoved();
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void notifyRepaint() {
        mapView.postInvalidate();
    }

    public void setPositionAnimationTo(GeoPoint geoPoint) {
        setPositionNoAnimationTo(geoPoint);
    }

    public void setPositionNoAnimationTo(GeoPoint geoPoint) {
        center = geoPoint;
        mapView.onMapMoved();
    }

    /** Fits a latitude span and a longitude span (degrees) into the view, keeping the centre. */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        double world = TILE_SIZE_DP * getDensity();
        double lonZoom = log2(getViewWidth() * 360.0 / (world * lonSpan));
        double mercatorSpan = Math.abs(mercatorY(center.getLat() + latSpan / 2) - mercatorY(center.getLat() - latSpan / 2));
        double latZoom = log2(getViewHeight() / (world * mercatorSpan));
        setZoomCurrent((float) Math.min(lonZoom, latZoom));
    }

    public GeoPoint getGeoPoint(ScreenPoint screenPoint) {
        double worldSize = getWorldSize();
        double x = mercatorX(center.getLon()) + (screenPoint.getX() - getViewWidth() / 2.0) / worldSize;
        double y = mercatorY(center.getLat()) + (screenPoint.getY() - getViewHeight() / 2.0) / worldSize;
        double lon = x * 360.0 - 180.0;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new GeoPoint(lat, lon);
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void showBalloon(BalloonItem balloonItem) {
        if (shownBalloon != null) {
            hideBalloon();
        }
        shownBalloon = balloonItem;
        mapView.addBalloonView(balloonItem);
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonShow(balloonItem);
        }
        mapView.invalidate();
    }

    public void hideBalloon() {
        if (shownBalloon == null) {
            return;
        }
        BalloonItem balloonItem = shownBalloon;
        shownBalloon = null;
        mapView.removeBalloonView(balloonItem);
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonHide(balloonItem);
        }
        mapView.invalidate();
    }

    BalloonItem getShownBalloon() {
        return shownBalloon;
    }

    ScreenPoint getScreenPoint(GeoPoint geoPoint) {
        double worldSize = getWorldSize();
        double x = (mercatorX(geoPoint.getLon()) - mercatorX(center.getLon())) * worldSize + getViewWidth() / 2.0;
        double y = (mercatorY(geoPoint.getLat()) - mercatorY(center.getLat())) * worldSize + getViewHeight() / 2.0;
        return new ScreenPoint((float) x, (float) y);
    }

    /** Moves the centre by a distance in pixels (a scroll of the map). */
    void scrollBy(float dx, float dy) {
        center = getGeoPoint(new ScreenPoint(getViewWidth() / 2f + dx, getViewHeight() / 2f + dy));
        mapView.onMapMoved();
    }

    /** Size of the whole world in pixels at the current zoom. */
    double getWorldSize() {
        return TILE_SIZE_DP * getDensity() * Math.pow(2, zoom);
    }

    /** Position of the centre in pixels of the whole world. */
    double getCenterWorldX() {
        return mercatorX(center.getLon()) * getWorldSize();
    }

    double getCenterWorldY() {
        return mercatorY(center.getLat()) * getWorldSize();
    }

    /** Until the view is laid out its size is taken as the screen's. */
    int getViewWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : getDisplayMetrics(mapView).widthPixels;
    }

    int getViewHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : getDisplayMetrics(mapView).heightPixels;
    }

    private float getDensity() {
        return getDisplayMetrics(mapView).density;
    }

    private static DisplayMetrics getDisplayMetrics(View view) {
        return view.getResources().getDisplayMetrics();
    }

    /** 0 at longitude -180, 1 at 180. */
    private static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    /** 0 at the north edge of the Web-Mercator world, 1 at the south edge. */
    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
