/*
 * An event of type ticket, coupon or poster, read from JSON and stored in the "event" table; it
 * inherits id, geofence settings and location from GeoNotifiable. Tickets and posters are dated by
 * date, and any other type by toDate. Either date is compared with the start of today to decide
 * whether the event is still ahead. Coupons take their coordinates from their member, loaded from
 * the database when not attached; the other types use their own point.
 */
package com.zalsanix.model;

import com.zalsanix.location.Coordinates;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.DateDeserializer;
import com.zalsanix.persistence.ws.DateTimeDeserializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "event")
public class Event extends GeoNotifiable {
    /**
     * Lets queries refer to the foreign city column by the same name used in the annotation below.
     */
    public static final String CITY_ID_COLUMN_NAME = "city_id";

    public static enum Type {
        TICKET("ticket"),
        COUPON("coupon"),
        POSTER("poster");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The match ignores case, so "Ticket" and "TICKET" both give TICKET; an unknown or null
         * value returns null instead of throwing.
         */
        @JsonCreator
        public static Type forValue(String value) {
            for (Type b : values()) {
                if (b.value.equalsIgnoreCase(value)) {
                    return b;
                }
            }
            return null;
        }

        /**
         * The exception is only built and returned; the caller decides whether to throw it.
         */
        public RuntimeException newUnsupportedEventTypeException() {
            return new RuntimeException("unsupported event type: " + this);
        }
    }

    @DatabaseField(canBeNull = false, columnName = CITY_ID_COLUMN_NAME, foreign = true, index = true)
    private City city;
    @JsonProperty(required = true, value = "cityId")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int cityId;
    @JsonProperty(required = true, value = "name")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String name;
    @JsonProperty(required = true, value = "description")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String description;
    @JsonProperty(required = true, value = "ticketsNumber")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int ticketsNumber;
    @JsonProperty(required = true, value = "soldTicketsNumber")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int soldTicketsNumber;
    /**
     * The JSON key "ticketPrice" maps to price.
     */
    @JsonProperty(required = true, value = "ticketPrice")
    @DatabaseField(canBeNull = false, dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal price;
    /**
     * These three dates are optional. The setters read date with DateTimeDeserializer, and from
     * and to with DateDeserializer.
     */
    @JsonProperty("actionDatetime")
    @DatabaseField(dataType = DataType.DATE, index = true)
    private Date date;
    @JsonProperty("from")
    @DatabaseField(dataType = DataType.DATE, index = true)
    private Date fromDate;
    @JsonProperty("to")
    @DatabaseField(dataType = DataType.DATE, index = true)
    private Date toDate;
    @JsonProperty(required = true, value = "imageId")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int imageId;
    /**
     * This field exists only in JSON; the table stores thumbnailImageId instead, and the two
     * setters do not update each other.
     */
    @JsonProperty("thumbnailImage")
    private Image thumbnailImage;
    @DatabaseField(canBeNull = false)
    private int thumbnailImageId;
    @JsonProperty(required = true, value = "memberId")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, index = true)
    private int memberId;
    /**
     * The member is refreshed automatically when an event is queried; memberId above is a separate
     * plain column filled from JSON.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true, columnName = "member_id")
    private Member member;
    /**
     * Tickets are loaded eagerly with the event, newest orderId first.
     */
    @JsonProperty(required = true)
    @ForeignCollectionField(eager = true, orderColumnName = "orderId", orderAscending = false, columnName = "event_id")
    private Collection<Ticket> tickets;
    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering TICKET, COUPON, POSTER would
     * change what saved rows read back as.
     */
    @JsonProperty(required = true, value = "type")
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER, index = true)
    private Type type;
    @JsonProperty(required = false, value = "address")
    @DatabaseField(dataType = DataType.STRING)
    private String address;
    @JsonProperty(required = false, value = "phone")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Date getDate() {
        return date;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setDate(Date date) {
        this.date = date;
    }

    public Date getFromDate() {
        return fromDate;
    }

    @JsonDeserialize(using = DateDeserializer.class)
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    @JsonDeserialize(using = DateDeserializer.class)
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getTicketsNumber() {
        return ticketsNumber;
    }

    public void setTicketsNumber(int ticketsNumber) {
        this.ticketsNumber = ticketsNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSoldTicketsNumber() {
        return soldTicketsNumber;
    }

    public void setSoldTicketsNumber(int soldTicketsNumber) {
        this.soldTicketsNumber = soldTicketsNumber;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public Collection<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(Collection<Ticket> tickets) {
        this.tickets = tickets;
    }

    public int getThumbnailImageId() {
        return thumbnailImageId;
    }

    public void setThumbnailImageId(int thumbnailImageId) {
        this.thumbnailImageId = thumbnailImageId;
    }

    public Image getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(Image thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isIGoLabelNeeded() {
        // The label needs at least one ticket and an event date that is today or later.
        return !getTickets().isEmpty() && isInFuture();
    }

    public boolean isInFuture() {
        // The current time is truncated to midnight, so an event dated today still counts as in
        // the future. For example, at 15:30 on day D the cutoff is D 00:00, and an event at D
        // 10:00 is not before it.
        Date currentDate = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        return !getDateForComparison().before(currentDate);
    }

    private Date getDateForComparison() {
        // Tickets and posters use the single date; coupons use the end of their validity range,
        // toDate. The chosen date must be non-null here.
        return isTicket() || isPoster() ? date : toDate;
    }

    @Override
    public List<Coordinates> getCoordinates(final DatabaseHelper db) {
        if (isCoupon()) {
            // The attached member is used if present; otherwise the member is queried by memberId.
            Member m = member != null ? member : db.getMemberDao().queryForId(memberId);
            return Optional.fromNullable(m).transform(new Function<Member, List<Coordinates>>() {
                @Override
                public List<Coordinates> apply(Member m) {
                    return m.getCoordinates(db);
                }
            }).or(new ArrayList<Coordinates>());
        } else {
            // Tickets and posters use the single point from GeoNotifiable.
            return super.getCoordinates(db);
        }
    }

    public boolean isTicket() {
        return type == Type.TICKET;
    }

    public boolean isPoster() {
        return type == Type.POSTER;
    }

    public boolean isCoupon() {
        return type == Type.COUPON;
    }
}
