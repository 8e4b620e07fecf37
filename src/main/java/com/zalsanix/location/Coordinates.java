/*
 * Holds a latitude/longitude pair as doubles, turns it into a GeoPoint for the map kit, and
 * compares by value on both fields.
 */
package com.zalsanix.location;

import java.io.Serializable;
import java.math.BigDecimal;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Coordinates implements Serializable {

    private double latitude;
    private double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * BigDecimal inputs are narrowed with doubleValue, so digits beyond double precision are lost,
     * and a null argument throws NullPointerException.
     */
    public Coordinates(BigDecimal latitude, BigDecimal longitude) {
        this.latitude = latitude.doubleValue();
        this.longitude = longitude.doubleValue();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return String.format("latitude = %s, longitude = %s", latitude, longitude);
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coordinates that = (Coordinates) o;

        // Double.compare rather than == makes NaN equal to NaN and tells 0.0 from -0.0, which
        // matches the bit-based hashCode below.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double's 64 bits are folded to 32 by XOR of the high and low halves, then combined
        // as 31 * latitudeHash + longitudeHash, so equal objects hash equally.
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
