// Stand-in for Yandex MapKit's MyLocationItem: the device's location on the map. While its map view is
// attached it listens to the GPS and network providers of the LocationManager and tells its listeners
// each new point (starting with the last known one).
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem {

    private final LocationManager locationManager;
    private final List<OnMyLocationListener> listeners = new CopyOnWriteArrayList<OnMyLocationListener>();
    private GeoPoint geoPoint;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Created by the stand-in map itself. */
    public MyLocationItem(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    /** Null until a location is known. */
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    /** Used by the stand-in map itself when its view is attached. */
    public void start() {
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        }
        if (lastKnown != null) {
            setLocation(lastKnown);
        }
    }

    /** Used by the stand-in map itself when its view is detached. */
    public void stop() {
        locationManager.removeUpdates(locationListener);
    }

    private void setLocation(Location location) {
        geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        for (OnMyLocationListener listener : listeners) {
            listener.onMyLocationChange(this);
        }
    }
}
