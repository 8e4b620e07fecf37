/*
 * Builds, inside one callInTx call, every map marker for one city and returns them as a
 * MapMarkersHolder of three immutable lists: members, offers and events. Members, and offers with
 * no member, are handed to UngroupedMapMarkersBuilder. Offers that belong to a member, and all
 * events, are fetched member by member and grouped so that items sharing a coordinate share one
 * marker. The member and member-id queries join on createCityQuery, which filters by the city id
 * given to the constructor.
 */
package com.zalsanix.map;

import com.zalsanix.location.Coordinates;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.GeoNotifiable;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.AbstractLoadingTask;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MapMarkersBuilderTask extends AbstractLoadingTask<MapMarkersHolder> {
    /**
     * Id of the city whose markers are built; every city join filters on it.
     */
    private final int cityId;

    public MapMarkersBuilderTask(DatabaseHelper dbHelper, int cityId) {
        super(dbHelper, false);
        this.cityId = cityId;
    }

    @Override
    protected MapMarkersHolder doCall() throws Exception {
        // The whole build runs as one Callable passed to callInTx, and its result becomes this
        // task's result.
        return callInTx(new Callable<MapMarkersHolder>() {
            @Override
            public MapMarkersHolder call() throws Exception {
                UngroupedMapMarkersBuilder markersBuilder = new UngroupedMapMarkersBuilder(getDbHelper());
                Iterable<IMapMarker> memberMapMarkers = createMemberMapMarkers(markersBuilder);
                Iterable<IMapMarker> offerMapMarkers = Iterables.concat(
                        createOfferMapMarkersWithoutMember(markersBuilder),
                        createOffersMapMarkersWithMember());
                Iterable<IMapMarker> eventMapMarkers = createEventMapMarkers();
                // ImmutableList.copyOf walks each iterable, including the Iterables.concat view,
                // so every marker is read before the callable returns and the holder's lists
                // cannot be changed later.
                return new MapMarkersHolder(
                        ImmutableList.copyOf(memberMapMarkers),
                        ImmutableList.copyOf(offerMapMarkers),
                        ImmutableList.copyOf(eventMapMarkers));
            }
        });
    }

    private Iterable<IMapMarker> createMemberMapMarkers(UngroupedMapMarkersBuilder markersBuilder) throws SQLException {
        QueryBuilder<City, Integer> cityQuery = createCityQuery();
        // Joining on the city query keeps only members whose city row has the task's city id.
        List<Member> members = getDbHelper().getMemberDao().queryBuilder().join(cityQuery).query();
        return markersBuilder.createMemberMarkers(members);
    }

    private Iterable<IMapMarker> createOfferMapMarkersWithoutMember(UngroupedMapMarkersBuilder markersBuilder) throws SQLException {
        QueryBuilder<City, Integer> cityQuery = createCityQuery();
        // Only offers with a null memberId go through the ungrouped builder; offers with a member
        // are handled by createOffersMapMarkersWithMember, so the two sets do not overlap.
        List<Offer> offers = getDbHelper().getOfferDao().queryBuilder().join(cityQuery).where().isNull("memberId").query();
        return markersBuilder.createOfferMarkers(offers);
    }

    // create offers map markers by separating offers by members and grouping them by coordinates
    private Iterable<IMapMarker> createOffersMapMarkersWithMember() throws SQLException {
        ArrayList<IMapMarker> markers = new ArrayList<>();
        Iterable<Integer> membersIds = getMembersIdsWhoHaveOffers();
        for (Integer memberId : membersIds) {
            // Markers are built per member, so offers of different members at the same point get
            // separate markers, while one member's offers at one point are merged into one.
            List<Offer> offersOfSameMember = getDbHelper().getOfferDao().queryBuilder()
                    .where().eq("memberId", memberId).query();
            Iterables.addAll(markers, createOffersMapMarkers(offersOfSameMember));
        }
        return markers;
    }

    /**
     * Turns one member's offers into one OfferMapMarker per distinct coordinate, each holding
     * every offer found there; the map is a HashMap, so marker order is not fixed.
     */
    private Iterable<IMapMarker> createOffersMapMarkers(List<Offer> offers) {
        List<IMapMarker> markers = new ArrayList<>();
        Map<Coordinates, List<Offer>> coordinatesToOffersMap = groupObjectsByCoordinates(offers);
        for (Map.Entry<Coordinates, List<Offer>> entry : coordinatesToOffersMap.entrySet()) {
            markers.add(new OfferMapMarker(entry.getValue(), entry.getKey()));
        }
        return markers;
    }

    private Iterable<Integer> getMembersIdsWhoHaveOffers() throws SQLException {
        QueryBuilder<City, Integer> cityQuery = createCityQuery();
        // distinct plus selectColumns("memberId") makes each returned Offer a partial row carrying
        // only its member id, once per member with offers in the city.
        List<Offer> offers = getDbHelper().getOfferDao().queryBuilder()
                .distinct().selectColumns("memberId")
                .join(cityQuery).where().isNotNull("memberId").query();
        // Iterables.transform gives a lazy view over the already loaded list; ids are read as the
        // caller iterates.
        return Iterables.transform(offers, new Function<Offer, Integer>() {
            @Override
            public Integer apply(Offer offer) {
                return offer.getMemberId();
            }
        });
    }

    private Iterable<Integer> getMembersIdsWhoHaveEvents() throws SQLException {
        QueryBuilder<City, Integer> cityQuery = createCityQuery();
        List<Event> events = getDbHelper().getEventDao().queryBuilder()
                .distinct().selectColumns("memberId")
                .join(cityQuery).query();
        return Iterables.transform(events, new Function<Event, Integer>() {
            @Override
            public Integer apply(Event event) {
                return event.getMemberId();
            }
        });
    }

    private Iterable<IMapMarker> createEventMapMarkers() throws SQLException {
        ArrayList<IMapMarker> markers = new ArrayList<>();
        Iterable<Integer> membersIds = getMembersIdsWhoHaveEvents();
        for (Integer memberId : membersIds) {
            List<Event> eventsOfSameMember = getDbHelper().getEventDao().queryBuilder()
                    .where().eq("memberId", memberId).query();
            Iterables.addAll(markers, createEventsMapMarkers(eventsOfSameMember));
        }
        return markers;
    }

    /**
     * Mirrors createOffersMapMarkers: one EventMapMarker per coordinate, holding all of the
     * member's events at that point.
     */
    private Iterable<IMapMarker> createEventsMapMarkers(List<Event> events) {
        List<IMapMarker> markers = new ArrayList<>();
        Map<Coordinates, List<Event>> coordinatesToEventsMap = groupObjectsByCoordinates(events);
        for (Map.Entry<Coordinates, List<Event>> entry : coordinatesToEventsMap.entrySet()) {
            markers.add(new EventMapMarker(entry.getValue(), entry.getKey()));
        }
        return markers;
    }

    /**
     * An object can report several coordinates and is then added under each, so it can sit in
     * several groups. Example: offer A at point P and offer B at P and Q give P to [A, B] and Q to
     * [B], so two markers with B in both. Grouping depends on Coordinates equality and hashing as
     * map keys.
     */
    private <T extends GeoNotifiable> Map<Coordinates, List<T>> groupObjectsByCoordinates(List<T> objects) {
        Map<Coordinates, List<T>> coordinatesToObjectsMap = new HashMap<>();
        for (T object : objects) {
            for (Coordinates coordinates : object.getCoordinates(getDbHelper())) {
                List<T> objectsWithSameCoordinates = coordinatesToObjectsMap.get(coordinates);
                if (objectsWithSameCoordinates == null) {
                    objectsWithSameCoordinates = new ArrayList<>();
                    coordinatesToObjectsMap.put(coordinates, objectsWithSameCoordinates);
                }
                objectsWithSameCoordinates.add(object);
            }
        }
        return coordinatesToObjectsMap;
    }

    /**
     * Builds a fresh City query restricted by id to cityId, passed to join so the outer query
     * keeps only rows linked to that city.
     */
    private QueryBuilder<City, Integer> createCityQuery() throws SQLException {
        QueryBuilder<City, Integer> cityQuery = getDbHelper().getCityDao().queryBuilder();
        cityQuery.where().idEq(cityId);
        return cityQuery;
    }
}
