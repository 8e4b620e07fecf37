/*
 * Fetches the member list for one category, or for a whole city when the category is the 'all
 * members' one, and saves it in one callInTx call. It first adds or updates each received member,
 * then deletes stored members of that category that are missing from the response. The time spent
 * loading and saving is logged.
 */
package com.zalsanix.persistence.ws.members;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class MembersLoadingTask extends AbstractMemberLoadingTask<List<Member>> {

	private static final String TAG = "MembersLoadingTask";

	private final int categoryId;
	private final int cityId;
    private final int cardNumber;

	public MembersLoadingTask(Context context, DatabaseHelper dbHelper,
							  int categoryId, int cityId, int cardNumber) {
		super(context, dbHelper, TAG);

		this.categoryId = categoryId;
		this.cityId = cityId;
        this.cardNumber = cardNumber;
	}

	@Override
	public List<Member> doCall() throws Exception {
		long loadingStartTime = System.currentTimeMillis();

        Log.d(TAG, "loading members from server");

        RestTemplate restTemplate = createTemplate();
        List<Member> members;
		String dateString = formatDate(new Date());
        // The 'all members' category selects the URL filtered by cityId; any other category uses
        // the URL filtered by categoryId.
        if(Category.isAllMembersCategory(categoryId)) {
			members = restTemplate.getForObject(getServiceUrl() + "/member/list?cityId={cityId}&cardNumber={cardNumber}&date={date}",
            		MembersList.class, cityId, cardNumber, dateString);
        } else {
			members = restTemplate.getForObject(getServiceUrl() + "/member/list?categoryId={categoryId}&cardNumber={cardNumber}&date={date}",
            		MembersList.class,
					categoryId, cardNumber, dateString);
        }

        Log.d(TAG, "members were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

		// The anonymous Callable below captures this final copy of the list.
		final List<Member> loadedMembers = members;

		long savingStartTime = System.currentTimeMillis();
		callInTx(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				saveMembers(loadedMembers);
				return null;
			}
		});
        Log.d(TAG, "members were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");

		return members;
	}

	/**
	 * Adds and updates come before deletion, so the received members are already stored when old
	 * ones are removed.
	 */
	private void saveMembers(Collection<Member> newMembers) throws SQLException {
		addAndUpdateMembers(newMembers);
		deleteOldMembers(newMembers);
	}

	private void addAndUpdateMembers(Collection<Member> newMembers) throws SQLException {
		RuntimeExceptionDao<Member, Integer> memberDao = getDbHelper().getMemberDao();
		RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao = getDbHelper().getMemberToCategoryDao();
		RuntimeExceptionDao<Offer, Integer> offerDao = getDbHelper().getOfferDao();
		RuntimeExceptionDao<Event, Integer> eventDao = getDbHelper().getEventDao();
		RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();

		// Members are saved one at a time, in the order the server returned them, all with the
		// same DAO instances.
		for (Member member : newMembers) {
            saveMember(member, memberDao, memberToCategoryDao, offerDao, eventDao, cityDao);
        }
	}

	private void deleteOldMembers(Collection<Member> newMembers) throws SQLException {
		// Iterables.transform gives a lazy view, so ids are read from the members only when the
		// combined DAO iterates it.
		Iterable<Integer> newMembersIds = Iterables.transform(newMembers, new Function<Member, Integer>() {
			@Override
			public Integer apply(Member member) {
				return member.getId();
			}
		});

		// Deletion is limited to categoryId even when the list was fetched by city.
		getDbHelper().getCombinedDao().deleteAllMembersFromCategory(categoryId, newMembersIds);
	}

	/**
	 * The concrete subclass fixes the Member element type, so RestTemplate can convert the JSON
	 * array where List<Member>.class cannot be written.
	 */
	private static class MembersList extends ArrayList<Member> {
	}
}
