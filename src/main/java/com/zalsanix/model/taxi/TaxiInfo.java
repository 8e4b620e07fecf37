/*
 * Maps one taxi service between JSON and an ORMLite row. Jackson fills id, name and phone, and all
 * three are required. The city is never read from JSON, so setCity must be called before storing,
 * because its column cannot be null.
 */
package com.zalsanix.model.taxi;

import com.zalsanix.model.City;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A taxi service of a city that can be called by phone. Received as a JSON array and stored in
 * the "taxi_info" table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "taxi_info")
public class TaxiInfo {

    /**
     * The primary key comes from the server, not from the database.
     */
    @JsonProperty(value = "id", required = true)
    @DatabaseField(id = true, dataType = DataType.INTEGER, canBeNull = false)
    private int id;

    /**
     * Only the city's id is stored, in a column that ORMLite names city_id after this field.
     */
    @DatabaseField(foreign = true, canBeNull = false, index = true)
    private City city;

    @JsonProperty(value = "name", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String name;

    @JsonProperty(value = "phone", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String phone;

    public int getId() {
        return id;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
