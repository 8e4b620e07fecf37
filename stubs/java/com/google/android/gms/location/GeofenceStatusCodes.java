// Stand-in for Google Play services' GeofenceStatusCodes: status and error codes of geofencing.
package com.google.android.gms.location;

public class GeofenceStatusCodes {

    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
}
