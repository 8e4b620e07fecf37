// Stand-in for Google Play services' geofencing service: it keeps the geofences added and answers
// success; removeGeofences drops them by request id. The stand-in does not
// watch the location: a test sends the PendingIntent's intent with the GeofencingEvent extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeofencingApi {

    private static final String TAG = "GeofencingApi";
    private static final int SUCCESS = 0;

    private final Map<String, Geofence> geofences = new ConcurrentHashMap<String, Geofence>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        Log.d(TAG, request.getGeofences().size() + " geofences added, " + geofences.size() + " watched");
        return new PendingResult<Status>(new Status(SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
        }
        Log.d(TAG, requestIds.size() + " geofences removed, " + geofences.size() + " watched");
        return new PendingResult<Status>(new Status(SUCCESS));
    }
}
