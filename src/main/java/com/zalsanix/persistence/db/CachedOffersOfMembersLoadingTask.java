/*
 * Loads cached offers for each of several members and returns them keyed by member id, with each
 * offer's thumbnail image attached. One query per member id runs through the inherited
 * filterByDates, followed by one image lookup per offer.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Offer;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedOffersOfMembersLoadingTask extends AbstractCachedOffersLoadingTask<Map<Integer, List<Offer>>> {
	private static final String TAG = "CachedOffersOfMembersLoadingTask";

	private final List<Integer> memberIds;

	public CachedOffersOfMembersLoadingTask(DatabaseHelper dbHelper, List<Integer> memberIds) {
		super(dbHelper);
		this.memberIds = memberIds;
	}

	@Override
	protected Map<Integer, List<Offer>> doCall() throws Exception {
		RuntimeExceptionDao<Offer, Integer> offerDao = getDbHelper().getOfferDao();
		ImageHelper imageHelper = getDbHelper().getImageHelper();

		Map<Integer, List<Offer>> memberIdsToOffers = new HashMap<Integer, List<Offer>>();
		for (Integer memberId : memberIds) {
			// filterByDates receives the clause after "memberId = ? AND", and the Where it returns
			// is queried directly.
			List<Offer> offersOfMember = filterByDates(offerDao.queryBuilder().where().eq("memberId", memberId).and()).query();
			for (Offer item : offersOfMember) {
				item.setThumbnailImage(imageHelper.queryForId(item.getThumbnailImageId()));
			}
			// A member with no offers still gets an entry with an empty list; a repeated member id
			// is queried again and its entry replaced.
			memberIdsToOffers.put(memberId, offersOfMember);
		}
		return memberIdsToOffers;
	}
}
