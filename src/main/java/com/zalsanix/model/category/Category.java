/*
 * Abstract base for the category tree, which is both read from JSON and stored in the database:
 * Jackson picks the concrete subclass from the "nodeType" property ("composite" or "leaf"), and
 * ORMLite stores the shared columns declared here in each subclass's own table. Two reserved ids
 * mark synthetic categories, -1 for "all members" and 0 for "all offers", and the static and
 * instance isAll... checks compare an id against them. The nested Type enum ties a category kind
 * to its JSON string and to the event types it covers, so an event's type can be mapped back to a
 * category kind.
 */
package com.zalsanix.model.category;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Arrays;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.PROPERTY,
              property = "nodeType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CompositeCategory.class, name = "composite"),
        @JsonSubTypes.Type(value = LeafCategory.class, name = "leaf")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Category {

    // Any category whose id is -1, including one loaded from storage, is treated as the synthetic
    // "all members" category by isAllMembersCategory.
    public static final int ALL_MEMBERS_CATEGORY_ID = -1;

    // The int id field defaults to 0, so a category whose id was never set also reports
    // isAllOffersCategory() as true.
    public static final int ALL_OFFERS_CATEGORY_ID = 0;

    // CompositeCategory uses this name to sort its subcategories; it only matches because the
    // orderno field below has no explicit columnName, so ORMLite names the column after the field.
    protected static final String ORDER_NUMBER_COLUMN_NAME = "orderno";

    /**
     * Возвращает истину, если переданный идентификатор соответствует категории "Все".
     *
     * @param categoryId идентификатор категории
     * @return истина - если категория имеет идентификатор, соответствующий категории "Все", иначе - ложь
     */
    public static boolean isAllMembersCategory(int categoryId) {
        return ALL_MEMBERS_CATEGORY_ID == categoryId;
    }

    /**
     * Возвращает истину, если переданный идентификатор соответствует категории "Все предложения".
     *
     * @param categoryId идентификатор категории
     * @return истина - если передан идентификатор, соответствующий категории "Все предложения", иначе - ложь
     */
    public static boolean isAllOffersCategory(int categoryId) {
        return (ALL_OFFERS_CATEGORY_ID == categoryId);
    }

    /**
     * Возвращает истину, если категория соответствует категории "Все".
     *
     * @return истина - если категория соответствует категории "Все", иначе - ложь
     */
    public boolean isAllMembersCategory() {
        // Delegates to the static check using this instance's current id.
        return isAllMembersCategory(getId());
    }

    /**
     * Возвращает истину, если категория соответствует категории "Все предложения".
     *
     * @return истина - если категория соответствует категории "Все предложения", иначе - ложь
     */
    public boolean isAllOffersCategory() {
        return isAllOffersCategory(getId());
    }

    // The primary key is taken from the JSON "id" as given, not generated by the database.
    @DatabaseField(id = true, dataType = DataType.INTEGER, canBeNull = false)
    @JsonProperty(value = "id", required = true)
    private int id;

    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    @JsonProperty(value = "name", required = true)
    private String name;

    @DatabaseField(dataType = DataType.INTEGER, index = true, canBeNull = false)
    @JsonProperty(value = "orderno", required = true)
    private int orderno;

    @DatabaseField(canBeNull = false, foreign = true, index = true)
    private City city;

    // Has no DatabaseField, so only thumbnailImageId is persisted; a category built by ORMLite
    // from a row has this field null until it is set.
    @JsonProperty("thumbnailImage")
    private Image thumbnailImage;

    @DatabaseField(canBeNull = false)
    private int thumbnailImageId;

    // Stored as the constant's ordinal, so reordering or inserting Type constants changes what
    // existing rows mean; it is optional in JSON and may stay null.
    @DatabaseField(dataType = DataType.ENUM_INTEGER, index = true, canBeNull = false)
    @JsonProperty(value = "type", required = false)
    private Type type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Image getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(Image thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public int getThumbnailImageId() {
        return thumbnailImageId;
    }

    public void setThumbnailImageId(int thumbnailImageId) {
        this.thumbnailImageId = thumbnailImageId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    // Plain categories are never luxury; LeafCategory overrides this to return its stored flag.
    public boolean isLuxury() {
        return false;
    }

    public enum Type {

        /**
         * OFFER and MEMBER get an empty event-type list, so forEventType can never return them.
         */
        OFFER("offer"),
        MEMBER("member"),
        TICKET("ticket", Event.Type.TICKET, Event.Type.POSTER),
        COUPON("coupon", Event.Type.COUPON);

        private final String value;
        private final List<Event.Type> eventTypes;

        Type(String value, Event.Type... eventTypes) {
            this.value = value;
            this.eventTypes = Arrays.asList(eventTypes);
        }

        /**
         * Jackson uses this to turn the JSON string into a constant; the match ignores case, so
         * "Ticket" gives TICKET, while an unknown string or null returns null instead of failing.
         */
        @JsonCreator
        public static Type forValue(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns the first constant, in declaration order, whose list holds the event type, so
         * POSTER and TICKET both give TICKET and COUPON gives COUPON; anything else, including
         * null, throws.
         */
        public static Type forEventType(Event.Type eventType) {
            for (Type categoryType : values()) {
                if (categoryType.getEventTypes().contains(eventType)) {
                    return categoryType;
                }
            }
            throw new RuntimeException("not found category type for event type: " + eventType);
        }

        public String getValue() {
            return value;
        }

        public List<Event.Type> getEventTypes() {
            return eventTypes;
        }

        /**
         * Builds the exception without throwing it, so a caller writes throw
         * type.newUnsupportedCategoryTypeException(); for MEMBER the message ends with "MEMBER".
         */
        public RuntimeException newUnsupportedCategoryTypeException() {
            return new RuntimeException("unsupported category type: " + this);
        }
    }

    // Prints only id and name; CompositeCategory nests this output under "super" and adds its
    // subcategories.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .toString();
    }
}
