/*
 * Base class for stored entities that carry an id, geofence settings and a latitude/longitude
 * point. Its columns belong to the table of each ORMLite subclass, such as Event. Equality and
 * hashing use only the id and the exact runtime class, so two loaded copies of one row compare
 * equal. getCoordinates returns the single stored point, and subclasses may override it.
 */
package com.zalsanix.model;

import com.zalsanix.location.Coordinates;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoNotifiable {
    /**
     * Holds the same text as the field name below, so queries can name the column without a
     * literal.
     */
    public static final String GEOFENCE_MONITORING_ENABLE_PROPERTY_NAME = "geofenceMonitoringEnable";

    /**
     * The primary key of the subclass table and the only field compared by equals.
     */
    @JsonProperty(required = true, value = "id")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, id = true)
    private int id;
    @JsonProperty(required = true)
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, index = true)
    private boolean geofenceMonitoringEnable;
    @DatabaseField(dataType = DataType.DATE)
    private Date lastGeofenceInfoShownDate;
    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String geofenceMessage;
    /**
     * The boxed Integer lets a missing radius stay null instead of becoming 0.
     */
    @JsonProperty
    @DatabaseField(dataType = DataType.INTEGER_OBJ)
    private Integer geofenceRadiusMeters;

    /**
     * Latitude and longitude are optional in JSON and may stay null.
     */
    @JsonProperty(value = "latitude")
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal latitude;
    @JsonProperty(value = "longitude")
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal longitude;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isGeofenceMonitoringEnable() {
        return geofenceMonitoringEnable;
    }

    public void setGeofenceMonitoringEnable(boolean geofenceMonitoringEnable) {
        this.geofenceMonitoringEnable = geofenceMonitoringEnable;
    }

    public Date getLastGeofenceInfoShownDate() {
        return lastGeofenceInfoShownDate;
    }

    public void setLastGeofenceInfoShownDate(Date lastGeofenceInfoShownDate) {
        this.lastGeofenceInfoShownDate = lastGeofenceInfoShownDate;
    }

    public String getGeofenceMessage() {
        return geofenceMessage;
    }

    public void setGeofenceMessage(String geofenceMessage) {
        this.geofenceMessage = geofenceMessage;
    }

    public Integer getGeofenceRadiusMeters() {
        return geofenceRadiusMeters;
    }

    public void setGeofenceRadiusMeters(Integer geofenceRadiusMeters) {
        this.geofenceRadiusMeters = geofenceRadiusMeters;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public List<Coordinates> getCoordinates(DatabaseHelper db) {
        // The list always has exactly one entry, built from latitude and longitude whether or not
        // they were set.
        return ImmutableList.of(new Coordinates(latitude, longitude));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means objects of two different subclasses with the same id are never
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        GeoNotifiable that = (GeoNotifiable) o;

        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Guava hashes the boxed id through an array, giving 31 + id; for example, id 7 hashes to
        // 38, consistent with the id-only equals.
        return Objects.hashCode(id);
    }
}
