/*
 * Wraps members, offers and events into IGeofenceInfo objects and maps a region id back to such a
 * wrapper. The typed overloads only construct wrappers; the region-id path lets each info class
 * parse the id and loads the matching record through the database helper's DAOs.
 */
package com.zalsanix.geofence;

import com.zalsanix.geofence.model.EventGeofenceInfo;
import com.zalsanix.geofence.model.IGeofenceInfo;
import com.zalsanix.geofence.model.MemberGeofenceInfo;
import com.zalsanix.geofence.model.OfferGeofenceInfo;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.base.Optional;

public class GeofenceInfoFactory {

    /**
     * Used only by the region-id lookup; the typed overloads do not touch it.
     */
    private final DatabaseHelper dbHelper;

    public GeofenceInfoFactory(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public IGeofenceInfo createGeofenceInfo(Member member) {
        return new MemberGeofenceInfo(member);
    }

    public IGeofenceInfo createGeofenceInfo(Offer offer) {
        return new OfferGeofenceInfo(offer);
    }

    public IGeofenceInfo createGeofenceInfo(Event event) {
        return new EventGeofenceInfo(event);
    }

    /**
     * Guava evaluates all three branches eagerly, so each parser that recognises the id triggers
     * its DAO query, and or keeps the first present result in the order member, offer, event. When
     * no parser yields an id, the result is absent.
     */
    public Optional<IGeofenceInfo> createGeofenceInfo(String regionId) {
        return MemberGeofenceInfo.getUnderlyingObjectId(regionId).transform(new Function<Integer, IGeofenceInfo>() {
            @Override
            public IGeofenceInfo apply(Integer input) {
                return createGeofenceInfo(dbHelper.getMemberDao().queryForId(input));
            }
        }).or(OfferGeofenceInfo.getUnderlyingObjectId(regionId).transform(new Function<Integer, IGeofenceInfo>() {
            @Override
            public IGeofenceInfo apply(Integer input) {
                return createGeofenceInfo(dbHelper.getOfferDao().queryForId(input));
            }
        })).or(EventGeofenceInfo.getUnderlyingObjectId(regionId).transform(new Function<Integer, IGeofenceInfo>() {
            @Override
            public IGeofenceInfo apply(Integer input) {
                return createGeofenceInfo(dbHelper.getEventDao().queryForId(input));
            }
        }));
    }
}
