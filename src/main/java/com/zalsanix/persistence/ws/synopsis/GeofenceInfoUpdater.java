/*
 * Applies a server-sent synopsis of members, offers and events for one city to the local database.
 * For each of the three kinds it flattens the per-category lists into an id-keyed map. It then
 * hands the city id and that id set to a CombinedDao delete call, loads the stored rows whose ids
 * are in the set, and copies the geofence fields onto each row before updating it. Members also
 * get their address rows rewritten, while offers and events also get latitude and longitude
 * copied. The DatabaseHelper and city id given to the constructor are shared by every step.
 */
package com.zalsanix.persistence.ws.synopsis;

import com.zalsanix.model.Event;
import com.zalsanix.model.GeoNotifiable;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.CombinedDao;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.synopsis.model.EventsSynopsisByCategory;
import com.zalsanix.persistence.ws.synopsis.model.MemberSynopsis;
import com.zalsanix.persistence.ws.synopsis.model.MembersSynopsisByCategory;
import com.zalsanix.persistence.ws.synopsis.model.ObjectsSynopsis;
import com.zalsanix.persistence.ws.synopsis.model.OffersSynopsisByCategory;
import com.google.common.base.Preconditions;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GeofenceInfoUpdater {
    private final DatabaseHelper dbHelper;
    private final CombinedDao combinedDao;

    private final int cityId;

    public GeofenceInfoUpdater(DatabaseHelper dbHelper, int cityId) {
        // A null helper fails here with a NullPointerException from checkNotNull; the CombinedDao
        // is fetched once and reused for all three kinds.
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
        this.combinedDao = dbHelper.getCombinedDao();
        this.cityId = cityId;
    }

    /**
     * Members, offers and events are handled in this order, and an SQLException from one kind's
     * query stops the kinds after it from being applied.
     */
    public void update(ObjectsSynopsis objectsSynopsis) throws SQLException {
        updateMembersSynopsis(objectsSynopsis.getMembers());
        updateOffersSynopsis(objectsSynopsis.getOffers());
        updateEventsSynopsis(objectsSynopsis.getActions());
    }

    private void updateMembersSynopsis(List<MembersSynopsisByCategory> membersSynopsis) throws SQLException {
        Map<Integer, MemberSynopsis> idToSynopsis = new HashMap<Integer, MemberSynopsis>();
        // An id listed under two categories is stored once, and the last synopsis seen for it
        // wins.
        for (MembersSynopsisByCategory synopsisByCategory : membersSynopsis) {
            for (MemberSynopsis synopsis : synopsisByCategory.getMembers()) {
                idToSynopsis.put(synopsis.getId(), synopsis);
            }
        }

        // keySet is a view of the map, and the same set is used both for the delete call and for
        // the id query below.
        Set<Integer> allMemberIds = idToSynopsis.keySet();
        combinedDao.deleteAllMembersFromCity(cityId, allMemberIds);

        RuntimeExceptionDao<Member, Integer> memberDao = dbHelper.getMemberDao();
        RuntimeExceptionDao<MemberAddress, Integer> memberAddressDao = dbHelper.getMemberAddressDao();

        // Only rows already in the database come back, so synopsis ids with no stored member are
        // skipped rather than created.
        final List<Member> objectsToUpdate = memberDao.queryBuilder().where().in("id", allMemberIds).query();
        updateMembersSynopsis(objectsToUpdate, idToSynopsis, memberDao, memberAddressDao);
    }

    private void updateMembersSynopsis(List<Member> members, Map<Integer, MemberSynopsis> idToSynopsis,
                                       RuntimeExceptionDao<Member, Integer> memberDao, RuntimeExceptionDao<MemberAddress, Integer> memberAddressDao) {
        for (Member member : members) {
            // Every member here was queried by an id taken from this map, so the lookup finds a
            // synopsis.
            MemberSynopsis memberSynopsis = idToSynopsis.get(member.getId());
            updateMemberAddresses(member, memberSynopsis.getAddresses(), memberAddressDao);
            // Passing false keeps the stored member latitude and longitude; only the geofence
            // fields are copied.
            updateGeoNotifiable(member, memberSynopsis, false, memberDao);
        }
    }

    private void updateMemberAddresses(Member member, Collection<MemberAddress> newAddresses, RuntimeExceptionDao<MemberAddress, Integer> dao) {
        // The copy keeps the old rows available after member.setAddresses replaces the collection.
        // Stored ids are reused by position: with stored ids 7, 9 and 12 and two new addresses,
        // the new ones take ids 7 and 9 with orderNumber 0 and 1, and 12 has no counterpart.
        List<MemberAddress> oldAddresses = new ArrayList<MemberAddress>(member.getAddresses());
        Iterator<MemberAddress> oldAddressesIterator = oldAddresses.iterator();
        int orderNumber = 0;
        for (MemberAddress address : newAddresses) {
            address.setMember(member);
            address.setOrderNumber(orderNumber++);
            if (oldAddressesIterator.hasNext()) {
                MemberAddress oldAddress = oldAddressesIterator.next();
                address.setId(oldAddress.getId());
            }
            // Addresses beyond the number of old rows keep whatever id they arrived with when
            // createOrUpdate runs.
            dao.createOrUpdate(address);
        }
        member.setAddresses(newAddresses);
        // removeAll matches entries through MemberAddress.equals, so which old rows are left for
        // dao.delete depends on how that method compares addresses.
        oldAddresses.removeAll(newAddresses);
        dao.delete(oldAddresses);
    }

    private void updateOffersSynopsis(List<OffersSynopsisByCategory> offersSynopsis) throws SQLException {
        Map<Integer, GeoNotifiable> idToGeoNotifiable = new HashMap<Integer, GeoNotifiable>();
        for (OffersSynopsisByCategory synopsisByCategory : offersSynopsis) {
            for (GeoNotifiable geoNotifiable : synopsisByCategory.getOffers()) {
                idToGeoNotifiable.put(geoNotifiable.getId(), geoNotifiable);
            }
        }

        Set<Integer> allOfferIds = idToGeoNotifiable.keySet();
        // Same flatten-then-query flow as for members, with coordinates copied as well.
        combinedDao.deleteAllOffersFromCity(cityId, allOfferIds);

        RuntimeExceptionDao<Offer, Integer> dao = dbHelper.getOfferDao();
        final List<Offer> objectsToUpdate = dao.queryBuilder().where().in("id", allOfferIds).query();
        updateGeoNotifiables(objectsToUpdate, idToGeoNotifiable, dao);
    }

    private void updateEventsSynopsis(List<EventsSynopsisByCategory> eventsSynopsis) throws SQLException {
        Map<Integer, GeoNotifiable> idToGeoNotifiable = new HashMap<Integer, GeoNotifiable>();
        for (EventsSynopsisByCategory synopsisByCategory : eventsSynopsis) {
            for (GeoNotifiable geoNotifiable : synopsisByCategory.getActions()) {
                idToGeoNotifiable.put(geoNotifiable.getId(), geoNotifiable);
            }
        }

        Set<Integer> allEventIds = idToGeoNotifiable.keySet();
        // The delete call receives every Event.Type value along with the received event ids.
        combinedDao.deleteAllEventsFromCity(cityId, Arrays.asList(Event.Type.values()), allEventIds);

        RuntimeExceptionDao<Event, Integer> dao = dbHelper.getEventDao();
        final List<Event> objectsToUpdate = dao.queryBuilder().where().in("id", allEventIds).query();
        updateGeoNotifiables(objectsToUpdate, idToGeoNotifiable, dao);
    }

    private <T extends GeoNotifiable> void updateGeoNotifiables(List<T> notifiablesToUpdate, Map<Integer, GeoNotifiable> idToGeoNotifiable,
                                                                RuntimeExceptionDao<T, Integer> dao) {
        for (T notifiableToUpdate : notifiablesToUpdate) {
            GeoNotifiable newGeoNotifiable = idToGeoNotifiable.get(notifiableToUpdate.getId());
            updateGeoNotifiable(notifiableToUpdate, newGeoNotifiable, true, dao);
        }
    }

    /**
     * updateCoordinates is false for members and true for offers and events.
     */
    private <T extends GeoNotifiable> void updateGeoNotifiable(T notifiableToUpdate, GeoNotifiable newGeoNotifiable, boolean updateCoordinates,
                                                               RuntimeExceptionDao<T, Integer> dao) {
        notifiableToUpdate.setGeofenceMonitoringEnable(newGeoNotifiable.isGeofenceMonitoringEnable());
        notifiableToUpdate.setGeofenceMessage(newGeoNotifiable.getGeofenceMessage());
        notifiableToUpdate.setGeofenceRadiusMeters(newGeoNotifiable.getGeofenceRadiusMeters());
        if (updateCoordinates) {
            notifiableToUpdate.setLatitude(newGeoNotifiable.getLatitude());
            notifiableToUpdate.setLongitude(newGeoNotifiable.getLongitude());
        }
        // RuntimeExceptionDao reports a database failure as a RuntimeException rather than a
        // checked SQLException.
        dao.update(notifiableToUpdate);
    }
}
