/*
 * Serializable pair of category id and order number, parsed from JSON and stored inside Offer's
 * serialized categories column.
 */
package com.zalsanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class OfferCategory implements Serializable{

    @JsonProperty
    private int categoryId;

    @JsonProperty
    private int orderno;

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
