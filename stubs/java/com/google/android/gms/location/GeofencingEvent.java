// Stand-in for Google Play services' GeofencingEvent: reads a geofence transition from the intent that
// the geofencing service sends to the PendingIntent. The sender (here: a test) puts these extras:
// EXTRA_ERROR_CODE (int, absent = no error), EXTRA_TRANSITION (int, e.g. Geofence.GEOFENCE_TRANSITION_ENTER)
// and EXTRA_REQUEST_IDS (String[], the request ids of the triggering geofences).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GeofencingEvent.ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.GeofencingEvent.REQUEST_IDS";

    private static final int NO_ERROR = -1;
    private static final int NO_TRANSITION = -1;

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = new ArrayList<Geofence>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, NO_TRANSITION), geofences);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
