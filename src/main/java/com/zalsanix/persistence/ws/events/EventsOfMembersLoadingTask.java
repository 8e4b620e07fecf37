/*
 * Fetches the events of several members in one request. The response is a list pairing each
 * memberId with its "actions" array, and it is turned into a map from member id to events. Inside
 * callInTx, the code walks the member ids that were requested, not the map keys. For each one it
 * saves that member's events through saveEvent and then calls deleteAllEventsFromMember with the
 * member id and the ids it just saved. The map is returned as it was received.
 */
package com.zalsanix.persistence.ws.events;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.Event;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.client.RestTemplate;

public class EventsOfMembersLoadingTask extends
		AbstractEventLoadingTask<Map<Integer, List<Event>>> {
	private static final String TAG = "EventsOfMembersLoadingTask";

	/**
	 * Mirrors one JSON element, for example {"memberId": 3, "actions": [...]}; a missing "actions"
	 * leaves events null.
	 */
	private static class MemberIdToEvents {

        @JsonProperty("memberId")
        private int memberId;
        @JsonProperty("actions")
        private ArrayList<Event> events;

        public int getMemberId() {
			return memberId;
		}

		public void setMemberId(int memberId) {
			this.memberId = memberId;
		}

        public ArrayList<Event> getEvents() {
            return events;
        }

        public void setEvents(ArrayList<Event> events) {
            this.events = events;
        }

    }

	private static class MemberIdsToEventsList extends ArrayList<MemberIdToEvents> {
		/**
		 * If a memberId appears twice, the later entry overwrites the earlier one in the map.
		 */
		public Map<Integer, List<Event>> toMap() {
			Map<Integer, List<Event>> result = new HashMap<Integer, List<Event>>();
			for (MemberIdToEvents memberIdToEvents : this) {
				result.put(memberIdToEvents.getMemberId(), memberIdToEvents.getEvents());
			}
			return result;
		}
	}

	private final List<Integer> memberIds;
	private final int cardNumber;

	public EventsOfMembersLoadingTask(Context context, DatabaseHelper dbHelper,
			List<Integer> memberIds, int cardNumber) {
		super(context, dbHelper, TAG);
		this.memberIds = memberIds;
		this.cardNumber = cardNumber;
	}

	@Override
	public Map<Integer, List<Event>> doCall() throws Exception {
		long loadingStartTime = System.currentTimeMillis();
		Log.d(TAG, "loading events of members from server");
		final RestTemplate restTemplate = createTemplate();
		final String dateString = formatDate(new Date());
		final MemberIdsToEventsList memberIdsToEventsList = restTemplate.getForObject(
				getServiceUrl() +
						"/action/list-by-member-ids?loadTicketsWithPosters=true&date={date}&ids={memberIds}&cardNumber={cardNumber}",
				MemberIdsToEventsList.class, dateString, buildCommaSeparatedMemberIds(memberIds),
				this.cardNumber);
		Log.d(TAG, "events of members were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");
		long savingStartTime = System.currentTimeMillis();
		final Map<Integer, List<Event>> resultMap = memberIdsToEventsList.toMap();
		callInTx(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				saveEvents(resultMap);
				return null;
			}
		});
		Log.d(TAG, "events were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");
		return resultMap;
	}

	private String buildCommaSeparatedMemberIds(List<Integer> memberIds) {
		// An empty list joins to an empty string.
		return StringUtils.join(memberIds, ',');
	}

	private void saveEvents(Map<Integer, List<Event>> newEvents) throws SQLException {
		// Entries in the response for ids that were not requested are still returned, but they are
		// not saved here.
		for (Integer memberId : memberIds) {
			List<Event> eventsOfMember = newEvents.get(memberId);
			if (eventsOfMember == null) {
				// Covers both a missing key and a null "actions" list, so the delete step still
				// runs with no ids to keep.
				eventsOfMember = ImmutableList.of();
			}
			// Unlike the category task, this one saves before it deletes, and it does both for
			// each member in turn.
			addAndUpdateEvents(eventsOfMember);
			deleteOldEvents(eventsOfMember, memberId);
		}
	}

	private void addAndUpdateEvents(Collection<Event> newEvents) throws SQLException {
		for (Event event : newEvents) {
            saveEvent(event);
		}
	}

	private void deleteOldEvents(Collection<Event> newEvents, int memberId) throws SQLException {
		// A lazy Guava view; the ids are read when deleteAllEventsFromMember iterates them.
		Iterable<Integer> newEventsIds = Iterables.transform(newEvents,
				new Function<Event, Integer>() {
					@Override
					public Integer apply(Event event) {
						return event.getId();
					}
				});
		getDbHelper().getCombinedDao().deleteAllEventsFromMember(memberId, newEventsIds);
	}

}
