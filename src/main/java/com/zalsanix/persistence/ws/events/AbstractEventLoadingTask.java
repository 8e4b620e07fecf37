/*
 * Saves one event received from the web service together with the records it links to: its
 * thumbnail image, its member, its tickets with their QR images, and its city. Subclasses fetch
 * the data and call saveEvent, which runs the private update steps in a fixed order before writing
 * the event row. Several steps compare the incoming object with the copy already stored under the
 * same id, so they must run before that stored copy is overwritten.
 */
package com.zalsanix.persistence.ws.events;

import android.content.Context;

import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Ticket;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public abstract class AbstractEventLoadingTask<T> extends AbstractWsLoadingTask<T> {

	public AbstractEventLoadingTask(Context context,
			DatabaseHelper dbHelper, String loggingTag) {
		super(context, dbHelper, loggingTag);
	}

	/**
	 * The order is needed: updateThumbnailImage reads the stored event by id, so it has to run
	 * before createOrUpdate below replaces that row.
	 */
	protected final void saveEvent(Event event) {
		updateThumbnailImage(event);
		updateMember(event);
		updateTickets(event);
		updateCity(event);

		getDbHelper().getEventDao().createOrUpdate(event);
	}

	private void updateCity(Event event) {
		// The city is assigned even when queryForId finds nothing, so an unknown cityId leaves the
		// event with a null city.
		event.setCity(getDbHelper().getCityDao().queryForId(event.getCityId()));
	}

	private void updateMember(Event event) {
		Member member = getDbHelper().getMemberDao().queryForId(event.getMemberId());
		// If the member isn't stored locally, the event keeps the member it arrived with and no
		// member row is written.
		if (member != null) {
			event.setMember(member);
			// The flag is only set to true here; nothing in this class clears it.
			member.setHasEvents(true);
            getDbHelper().getMemberDao().update(member);
        }

    }

	/**
	 * A changed thumbnail id makes the old image get deleted first. For example, stored id 5 and
	 * incoming id 7 delete image 5, then save image 7.
	 */
	private void updateThumbnailImage(Event event) {
		RuntimeExceptionDao<Event, Integer> eventDao = getDbHelper().getEventDao();
		Event oldEvent = eventDao.queryForId(event.getId());
		if (oldEvent != null) {
			int oldImageId = oldEvent.getThumbnailImageId();
			int newImageId = event.getThumbnailImageId();
			if (oldImageId != newImageId) {
				getDbHelper().getImageHelper().deleteById(oldImageId);
			}
		}
		getDbHelper().getImageHelper().createOrUpdate(event.getThumbnailImage());
		// Reads the id after createOrUpdate so the event's foreign key matches the saved image
		// row; the event must carry a thumbnail image, or this line throws.
		event.setThumbnailImageId(event.getThumbnailImage().getId());
	}

	private void updateTickets(Event event) {
		RuntimeExceptionDao<Ticket, Integer> ticketDao = getDbHelper().getTicketDao();

		// Stored tickets of this event are cleaned up first, given the incoming ticket ids, before
		// the incoming tickets are upserted.
		deleteOldTickets(event.getId(), event.getTickets());

		for (Ticket ticket : event.getTickets()) {
			ticket.setEvent(event);
			// Must run before createOrUpdate, because it compares against the ticket row that is
			// still stored.
			updateQrImage(ticket);
			ticketDao.createOrUpdate(ticket);
		}
	}

	private void updateQrImage(Ticket newTicket) {
		RuntimeExceptionDao<Ticket, Integer> ticketDao = getDbHelper().getTicketDao();
		Ticket oldTicket = ticketDao.queryForId(newTicket.getId());
		if (oldTicket != null) {
			if (oldTicket.getQrcodeId() != newTicket.getQrcodeId()) {
				getDbHelper().getImageHelper().deleteById(oldTicket.getQrcodeId());
			}
		}
	}

	private void deleteOldTickets(int eventId, Iterable<Ticket> newTickets) {
		// Iterables.transform returns a lazy view, so the ids are read only when the DAO iterates
		// them.
		Iterable<Integer> newTicketsIds = Iterables.transform(newTickets,
				new Function<Ticket, Integer>() {
			@Override
			public Integer apply(Ticket input) {
				return input.getId();
			}
		});
		getDbHelper().getCombinedDao().deleteAllTicketsFromEvent(eventId, newTicketsIds);
	}

}
