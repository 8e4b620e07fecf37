/*
 * Category node stored in composite_category that owns its leaf subcategories: ORMLite loads the
 * collection eagerly from leaf_category rows whose "parent" column points to this row, sorted by
 * the orderno column, and Jackson reads and writes it as "subcategories".
 */
package com.zalsanix.model.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "composite_category")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompositeCategory extends Category {

    @ForeignCollectionField(orderColumnName = ORDER_NUMBER_COLUMN_NAME, eager = true, columnName = "parent")
    @JsonProperty
    private Collection<LeafCategory> subcategories = new ArrayList<>();

    public CompositeCategory() {
    }

    public Collection<LeafCategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(Collection<LeafCategory> subcategories) {
        this.subcategories = subcategories;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("super", super.toString())
                .add("subcategories", new ArrayList<>(subcategories))
                .toString();
    }
}
