/*
 * A loyalty card read from JSON by Jackson and stored by ORMLite in the "card" table, with the
 * card number as primary key. All six properties are required in JSON and map to non-null columns,
 * and unknown JSON keys are ignored.
 */
package com.zalsanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "card")
public class Card implements Serializable {
    /**
     * As the id column, the number allows at most one stored row per card.
     */
    @JsonProperty(required = true, value = "number")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, id = true)
    private int number;
    /**
     * The JSON key is all lower case ("deviceid"), unlike the camel-case keys below, and must
     * match the payload exactly.
     */
    @JsonProperty(required = true, value = "deviceid")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String deviceId;
    @JsonProperty(required = true, value = "blocked")
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean blocked;
    @JsonProperty(required = true, value = "barcodeId")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int barcodeId;
    @JsonProperty(required = true, value = "qrcodeId")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int qrcodeId;
    /**
     * Required in JSON, so Jackson cannot leave it at the boolean default without the key being
     * present.
     */
    @JsonProperty(required = true, value = "luxury")
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean luxury;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getBarcodeId() {
        return barcodeId;
    }

    public void setBarcodeId(int barcodeId) {
        this.barcodeId = barcodeId;
    }

    public int getQrcodeId() {
        return qrcodeId;
    }

    public void setQrcodeId(int qrcodeId) {
        this.qrcodeId = qrcodeId;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public void setLuxury(boolean isLuxury) {
        this.luxury = isLuxury;
    }
}
