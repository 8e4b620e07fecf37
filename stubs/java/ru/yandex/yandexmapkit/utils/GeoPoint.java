// Stand-in for Yandex MapKit's GeoPoint: a latitude and longitude in degrees.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {

    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /** Used by the stand-in map itself. */
    public double getLat() {
        return lat;
    }

    /** Used by the stand-in map itself. */
    public double getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return "GeoPoint(" + lat + ", " + lon + ")";
    }
}
