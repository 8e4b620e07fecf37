/*
 * Lists ticket events sorted by their date. Each row shows the date as two-digit day, month and
 * year plus time, and poster events have no price shown. One constructor loads ticket events and
 * the other shows a given list.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;
import android.view.View;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A list of tickets.
 */
@SuppressLint("ValidFragment")
public class TicketListFragment extends EventListFragment {
  /**
   * One formatter serves every row; SimpleDateFormat keeps mutable state, so it suits the single
   * thread that binds rows.
   */
  private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy / HH:mm");

  public TicketListFragment(int cardNumber, NavigationSource navigationSource) {
    super(Category.Type.TICKET, cardNumber, navigationSource);
  }

  public TicketListFragment(
      Category.Type categoryType, List<Event> events, int cardNumber,
      NavigationSource navigationSource) {
    super(categoryType, events, cardNumber, navigationSource);
  }

  @Override
  protected Date getEventDateForSorting(Event event) {
    return event.getDate();
  }

  @Override
  protected EventListAdapter createListAdapter(List<Event> events, Set<Integer> newEventIds) {
    return new EventListAdapter(getActivity(), events, newEventIds) {
      @Override
      protected EventCellModel createCellModel(View itemView) {
        // The price view type is always TICKET here, whatever the type of the event being shown.
        return new EventCellModel(itemView, Event.Type.TICKET) {
          @Override
          public void fillWithEvent(Event event) {
            super.fillWithEvent(event);
            // Set here because the base cell model never fills the date.
            date.setText(dateFormatter.format(event.getDate()));
            // GONE frees the price's space for poster events. Other types set it back to VISIBLE,
            // which matters because views are recycled.
            int priceViewVisibility =
                event.getType() == Event.Type.POSTER ? View.GONE : View.VISIBLE;
            price.setVisibility(priceViewVisibility);
          }
        };
      }
    };
  }

  @Override
  protected String getEventTitle() {
    return getResources().getString(R.string.ticket_category_title);
  }
}
