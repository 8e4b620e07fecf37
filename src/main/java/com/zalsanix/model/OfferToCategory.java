package com.zalsanix.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between an offer and one of its categories, with the offer's order number in that category.
 * Built locally from the offer's "categories"; it never comes from JSON.
 */
@DatabaseTable(tableName = "offer_to_category")
public class OfferToCategory {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, index = true)
    private int offerId;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, index = true)
    private int categoryId;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int orderno;

    public int getId() {
        return id;
    }

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }
}
