/*
 * Wraps a GeoNotifiable so that each subclass can turn its coordinates into Google Play Services
 * geofences and record when its message was last shown. createGeofences builds one circular
 * geofence per coordinate that fires on enter and never expires. Each request id is built from the
 * coordinate index, the subclass suffix and the object id, and getUnderlyingObjectId parses such
 * an id back into the object id. Subclasses supply the suffix and the database update that
 * setLastGeofenceInfoShownDate runs after it changes the wrapped object.
 */
package com.zalsanix.geofence.model;

import com.zalsanix.location.Coordinates;
import com.zalsanix.model.GeoNotifiable;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.android.gms.location.Geofence;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractGeofenceInfo implements IGeofenceInfo
{
	private final GeoNotifiable geoNotifiable;
	
	public AbstractGeofenceInfo(final GeoNotifiable geoNotifiable)
	{
		this.geoNotifiable = geoNotifiable;
	}
	
	@Override
	public int getId()
	{
		return geoNotifiable.getId();
	}
	
	@Override
	public String getGeofenceMessage()
	{
		return geoNotifiable.getGeofenceMessage();
	}
	
	@Override
	public Date getLastGeofenceInfoShownDate()
	{
		return geoNotifiable.getLastGeofenceInfoShownDate();
	}

	@Override
	public void setLastGeofenceInfoShownDate(final Date lastGeofenceInfoShownDate, final DatabaseHelper db)
	{
		// The date is set on the wrapped object before the update, so the subclass writes the new
		// value.
		geoNotifiable.setLastGeofenceInfoShownDate(lastGeofenceInfoShownDate);
		updateGeoNotifiableInDb(db);
	}
	
	@Override
	public List<Geofence> createGeofences(final DatabaseHelper db)
	{
		final Integer geofenceRadiusMeters = geoNotifiable.getGeofenceRadiusMeters();
		// checkState throws IllegalStateException when the radius is missing or not positive,
		// before any coordinates are read.
		Preconditions.checkState(geofenceRadiusMeters != null, "Geofence radius must be specified");
		Preconditions.checkState(geofenceRadiusMeters > 0, "Geofence radius must be positive");

		final List<Geofence> geofences = new ArrayList<Geofence>();
		final List<Coordinates> coordinates = geoNotifiable.getCoordinates(db);
		
		for (int i = 0; i < coordinates.size(); i++)
		{
			// The index keeps the ids unique among this object's geofences. For example, index 0
			// of an Event with id 7 gives "0_Event_7".
			geofences.add(createGeofence(buildGeofenceId(i), coordinates.get(i), geofenceRadiusMeters));
		}
		
		return geofences;
	}
	
	private Geofence createGeofence(String geofenceId, Coordinates coordinates, float geofenceRadiusMeters)
	{
		return new Geofence.Builder()
            .setRequestId(geofenceId)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .setCircularRegion(coordinates.getLatitude(), coordinates.getLongitude(), geofenceRadiusMeters)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build();
	}
	
	private String buildGeofenceId(final int coordinatesIndex)
	{
		return String.format("%d_%s_%d", coordinatesIndex, getGeofenceIdSuffix(), getId());
	}
	
	protected abstract String getGeofenceIdSuffix();
	
	public static Optional<Integer> getUnderlyingObjectId(String geofenceId, String classSuffix)
	{
		// The suffix goes into the regex as it stands, and matches() requires the whole id to fit.
		// So "0_Event_7" with "Event" yields 7, while the same id with "Offer" yields absent.
		final Pattern pattern = Pattern.compile(String.format("(\\d+)_%s_(\\d+)", classSuffix));
		final Matcher matcher = pattern.matcher(geofenceId);
		
		final Optional<Integer> result;
		if (matcher.matches())
		{
			// Group 2 is the object id, and group 1, the coordinate index, is ignored. A digit run
			// outside int range makes parseInt throw NumberFormatException.
			final String idGroup = matcher.group(2);
			result = Optional.of(Integer.parseInt(idGroup));
		}
		else
		{
			result = Optional.absent();
		}
		
		return result;
	}
	
	/**
	 * Called by setLastGeofenceInfoShownDate to store the changed wrapped object.
	 */
	protected abstract void updateGeoNotifiableInDb(final DatabaseHelper db);
}
