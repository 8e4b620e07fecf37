/*
 * Declares bulk deletions of cached events, tickets, members, offers and their categories, each
 * scoped by one owning id such as a city, member, event or category. Every method also takes an
 * iterable of ids named as ones to exclude, and the city-level event deletion also takes a list of
 * event types.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Event;

import java.util.List;

public interface CombinedDao {
	void deleteAllEventsFromCity(int cityId, List<Event.Type> eventTypes, Iterable<Integer> eventIdsToExclude);
	void deleteAllEventsFromMember(int memberId, Iterable<Integer> eventIdsToExclude);
	void deleteAllTicketsFromEvent(int eventId, Iterable<Integer> ticketIdsToExclude);
	void deleteAllMembersCategoriesFromCity(int cityId, Iterable<Integer> categoryIdsToExclude);
	void deleteAllMembersFromCategory(int categoryId, Iterable<Integer> memberIdsToExclude);
	void deleteAllMembersFromCity(int cityId, Iterable<Integer> memberIdsToExclude);
	void deleteAllOffersCategoriesFromCity(int cityId, Iterable<Integer> categoryIdsToExclude);
	void deleteAllOffersFromCategory(int categoryId, Iterable<Integer> offerIdsToExclude);
	void deleteAllOffersFromCity(int cityId, Iterable<Integer> offerIdsToExclude);
	void deleteAllOffersFromMember(int memberId, Iterable<Integer> offerIdsToExclude);
}
