// Stand-in for Yandex MapKit's GeoCodeListener: receives the answer of a reverse geocoding request.
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {

    boolean onFinishGeoCode(GeoCode geoCode);
}
