/*
 * Opens a group of events on the coupons tab of the tab activity as either a list or a details
 * screen. tryToShowEvents maps each event to the ticket or coupon category by its type. If both
 * categories occur it asks the user which to show, if one occurs it shows that one, and if the
 * list is empty it reports the event as deleted. showEvents then keeps only events of the chosen
 * category and opens a list fragment for more than one of them or a details fragment for exactly
 * one.
 */
package com.zalsanix.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.purchase.EventsPaymentManager;
import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;
import com.zalsanix.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class EventsFragmentManager {
  private final TabsFragmentActivity tabsFragmentActivity;

  public EventsFragmentManager(TabsFragmentActivity tabsFragmentActivity) {
    this.tabsFragmentActivity = Preconditions.checkNotNull(tabsFragmentActivity);
  }

  public void tryToShowEvents(
      final List<Event> events, final NavigationSource navigationSource) {
    final List<Event.Type> ticketEventTypes = Category.Type.TICKET.getEventTypes();
    final List<Event.Type> couponEventTypes = Category.Type.COUPON.getEventTypes();
    // The enum set drops duplicates, so its size counts distinct categories, from zero to two. For
    // example, two tickets and one coupon give {TICKET, COUPON}, size 2. The set is built at once,
    // so an event whose type is in neither list throws here and no screen is shown.
    Set<Category.Type> categoryTypes =
        Sets.immutableEnumSet(Iterables.transform(events, new Function<Event, Category.Type>() {
          @Override
          public Category.Type apply(Event event) {
            Category.Type categoryType;
            if (ticketEventTypes.contains(event.getType())) {
              categoryType = Category.Type.TICKET;
            } else if (couponEventTypes.contains(event.getType())) {
              categoryType = Category.Type.COUPON;
            } else {
              throw event.getType().newUnsupportedEventTypeException();
            }
            return categoryType;
          }
        }));
    if (categoryTypes.size() > 1) {
      showEventsTypeSelectionMessage(events, navigationSource);
    } else if (categoryTypes.size() == 1) {
      showEvents(events, categoryTypes.iterator().next(), navigationSource);
    } else {
      // Reached only when events is empty, since every mapped event adds a category.
      showEventIsDeletedMessage();
    }
  }

  private void showEventIsDeletedMessage() {
    AlertDialog.Builder builder = new AlertDialog.Builder(tabsFragmentActivity);
    builder.setTitle(R.string.deleted_event_message_title);
    builder.setMessage(R.string.deleted_event_message_text);
    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.create().show();
  }

  private void showEventsTypeSelectionMessage(
      final List<Event> events, final NavigationSource navigationSource) {
    // The negative button opens tickets and the positive button opens coupons.
    new AlertDialog.Builder(tabsFragmentActivity)
        .setTitle(R.string.select_events_type_dialog_title)
        .setMessage(R.string.select_events_type_dialog_message)
        .setNegativeButton(
            R.string.select_events_type_tickets_button,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showEvents(events, Category.Type.TICKET, navigationSource);
              }
            })
        .setPositiveButton(
            R.string.select_events_type_coupons_button,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showEvents(events, Category.Type.COUPON, navigationSource);
              }
            })
        .show();
  }

  private void showEvents(
      List<Event> events, Category.Type categoryType, NavigationSource navigationSource) {
    final List<Event.Type> eventTypes = categoryType.getEventTypes();
    List<Event> filteredEvents = Lists.newArrayList(Iterables.filter(events, new Predicate<Event>() {
      @Override
      public boolean apply(Event event) {
        return eventTypes.contains(event.getType());
      }
    }));
    Fragment initialFragment;
    // The chosen category always came from these events, so filteredEvents has at least one
    // element and get(0) is safe.
    if (filteredEvents.size() > 1) {
      initialFragment = createEventsListFragment(filteredEvents, categoryType, navigationSource);
    } else {
      initialFragment = createEventDetailsFragment(filteredEvents.get(0), navigationSource);
    }
    // Both ticket and coupon screens open on the tab registered as COUPONS_TAG.
    tabsFragmentActivity.showAsInitialFragmentOnAnotherTab(
        TabsFragmentActivity.COUPONS_TAG, initialFragment);
  }

  private Fragment createEventsListFragment(
      List<Event> events, Category.Type categoryType, NavigationSource navigationSource) {
    EventListFragment listFragment;
    // The chosen category is passed on unchanged to the matching list fragment.
    switch (categoryType) {
      case TICKET:
        listFragment =
            new TicketListFragment(
                categoryType,
                events,
                Utils.getCardNumber(tabsFragmentActivity),
                navigationSource);
        break;
      case COUPON:
        listFragment =
            new CouponListFragment(
                categoryType,
                events,
                Utils.getCardNumber(tabsFragmentActivity),
                navigationSource);
        break;
      default:
        throw categoryType.newUnsupportedCategoryTypeException();
    }
    return listFragment;
  }

  private Fragment createEventDetailsFragment(Event event, NavigationSource navigationSource) {
    return EventsPaymentManager.createEventDetailsFragment(tabsFragmentActivity, event, navigationSource);
  }
}
