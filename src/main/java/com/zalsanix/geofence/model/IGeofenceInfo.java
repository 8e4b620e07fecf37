/*
 * Common contract for objects that become geofences: their type, id, grouping key, message,
 * last-shown date with a setter that persists it, the geofences built from them, and a priority.
 */
package com.zalsanix.geofence.model;

import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.android.gms.location.Geofence;

import java.util.Date;
import java.util.List;

public interface IGeofenceInfo
{
	public enum Type
	{
		MEMBER,
		OFFER,
		EVENT
	}

	Type getGeofenceType();
	
	int getId();
	
	String getGeofenceKey();

	String getGeofenceMessage();

	Date getLastGeofenceInfoShownDate();
	
	void setLastGeofenceInfoShownDate(final Date date, final DatabaseHelper db);
	
	List<Geofence> createGeofences(final DatabaseHelper db);

	/**
	 * The implementations here return 1 for members, 2 for offers and 3 for events.
	 */
	int getPriority();
}
