/*
 * Obtains a single position fix from the Android location service and reports it, or failure,
 * through LocationDetectionCallback. requestCurrentLocation picks an enabled provider, registers a
 * listener on the calling thread's looper and schedules a timeout on the same looper. The first
 * fix sets the shared locationDetected flag, and the timeout acts only while that flag is still
 * false. If no provider is enabled, failure is reported at once and nothing is registered.
 */
package com.zalsanix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Класс, позволяющий определить текущие координаты.
 *
 * Текущие координаты определяются средствами Android
 * по данным сетевого или GPS датчика, если служба
 * ативирована.
 * <p/>
 * Загрузка инициируется вызовом реквеста, ответ на который
 * появится в переданном в реквест колбэке.
 */
class CurrentLocationDetector {

    private final static String TAG = "CurrentLocationDetector";

    /**
     * After 5000 ms without a fix the request is cancelled and failure is reported.
     */
    private final static int LOCATION_DETECTION_TIMEOUT_MS = 5000;

    private final Context context;
    /**
     * Set once by the first fix and never reset, so it also stops the timeout from reporting
     * failure afterwards.
     */
    private boolean locationDetected = false;

    public CurrentLocationDetector(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestCurrentLocation(final LocationDetectionCallback callback) {
        LocationManager locationManager = getLocationManager();
        Optional<String> provider = getProviderId(locationManager);
        if (!provider.isPresent()) {
            Log.d(TAG, "location service is not enabled");
            callback.onLocationDetectionFailed();
        } else {
            requestLocationUpdate(locationManager, provider.get(), callback);
        }
    }

    /**
     * The network provider is tried before GPS; when both are off the result is absent, which
     * requestCurrentLocation turns into an immediate failure callback.
     */
    private Optional<String> getProviderId(LocationManager locationManager) {
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Optional.of(LocationManager.NETWORK_PROVIDER);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Optional.of(LocationManager.GPS_PROVIDER);
        } else {
            return Optional.absent();
        }
    }

    private void requestLocationUpdate(final LocationManager locationManager,
                                       String providerId,
                                       final LocationDetectionCallback callback) {
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Guards against a second fix that arrives before removal takes effect, so
                // onLocationDetected fires once.
                if (!locationDetected) {
                    locationDetected = true;

                    //запрещаем доставку данных LocationService, поскольку
                    //устанавливаем флаг, что текущие данные получены
                    locationManager.removeUpdates(this);

                    Coordinates coordinates = new Coordinates(location.getLatitude(), location.getLongitude());
                    Log.d(TAG, "current location was detected: " + coordinates);
                    callback.onLocationDetected(coordinates);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "onProviderDisabled");
            }
        };

        Looper looper = Looper.myLooper();
        // Asks for updates at most every 100 ms with no minimum distance, delivered on the
        // caller's looper, so the listener and the timeout below run on one thread and the flag
        // needs no locking.
        locationManager.requestLocationUpdates(providerId, 100, 0, locationListener, looper);

        //Устанавливаем таймаут на случай, если служба долго не может определить текущие координаты
        Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if no fix has arrived, and unregisters the listener before reporting
                // failure so no further fixes reach the callback.
                if (!locationDetected) {
                    Log.w(TAG, "location was not detected after " +
                            LOCATION_DETECTION_TIMEOUT_MS + " ms timeout");
                    locationManager.removeUpdates(locationListener);
                    callback.onLocationDetectionFailed();
                }
            }
        }, LOCATION_DETECTION_TIMEOUT_MS);
    }

    public interface LocationDetectionCallback {

        void onLocationDetected(Coordinates location);

        void onLocationDetectionFailed();
    }
}
