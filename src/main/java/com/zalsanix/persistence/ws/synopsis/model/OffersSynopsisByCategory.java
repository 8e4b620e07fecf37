/*
 * Jackson-bound group that puts GeoNotifiable offers under a numeric category id. getOfferIds
 * exposes only their ids, in list order.
 */
package com.zalsanix.persistence.ws.synopsis.model;

import com.zalsanix.model.GeoNotifiable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OffersSynopsisByCategory {

    @JsonProperty
    private int categoryId;

    @JsonProperty
    private List<GeoNotifiable> offers;

    public OffersSynopsisByCategory() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public List<GeoNotifiable> getOffers() {
        return offers;
    }

    public void setOffers(List<GeoNotifiable> offers) {
        this.offers = offers;
    }

    /**
     * Lazy Guava view over the current offers list: ids are read on access, so list changes show
     * through. A null offers list makes Lists.transform throw.
     */
    public List<Integer> getOfferIds() {
        return Lists.transform(getOffers(), new Function<GeoNotifiable, Integer>() {
            @Override
            public Integer apply(GeoNotifiable notifiable) {
                return notifiable.getId();
            }
        });
    }
}
