package com.zalsanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * City as received from the web service and cached in the "city" table. Members, offers, events,
 * categories and taxi infos point to it through their "city_id" columns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "city")
public class City {

    @JsonProperty(value = "id", required = true)
    @DatabaseField(id = true, dataType = DataType.INTEGER, canBeNull = false)
    private int id;

    @JsonProperty(value = "name", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String name;

    @JsonProperty(value = "latitude", required = true)
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double latitude;

    @JsonProperty(value = "longitude", required = true)
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double longitude;

    @JsonProperty(value = "active", required = true)
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false, index = true)
    private boolean active;

    /**
     * Local only; it never comes from JSON. Set once all the city's data have been downloaded.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean downloaded;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
