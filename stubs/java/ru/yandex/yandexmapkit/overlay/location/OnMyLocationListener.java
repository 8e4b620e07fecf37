// Stand-in for Yandex MapKit's OnMyLocationListener: told when the device's location changes.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {

    void onMyLocationChange(MyLocationItem itemLayer);
}
