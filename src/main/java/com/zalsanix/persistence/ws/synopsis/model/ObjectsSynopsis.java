/*
 * Root of the synopsis JSON: member, offer and action groups, each kept as a list of its
 * per-category type. hasEvents asks whether any action group belongs to one of a category type's
 * event types.
 */
package com.zalsanix.persistence.ws.synopsis.model;

import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectsSynopsis {

    @JsonProperty
    private List<MembersSynopsisByCategory> members;

    @JsonProperty
    private List<OffersSynopsisByCategory> offers;

    @JsonProperty
    private List<EventsSynopsisByCategory> actions;

    public ObjectsSynopsis() {
    }

    public List<MembersSynopsisByCategory> getMembers() {
        return members;
    }

    public void setMembers(List<MembersSynopsisByCategory> members) {
        this.members = members;
    }

    public List<OffersSynopsisByCategory> getOffers() {
        return offers;
    }

    public void setOffers(List<OffersSynopsisByCategory> offers) {
        this.offers = offers;
    }

    public List<EventsSynopsisByCategory> getActions() {
        return actions;
    }

    public void setActions(List<EventsSynopsisByCategory> actions) {
        this.actions = actions;
    }

    /**
     * Compares each action group's category string with the value of each event type of the given
     * type, and returns true on the first match. Example: event types with values "x" and "y" and
     * a group with category "y" give true. An empty actions list gives false; a null list or a
     * null group category throws NullPointerException.
     */
    public boolean hasEvents(Category.Type type) {
        List<Event.Type> eventTypes = type.getEventTypes();

        for (EventsSynopsisByCategory item : actions) {
            for (Event.Type eventType : eventTypes) {
                if (item.getCategory().equals(eventType.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }
}
