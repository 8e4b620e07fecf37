/*
 * Describes a member that Jackson reads from JSON and ORMLite stores in the member table, with
 * some values held on only one side. cityId and thumbnailImage come only from JSON, while city and
 * thumbnailImageId are only persisted, so the persisted pair stays unset until assigned
 * explicitly. Setting the name or description also stores a lower-cased copy in indexed search
 * columns. Category and image lists are serialized into single columns, addresses are loaded from
 * their own table in order_number order, and map positions come per address through getCoordinates
 * instead of one latitude and longitude.
 */
package com.zalsanix.model;

import com.zalsanix.location.Coordinates;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing the parse, while the required properties below
 * must be present.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "member")
public class Member extends GeoNotifiable {

    /**
     * Matches the column ORMLite gives the foreign city field, which has no explicit columnName
     * and so gets its field name plus "_id".
     */
    public static final String CITY_ID_COLUMN_NAME = "city_id";

    @JsonProperty(value = "logoId", required = true)
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int logoId;

    /**
     * Declared as ArrayList rather than List because a SERIALIZABLE column needs a concrete
     * Serializable type; the whole list is stored as one value.
     */
    @JsonProperty
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<MemberCategory> categories;

    @JsonProperty("imageIds")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> imageIds;

    /**
     * Read only from JSON and never persisted, so a Member loaded from the database has 0 here;
     * the stored link is the city field below.
     */
    @JsonProperty(value = "cityId", required = true)
    private int cityId;

    @DatabaseField(index = true, canBeNull = false, foreign = true)
    private City city;

    @JsonProperty(value = "name", required = true)
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String name;

    /**
     * Lower-cased copy of name, kept in step only by setName, so assigning name any other way
     * leaves this column stale for case-insensitive search.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, index = true)
    private String searchName;

    @JsonProperty(value = "description", required = true)
    @DatabaseField(canBeNull = false, dataType = DataType.LONG_STRING)
    private String description;

    @DatabaseField(canBeNull = false, dataType = DataType.LONG_STRING, index = true)
    private String searchDescription;

    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String conditions;

    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String discount;

    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String luxuryDiscount;

    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String website;

    @JsonProperty
    @DatabaseField(dataType = DataType.STRING)
    private String phone;

    @JsonProperty("thumbnailImage")
    private Image thumbnailImage;

    @DatabaseField(canBeNull = false)
    private int thumbnailImageId;

    /**
     * The JSON key is "hasActions" while the Java and column name is hasEvents; both mean the same
     * flag.
     */
    @JsonProperty("hasActions")
    @DatabaseField(dataType = DataType.BOOLEAN, defaultValue = "false", canBeNull = false)
    private boolean hasEvents;

    @JsonProperty("hasOffers")
    @DatabaseField(dataType = DataType.BOOLEAN, defaultValue = "false", canBeNull = false)
    private boolean hasOffers;

    @JsonProperty("votesCount")
    @DatabaseField(dataType = DataType.INTEGER)
    private int votesCount;

    @JsonProperty("voted")
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean voted;

    @JsonProperty(value = "luxury", required = true)
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean luxury;

    /**
     * Rows come from the address table's member_id column, loaded eagerly with this member and
     * ordered by order_number, which fixes the order getCoordinates returns.
     */
    @JsonProperty(value = "addresses", required = true)
    @ForeignCollectionField(columnName = "member_id", eager = true, orderColumnName = "order_number")
    private Collection<MemberAddress> addresses;


    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    /**
     * Holds the value parsed from JSON only; use getCity for rows read from the database.
     */
    @Deprecated
    public int getCityId() {
        return cityId;
    }

    @Deprecated
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name throws NullPointerException at the toLowerCase call, after name has already been
     * assigned.
     */
    public void setName(String name) {
        this.name = name;
        // Uses the default locale, so the lower-cased search form can differ between devices with
        // different locale settings.
        setSearchName(name.toLowerCase());
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getDescription() {
        return description;
    }

    public String getSearchDescription() {
        return searchDescription;
    }

    public void setSearchDescription(String searchDescription) {
        this.searchDescription = searchDescription;
    }

    /**
     * A null description throws NullPointerException after description has already been assigned,
     * leaving searchDescription unchanged.
     */
    public void setDescription(String description) {
        this.description = description;
        setSearchDescription(description.toLowerCase());
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getLuxuryDiscount() {
        return luxuryDiscount;
    }

    public void setLuxuryDiscount(String luxuryDiscount) {
        this.luxuryDiscount = luxuryDiscount;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Collection<MemberAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<MemberAddress> addresses) {
        this.addresses = addresses;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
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

    public List<Integer> getImageIds() {
        return imageIds;
    }

    /**
     * Copies into a new ArrayList so the field stays Serializable whatever List is passed in; a
     * null argument throws NullPointerException.
     */
    public void setImageIds(List<Integer> imageIds) {
        this.imageIds = new ArrayList<Integer>(imageIds);
    }

    public List<MemberCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<MemberCategory> categories) {
        this.categories = new ArrayList<MemberCategory>(categories);
    }

    /**
     * Returns a lazy view, not a copy: each iteration reads the current categories list, so ids
     * for entries 3 and 7 come out as 3, 7 and later list changes show up. A null categories list
     * fails here.
     */
    public Iterable<Integer> getCategoryIds() {
        return Iterables.transform(getCategories(), new Function<MemberCategory, Integer>() {
            @Override
            public Integer apply(MemberCategory memberCategory) {
                return memberCategory.getCategoryId();
            }
        });
    }

    public int getVotesCount() {
        return votesCount;
    }

    public void setVotesCount(int votesCount) {
        this.votesCount = votesCount;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public void setLuxury(boolean luxury) {
        this.luxury = luxury;
    }

    public boolean hasOffers() {
        return hasOffers;
    }

    public void setHasOffers(boolean hasOffers) {
        this.hasOffers = hasOffers;
    }

    public boolean hasEvents() {
        return hasEvents;
    }

    public void setHasEvents(boolean hasEvents) {
        this.hasEvents = hasEvents;
    }

    /**
     * True only for a non-null, non-empty discount; an empty string counts as no discount.
     */
    public boolean isDiscountAvailable() {
        return !Strings.isNullOrEmpty(getDiscount());
    }

    /**
     * Shown only when it adds something over the normal discount: discount "10%" with
     * luxuryDiscount "10%" gives false, "15%" gives true, and a null discount with "15%" also
     * gives true because equals(null) is false.
     */
    public boolean isLuxuryDiscountAvailable() {
        String luxuryDiscount = getLuxuryDiscount();
        return !Strings.isNullOrEmpty(luxuryDiscount) && !luxuryDiscount.equals(getDiscount());
    }

    /**
     * A member can have several addresses, so there is no single point; callers must use
     * getCoordinates, and this throws on every call.
     */
    @Override
    public BigDecimal getLatitude() {
        throw new UnsupportedOperationException("getLatitude");
    }

    @Override
    public BigDecimal getLongitude() {
        throw new UnsupportedOperationException("getLongitude");
    }

    /**
     * The db argument is not used; positions come from the eagerly loaded addresses, one per
     * address in order_number order, copied into a new list so later changes to addresses do not
     * affect it. No addresses gives an empty list.
     */
    @Override
    public List<Coordinates> getCoordinates(DatabaseHelper db) {
        return Lists.newArrayList(Iterables.transform(getAddresses(), new Function<MemberAddress, Coordinates>() {
            @Override
            public Coordinates apply(MemberAddress input) {
                return input.getCoordinates();
            }
        }));
    }
}
