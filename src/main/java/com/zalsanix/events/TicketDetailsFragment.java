/*
 * Specializes event details for ticket events. Ticket counts are worded with three plural string
 * forms. The date is valid only while it is still in the future, and the payment block shows only
 * for events of type TICKET. Navigating back reports the ticket source.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.events.purchase.AbstractMyTicketsFragment;
import com.zalsanix.events.purchase.MyTicketsFragment;
import com.zalsanix.model.Event;
import com.google.common.base.Optional;

import java.util.List;

/**
 * A class that represents details of a concrete ticket event.
 */
@SuppressLint("ValidFragment")
public class TicketDetailsFragment extends EventDetailsFragment {

  public TicketDetailsFragment(Event event, NavigationSource navigationSource) {
    super(event, navigationSource);
  }

  @Override
  protected String getTicketString(int ticketCount) {
    return formatNumberStringByTemplate(
        ticketCount,
        R.string.ticket_count_1,
        R.string.ticket_count_2,
        R.string.ticket_count_5);
  }

  @Override
  protected boolean isValidEventDate() {
    // Strictly later than now, so an event starting in the current millisecond already counts as
    // invalid.
    return getEvent().getDate().getTime() > System.currentTimeMillis();
  }

  @Override
  public AbstractMyTicketsFragment createMyTicketsFragment(Optional<List<String>> newTickets) {
    // Shows the event's own tickets, and passes newTickets on unchanged.
    return new MyTicketsFragment(getEvent().getTickets(), newTickets);
  }

  @Override
  protected String getEventTitle() {
    return getResources().getString(R.string.ticket_category_title);
  }

  @Override
  protected boolean hasVisiblePaymentBlock() {
    return getEvent().getType() == Event.Type.TICKET;
  }

  @Override
  protected NavigationSource getParentNavigationSource() {
    return NavigationSource.TICKET;
  }
}
