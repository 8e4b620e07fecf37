package com.zalsanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Version of one entity's data. The server sends one entry per entity; the "change_log" table
 * keeps the version last loaded, one row per entity and city (a null city for data not tied to a
 * city).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "change_log")
public class ChangeLog {

    /**
     * Built from entity and city id, so createOrUpdate finds the one row of that pair. For
     * example, "category:5", or "city" for a null city id.
     */
    @DatabaseField(id = true, dataType = DataType.STRING, canBeNull = false)
    private String id;

    @JsonProperty(value = "entity", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false, index = true)
    private String entity;

    /**
     * Local only. Null for data that are not tied to a city.
     */
    @DatabaseField(dataType = DataType.INTEGER_OBJ)
    private Integer cityId;

    @JsonProperty(value = "version", required = true)
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int version;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
        this.id = createId(entity, cityId);
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
        this.id = createId(entity, cityId);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private static String createId(String entity, Integer cityId) {
        return cityId == null ? entity : entity + ":" + cityId;
    }
}
