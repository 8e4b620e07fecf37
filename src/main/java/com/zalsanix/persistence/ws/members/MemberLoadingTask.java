/*
 * Fetches one member from the web service for a card number and today's date, and saves it with
 * its dependent rows before returning it. The save runs only when the server returns a body; all
 * of its writes go through one callInTx call.
 */
package com.zalsanix.persistence.ws.members;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class MemberLoadingTask extends AbstractMemberLoadingTask<Member> {

	private static final String TAG = "MemberLoadingTask";

	private final int memberId;
    private final int cardNumber;

	public MemberLoadingTask(Context context, DatabaseHelper dbHelper, int memberId, int cardNumber) {
		super(context, dbHelper, TAG);

		this.memberId = memberId;
        this.cardNumber = cardNumber;
	}

	@Override
	public Member doCall() throws Exception {
        Log.d(TAG, "loading member from server");

        RestTemplate restTemplate = createTemplate();
		// The template variables are filled in order: memberId, cardNumber, then the formatted
		// current date. The activeOnly=true parameter is fixed.
		final Member member = restTemplate.getForObject(
                getServiceUrl() + "/member/{id}?cardNumber={cardNumber}&activeOnly=true&date={date}",
				Member.class, memberId, cardNumber, formatDate(new Date()));

        Log.d(TAG, "member was loaded from server");

		// A null response writes nothing, and null is returned to the caller.
		if (member != null) {
			callInTx(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					saveMember(member);
					return null;
				}
			});

            Log.d(TAG, "member was saved to DB");
		}

		return member;
	}

	/**
	 * Gathers the five DAOs from the helper and passes them to the inherited overload, which takes
	 * them as parameters.
	 */
	private void saveMember(Member member) throws SQLException {
		RuntimeExceptionDao<Member, Integer> memberDao = getDbHelper().getMemberDao();
		RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao = getDbHelper().getMemberToCategoryDao();
		RuntimeExceptionDao<Offer, Integer> offerDao = getDbHelper().getOfferDao();
		RuntimeExceptionDao<Event, Integer> eventDao = getDbHelper().getEventDao();
		RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();

        saveMember(member, memberDao, memberToCategoryDao, offerDao, eventDao, cityDao);
	}
}
