/*
 * Describes a time-limited offer parsed from JSON by Jackson and stored by ORMLite in the offer
 * table, optionally linked to a member and tied to a city by a non-null column. As in Member,
 * cityId and thumbnailImage come only from JSON while city and thumbnailImageId are only
 * persisted, so those stay unset until assigned. The from and to dates pass through
 * DateDeserializer via their setters. Categories are kept as one serialized column that
 * getCategoryIds reads as a lazy view of ids.
 */
package com.zalsanix.model;

import com.zalsanix.persistence.ws.DateDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "offer")
public class Offer extends GeoNotifiable {

    /**
     * Used as the explicit column name of the city foreign field below, so queries can filter
     * offers by city.
     */
    public static final String CITY_ID_COLUMN_NAME = "city_id";

    /**
     * Integer object rather than int so an offer with no member can be stored as null in this
     * column.
     */
    @JsonProperty("memberId")
    @DatabaseField(dataType = DataType.INTEGER_OBJ, index = true)
    private Integer memberId;

    /**
     * foreignAutoRefresh loads the whole member row whenever an offer is read, not only its id.
     */
    @DatabaseField(foreign = true, columnName = "member_id", foreignAutoRefresh = true, index = true)
    private Member member;

    @DatabaseField(index = true, canBeNull = false, foreign = true, columnName = CITY_ID_COLUMN_NAME)
    private City city;

    /**
     * Read only from JSON and never stored; offers loaded from the database keep 0 here, so use
     * getCity instead.
     */
    @JsonProperty(value = "cityId", required = true)
    private int cityId;

    /**
     * Kept as ArrayList so the SERIALIZABLE column gets a concrete Serializable type.
     */
    @JsonProperty("categories")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<OfferCategory> categories;

    @JsonProperty(value = "from", required = true)
    @DatabaseField(dataType = DataType.DATE, canBeNull = false, index = true)
    private Date from;

    @JsonProperty(value = "to", required = true)
    @DatabaseField(dataType = DataType.DATE, canBeNull = false, index = true)
    private Date to;

    @JsonProperty("discount")
    @DatabaseField(dataType = DataType.STRING)
    private String discount;

    @JsonProperty(value = "description", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String description;

    @JsonProperty(value = "orderno", required = true)
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, index = true)
    private int orderno;

    @JsonProperty(value = "luxury", required = true)
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean luxury;

    /**
     * Filled only in code, never by JSON, and must be set before saving because the column cannot
     * be null.
     */
    @DatabaseField(canBeNull = false)
    private int thumbnailImageId;

    @JsonProperty("thumbnailImage")
    private Image thumbnailImage;

    /**
     * Separate from thumbnailImageId: this id comes from the JSON imageId key and is stored as is.
     */
    @JsonProperty("imageId")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int imageId;

    @JsonProperty("website")
    @DatabaseField(dataType = DataType.STRING)
    private String website;

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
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

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public Date getFrom() {
        return from;
    }

    /**
     * The annotation on the setter makes Jackson parse "from" with DateDeserializer instead of its
     * default date handling; setTo does the same for "to".
     */
    @JsonDeserialize(using = DateDeserializer.class)
    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    @JsonDeserialize(using = DateDeserializer.class)
    public void setTo(Date to) {
        this.to = to;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public void setLuxury(boolean luxury) {
        this.luxury = luxury;
    }

    public List<OfferCategory> getCategories() {
        return categories;
    }

    /**
     * A null list throws NullPointerException; any List is copied into an ArrayList so it stays
     * Serializable.
     */
    public void setCategories(List<OfferCategory> categories) {
        this.categories = new ArrayList<OfferCategory>(categories);
    }

    /**
     * Lazy view over the current categories list, read again on every iteration; a null list fails
     * here.
     */
    public Iterable<Integer> getCategoryIds() {
        return Iterables.transform(getCategories(), new Function<OfferCategory, Integer>() {
            @Override
            public Integer apply(OfferCategory offerCategory) {
                return offerCategory.getCategoryId();
            }
        });
    }
}
