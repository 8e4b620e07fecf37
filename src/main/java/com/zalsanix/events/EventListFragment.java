/*
 * Shows a sorted list of one category's events, either a list given up front or one loaded for the
 * resolved city, and follows changes to the count of new events. startUpdating shows the supplied
 * list if there is one. Otherwise it clears the list, resolves the city id, then asks the data
 * loader for events, and each asynchronous step checks isResumed before touching the UI.
 * showEvents fetches the category's new-item ids, builds the subclass adapter and shows the
 * mark-as-read button only when that set is non-empty. A local broadcast receiver, live between
 * onCreateView and onDestroyView, reruns startUpdating on count changes but skips the next
 * broadcast after the user's own mark-as-read.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsanix.CopApplication;
import com.zalsanix.MarkAsReadButtonHelper;
import com.zalsanix.MenuButtonListener;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.TitledListFragment;
import com.zalsanix.events.purchase.EventsPaymentManager;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A base class for lists of events. Namely, this list loads and shows list of events
 * for a category type, either tickets or coupons.
 * Extending this class and doing some configuration, you may create a list for any category.
 *
 * @see TicketListFragment
 * @see CouponListFragment
 */
@SuppressLint("ValidFragment")
public abstract class EventListFragment extends TitledListFragment {
  private static final String TAG = "EventListFragment";

  private final Category.Type categoryType;
  private final int cardNumber;
  private final NavigationSource navigationSource;
  /**
   * Null unless the list-taking constructor set it, and startUpdating uses that to choose between
   * loading and showing. Loaded results are never stored here, so each update of a loading
   * fragment loads again.
   */
  private List<Event> events;
  /**
   * Created in onCreateView; startEventsLoading, showEvents and resetNewEvents all use it, so they
   * need the view to exist.
   */
  private MarkAsReadButtonHelper markAsReadButtonHelper;

  /**
   * Leaves events null, so this fragment loads its list for the resolved city and card number.
   */
  public EventListFragment(
      Category.Type categoryType, int cardNumber, NavigationSource navigationSource) {
    this.categoryType = Preconditions.checkNotNull(categoryType);
    this.cardNumber = cardNumber;
    this.navigationSource = Preconditions.checkNotNull(navigationSource);
  }

  /**
   * Creates a list of the given {@link Event}s. It doesn't load items - just only gets
   * them as an input.
   */
  public EventListFragment(
      Category.Type categoryType, List<Event> events, int cardNumber,
      NavigationSource navigationSource) {
    this.categoryType = Preconditions.checkNotNull(categoryType);
    this.events = Preconditions.checkNotNull(events);
    this.cardNumber = cardNumber;
    this.navigationSource = Preconditions.checkNotNull(navigationSource);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    TitleBar titleBar = (TitleBar) view.findViewById(R.id.titleBarContainer);
    titleBar.showActionButton(TitleBar.ButtonType.Menu,
        new MenuButtonListener((TabsFragmentActivity) getActivity()));
    setTopTitle(getEventTitle());
    LocalBroadcastManager broadcastManager =
        LocalBroadcastManager.getInstance(getActivity());
    // Paired with the unregister call in onDestroyView, so the receiver lives only as long as the
    // view.
    broadcastManager.registerReceiver(newEventsCountChangedReceiver,
        new IntentFilter(
            ObjectsAvailabilityNotificationService.NEW_EVENTS_COUNT_CHANGED_BROADCAST_ACTION));
    markAsReadButtonHelper = new MarkAsReadButtonHelper(
        getDefaultListViewPaddingH(), getDefaultListViewPaddingV(),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetNewEvents();
          }
        });
    markAsReadButtonHelper.inflateView(getContext(), getContentContainer(view));
    // Kept hidden until showEvents finds new ids for this category.
    markAsReadButtonHelper.setVisible(false);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    broadcastManager.unregisterReceiver(newEventsCountChangedReceiver);
  }

  protected abstract String getEventTitle();

  protected abstract EventListAdapter createListAdapter(
      List<Event> events, Set<Integer> newItemIds);

  protected abstract Date getEventDateForSorting(Event event);

  private EventsTabFragment getTabFragment() {
    return (EventsTabFragment) getParentFragment();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    EventListAdapter adapter = (EventListAdapter) getListAdapter();
    Event event = adapter.getItem(position);
    // The adapter may hold an event since removed locally, so the database decides between details
    // and the deleted message.
    if (isEventExistsInDb(event)) {
      showEventDetails(event);
    } else {
      showEventIsDeletedMessage();
    }
  }

  private void showEventDetails(Event event) {
    EventsPaymentManager.showEventDetailsFragment(
        event, this, getTabFragment(), navigationSource);
  }

  // Shown when the clicked event is no longer in the local database
  private void showEventIsDeletedMessage() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.deleted_event_message_title);
    builder.setMessage(R.string.deleted_event_message_text);
    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.create().show();
  }

  private boolean isEventExistsInDb(Event event) {
    return getTabFragment().getDbHelper().getEventDao().idExists(event.getId());
  }

  @Override
  protected void startUpdating() {
    // A fragment built with a list shows it straight away, with no city lookup or network load.
    if (events == null) {
      startEventsLoading();
    } else {
      showEvents(events);
    }
  }

  private void startEventsLoading() {
    // Hiding the button and dropping the adapter keep stale rows and a stale button off screen
    // while loading.
    markAsReadButtonHelper.setVisible(false);
    startAnimation();
    CopApplication application = (CopApplication) getActivity().getApplication();
    CityIdResolver cityIdResolver = application.getCityIdResolver();
    cityIdResolver.resolveCityId(new CityIdResolver.Callback() {
      @Override
      public void onCityIdResolved(Integer cityId) {
        // The callback can arrive after the fragment left the resumed state, and then the result
        // is dropped.
        if (isResumed()) {
          startLoadingTask(cityId);
        }
      }

      @Override
      public void onCityIdResolvingFailed() {
        Log.e(TAG, "Failed to resolve city id");
        if (isResumed()) {
          showLoadingError();
        }
      }
    });
  }

  private void startLoadingTask(int cityId) {
    IDataLoader dataLoader = getDataLoader();
    dataLoader.loadEvents(categoryType, cityId, cardNumber,
        new UiCompletionCallback<List<Event>>(getActivity()) {
          @Override
          protected void uiLoadingCompleted(List<Event> events, boolean isFromServer) {
            if (isResumed()) {
              showEvents(events);
            }
          }

          @Override
          protected void uiLoadingFailed(Exception e) {
            if (isResumed()) {
              // The empty list replaces any earlier rows before the dialog offers a retry.
              showEvents(ImmutableList.<Event>of());
              showLoadingError();
            }
          }
        }, true);
  }

  private void showLoadingError() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.unavailable_events_error_title);
    builder.setMessage(R.string.unavailable_events_error_text);
    builder.setPositiveButton(
        R.string.try_again_alert_button_title,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A retry reruns the whole chain, city resolution included.
            startEventsLoading();
          }
        });
    builder.setNegativeButton(
        R.string.cancel_alert_button_title,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.create().show();
  }

  protected void showEvents(List<Event> events) {
    Set<Integer> newItemIds =
        getDataLoader().getCategoriesEventsCount().getItemIdsForCategory(categoryType.getValue());
    // sort reorders the given list in place, including a list passed to the constructor, and the
    // adapter shows that same list.
    EventListAdapter adapter = createListAdapter(sort(events), newItemIds);
    setListAdapter(adapter);
    markAsReadButtonHelper.setVisible(!newItemIds.isEmpty());
  }

  private void startAnimation() {
    // Only when an adapter is present, so the first load does not reset an empty list.
    if (getListAdapter() != null) {
      setListAdapter(null);
      setListShown(false);
    }
  }

  /**
   * Future events come before past ones. Future events with tickets come before those without, and
   * each group is ordered by ascending date. For example, future A with no tickets at 10:00,
   * future B with two tickets at 12:00 and past C give B, A, C.
   */
  private List<Event> sort(List<Event> events) {
    Collections.sort(events, new Comparator<Event>() {
      @Override
      public int compare(Event lhs, Event rhs) {
        // getEventDateForSorting must return a non-null date for every event, or this comparison
        // fails.
        Long lhsTime = getEventDateForSorting(lhs).getTime();
        Long rhsTime = getEventDateForSorting(rhs).getTime();
        boolean oldLhs = !lhs.isInFuture();
        boolean oldRhs = !rhs.isInFuture();
        if (oldLhs && oldRhs) {
          return lhsTime.compareTo(rhsTime);
        }
        // Future events go before past ones
        if (oldLhs != oldRhs) {
          return oldLhs ? 1 : -1;
        }
        // Among future events, the ones with tickets go first
        int rhsTickets = rhs.getTickets().size();
        int lhsTickets = lhs.getTickets().size();
        // Only zero versus non-zero matters, so events with one ticket and with five tickets tie
        // here and fall back to date.
        if ((lhsTickets != 0) != (rhsTickets != 0)) {
          return lhsTickets != 0 ? -1 : 1;
        }
        return lhsTime.compareTo(rhsTime);
      }
    });
    return events;
  }

  /**
   * Fires when the notification service reports a changed count of new events.
   */
  private final BroadcastReceiver newEventsCountChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The flag swallows exactly one broadcast, the one expected after resetNewEvents; any other
      // broadcast reloads through startUpdating.
      if (wasMarkedAsRead) {
        wasMarkedAsRead = false;
      } else {
        startUpdating();
      }
    }
  };
  private boolean wasMarkedAsRead = false;

  // Called when the user clicks on "Mark as read" button
  private void resetNewEvents() {
    // Read before the reset so the activity receives the ids that are currently new.
    Set<Integer> newEventIds =
        getDataLoader().getCategoriesEventsCount().getItemIdsForCategory(categoryType.getValue());
    TabsFragmentActivity activity = (TabsFragmentActivity) getActivity();
    activity.resetNewEventIds(newEventIds);
    wasMarkedAsRead = true;
    ListAdapter adapter = getListAdapter();
    // No adapter exists while a load is in progress, so only a shown list has markers to clear.
    if (adapter != null) {
      ((EventListAdapter) adapter).resetNewItemIds();
    }
    markAsReadButtonHelper.setVisible(false);
  }

  private IDataLoader getDataLoader() {
    CopApplication application = (CopApplication) getActivity().getApplication();
    return application.getDataLoader();
  }
}
