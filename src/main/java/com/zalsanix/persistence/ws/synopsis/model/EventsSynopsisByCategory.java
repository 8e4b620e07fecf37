/*
 * Jackson-bound group of GeoNotifiable actions under one string category, with unknown JSON
 * properties ignored. getActionIds reduces the actions to their ids, and ObjectsSynopsis matches
 * the category string against event type values.
 */
package com.zalsanix.persistence.ws.synopsis.model;

import com.zalsanix.model.GeoNotifiable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsSynopsisByCategory {

    @JsonProperty
    private String category;

    @JsonProperty
    private List<GeoNotifiable> actions;

    public EventsSynopsisByCategory() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<GeoNotifiable> getActions() {
        return actions;
    }

    public void setActions(List<GeoNotifiable> actions) {
        this.actions = actions;
    }

    /**
     * Returns a lazy Guava view, not a copy: each read calls getId on the current actions list, so
     * later changes to that list show through. A null actions list makes Lists.transform throw.
     */
    public List<Integer> getActionIds() {
        return Lists.transform(getActions(), new Function<GeoNotifiable, Integer>() {
            @Override
            public Integer apply(GeoNotifiable notifiable) {
                return notifiable.getId();
            }
        });
    }
}
