package com.zalsanix.model.taxi;

import java.math.BigDecimal;

/**
 * Price of a trip without and with the user's discount.
 */
public class PriceObject {

    private BigDecimal price;
    private BigDecimal priceWithDiscount;

    public PriceObject() {
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceWithDiscount() {
        return priceWithDiscount;
    }

    public void setPriceWithDiscount(BigDecimal priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
    }

    /**
     * True when the discounted price is below the full price. Values are compared numerically, so
     * 100 and 100.00 count as the same price.
     */
    public boolean isDiscountAvailable() {
        return priceWithDiscount.compareTo(price) < 0;
    }
}
