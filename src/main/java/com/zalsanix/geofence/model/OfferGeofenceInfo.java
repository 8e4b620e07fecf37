/*
 * Geofence info for an Offer: its ids carry the "Offer" suffix, its priority is 2, and date
 * changes are saved through the offer DAO.
 */
package com.zalsanix.geofence.model;

import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Optional;

public class OfferGeofenceInfo extends AbstractGeofenceInfo
{
	private static final String GEOFENCE_ID_SUFFIX = "Offer";
	
	private final Offer offer;

	public OfferGeofenceInfo(final Offer offer)
	{
		super(offer);
		
		this.offer = offer;
	}

	@Override
	public Type getGeofenceType()
	{
		return Type.OFFER;
	}

	@Override
	public String getGeofenceKey()
	{
		// getMemberId may be null, and then the offer's own id becomes the key. For example,
		// member 12 gives "12", and no member with offer id 5 gives "5".
		return offer.getMemberId() != null ? offer.getMemberId().toString() : Integer.valueOf(offer.getId()).toString();
	}
	
	@Override
	protected void updateGeoNotifiableInDb(DatabaseHelper db)
	{
		db.getOfferDao().update(offer);
	}

	@Override
	public int getPriority()
	{
		return 2;
	}
	
	@Override
	protected String getGeofenceIdSuffix()
	{
		return GEOFENCE_ID_SUFFIX;
	}
	
	public static Optional<Integer> getUnderlyingObjectId(String geofenceId)
	{
		return AbstractGeofenceInfo.getUnderlyingObjectId(geofenceId, GEOFENCE_ID_SUFFIX);
	}
}
