/*
 * Geofence info for a Member: its ids carry the "Member" suffix, its key is the member's own id,
 * its priority is 1, and date changes are saved through the member DAO.
 */
package com.zalsanix.geofence.model;

import com.zalsanix.model.Member;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Optional;

public class MemberGeofenceInfo extends AbstractGeofenceInfo
{
	private static final String GEOFENCE_ID_SUFFIX = "Member";
	
	private final Member member;

	public MemberGeofenceInfo(final Member member)
	{
		super(member);
		
		this.member = member;
	}

	@Override
	public Type getGeofenceType()
	{
		return Type.MEMBER;
	}

	@Override
	public String getGeofenceKey()
	{
		// The key is the member's own id, in the same decimal form in which the event and offer
		// infos give their member id.
		return Integer.valueOf(member.getId()).toString();
	}
	
	@Override
	protected void updateGeoNotifiableInDb(DatabaseHelper db)
	{
		db.getMemberDao().update(member);
	}

	@Override
	public int getPriority()
	{
		return 1;
	}
	
	@Override
	protected String getGeofenceIdSuffix()
	{
		return GEOFENCE_ID_SUFFIX;
	}

	public static Optional<Integer> getUnderlyingObjectId(String geofenceId)
	{
		// Returns a value only for ids that carry the "Member" suffix, so ids made for offers or
		// events give absent.
		return AbstractGeofenceInfo.getUnderlyingObjectId(geofenceId, GEOFENCE_ID_SUFFIX);
	}

}
