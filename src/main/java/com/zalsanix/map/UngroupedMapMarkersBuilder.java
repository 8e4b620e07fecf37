/*
 * Turns members, offers and events into map markers, one marker per coordinate that each item
 * reports through the database helper, without merging items that share a location. The
 * single-item overloads for members and offers wrap the item in a list and reuse the list version.
 * Each offer or event marker gets its own one-element list, so a marker built here never stands
 * for more than one item.
 */
package com.zalsanix.map;

import com.zalsanix.location.Coordinates;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class UngroupedMapMarkersBuilder {

    private final DatabaseHelper dbHelper;

    public UngroupedMapMarkersBuilder(DatabaseHelper dbHelper) {
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
    }

    public List<IMapMarker> createMemberMarkers(Member member) {
        return createMemberMarkers(Lists.newArrayList(member));
    }

    public List<IMapMarker> createMemberMarkers(List<Member> members) {
        List<IMapMarker> markers = new ArrayList<IMapMarker>();

        for (Member member : members) {
            // An item with no coordinates yields no marker; an item with three coordinates yields
            // three markers that carry the same item.
            List<Coordinates> coordinates = member.getCoordinates(dbHelper);
            for (Coordinates coordinate : coordinates) {
                markers.add(new MemberMapMarker(member, coordinate));
            }
        }

        return markers;
    }

    public List<IMapMarker> createOfferMarkers(Offer offer) {
        return createOfferMarkers(Lists.newArrayList(offer));
    }

    public List<IMapMarker> createOfferMarkers(List<Offer> offers) {
        List<IMapMarker> markers = new ArrayList<IMapMarker>();

        for (Offer offer : offers) {
            List<Coordinates> coordinates = offer.getCoordinates(dbHelper);
            for (Coordinates coordinate : coordinates) {
                markers.add(new OfferMapMarker(Lists.newArrayList(offer), coordinate));
            }
        }

        return markers;
    }

    /**
     * Events have only a single-item form, and the markers are built directly rather than through
     * a list overload.
     */
    public List<IMapMarker> createEventMarkers(Event event) {
        List<IMapMarker> markers = new ArrayList<IMapMarker>();

        List<Coordinates> coordinates = event.getCoordinates(dbHelper);
        for (Coordinates coordinate : coordinates) {
            markers.add(new EventMapMarker(Lists.newArrayList(event), coordinate));
        }

        return markers;
    }
}
