package com.zalsanix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * A bought ticket or coupon of an event, received inside the event's "tickets" array and stored in
 * the "ticket" table. The event is set by the caller before storing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "ticket")
public class Ticket {

    @JsonProperty(value = "id", required = true)
    @DatabaseField(id = true, dataType = DataType.INTEGER, canBeNull = false)
    private int id;

    /**
     * The column Event's "tickets" collection is matched on.
     */
    @DatabaseField(foreign = true, canBeNull = false, index = true, columnName = "event_id")
    private Event event;

    /**
     * The purchase the ticket belongs to. Event's "tickets" collection is ordered by this column.
     */
    @JsonProperty(value = "orderId", required = true)
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int orderId;

    @JsonProperty(value = "number", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String number;

    @JsonProperty(value = "price", required = true)
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC, canBeNull = false)
    private BigDecimal price;

    /**
     * Id of the ticket's QR code image, loaded through the image service.
     */
    @JsonProperty(value = "qrcodeId", required = true)
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int qrcodeId;

    public int getId() {
        return id;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public String getNumber() {
        return number;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQrcodeId() {
        return qrcodeId;
    }
}
