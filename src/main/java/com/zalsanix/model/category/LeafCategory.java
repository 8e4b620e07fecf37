/*
 * Bottom-level category stored in leaf_category that adds a luxury flag and a link to its
 * CompositeCategory; its "parent" column is the one CompositeCategory's subcategory collection is
 * loaded through.
 */
package com.zalsanix.model.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "leaf_category")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LeafCategory extends Category {

    /**
     * Must stay equal to the columnName written literally in CompositeCategory's
     * ForeignCollectionField, or the parent's collection stops finding its leaves.
     */
    public static final String PARENT_CATEGORY_COLUMN_NAME = "parent";

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    @JsonProperty(value = "luxury", required = true)
    private boolean luxury;

    /**
     * foreignAutoRefresh makes ORMLite read the whole parent row when a leaf is loaded, not just
     * its id; the column may be null, so a leaf can exist without a parent.
     */
    @DatabaseField(foreign = true, columnName = PARENT_CATEGORY_COLUMN_NAME, index = true, foreignAutoRefresh = true)
    private CompositeCategory parent;

    public LeafCategory() {
    }

    @Override
    public boolean isLuxury() {
        return luxury;
    }

    public void setLuxury(boolean luxury) {
        this.luxury = luxury;
    }

    public CompositeCategory getParent() {
        return parent;
    }

    public void setParent(CompositeCategory parent) {
        this.parent = parent;
    }
}
