/*
 * Geofence info for an Event: its ids carry the "Event" suffix, its key is the event's member id,
 * its priority is 3, and date changes are saved through the event DAO.
 */
package com.zalsanix.geofence.model;

import com.zalsanix.model.Event;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Optional;

public class EventGeofenceInfo extends AbstractGeofenceInfo
{
	private static final String GEOFENCE_ID_SUFFIX = "Event";
	
	/**
	 * Kept as an Event so that the typed DAO update can take it, while the base class holds the
	 * same object as a GeoNotifiable.
	 */
	private final Event event;
	
	public EventGeofenceInfo(final Event event)
	{
		super(event);
		
		this.event = event;
	}

	@Override
	public Type getGeofenceType()
	{
		return Type.EVENT;
	}

	@Override
	public String getGeofenceKey()
	{
		return Integer.valueOf(event.getMemberId()).toString();
	}
	
	@Override
	protected void updateGeoNotifiableInDb(DatabaseHelper db)
	{
		db.getEventDao().update(event);
	}
	
	@Override
	public int getPriority()
	{
		return 3;
	}
	
	@Override
	protected String getGeofenceIdSuffix()
	{
		return GEOFENCE_ID_SUFFIX;
	}
	
	/**
	 * Returns a value only for ids that carry the "Event" suffix.
	 */
	public static Optional<Integer> getUnderlyingObjectId(String geofenceId)
	{
		return AbstractGeofenceInfo.getUnderlyingObjectId(geofenceId, GEOFENCE_ID_SUFFIX);
	}
}
