// Stand-in for Google Play services' Geofence: a circular region watched for transitions, named by its
// request id.
package com.google.android.gms.location;

/**
 * Geofences built here only record their settings, which toString reports; nothing watches their
 * regions.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {

        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        /**
         * Builds from whatever was set, even only a request id as GeofencingEvent does, unlike
         * Play services, whose builder throws when the request id, region, transitions or
         * expiration are missing.
         */
        public Geofence build() {
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius, expirationDuration);
        }

        private static final class CircularGeofence implements Geofence {

            private final String requestId;
            private final int transitionTypes;
            private final double latitude;
            private final double longitude;
            private final float radius;
            private final long expirationDuration;

            CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                             long expirationDuration) {
                this.requestId = requestId;
                this.transitionTypes = transitionTypes;
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
                this.expirationDuration = expirationDuration;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "Geofence[" + requestId + ", transitions " + transitionTypes + ", " + latitude + ", " + longitude
                        + ", radius " + radius + " m, expires " + expirationDuration + "]";
            }
        }
    }
}
