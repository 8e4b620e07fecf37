/*
 * Starts event ticket and coupon purchases and handles their result. createPaymentIntent stores a
 * purchase time for each event in shared preferences and builds the payment page address. The
 * hosting tab forwards onActivityResult here. On success the event is reloaded after a configured
 * delay, and its tickets are compared with the stored copy to show either the my-tickets screen or
 * a failure screen. The stored time is removed when new tickets appear, on a failure result, or
 * once it has expired. While it is still fresh, createEventDetailsFragment marks new details
 * screens as needing an update.
 */
package com.zalsanix.events.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalsanix.BackNavigationFragment;
import com.zalsanix.NavigationSource;
import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.events.CouponDetailsFragment;
import com.zalsanix.events.EventDetailsFragment;
import com.zalsanix.events.EventsTabFragment;
import com.zalsanix.events.TicketDetailsFragment;
import com.zalsanix.model.Event;
import com.zalsanix.model.Ticket;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

public class EventsPaymentManager {
    /**
     * The hosting screen must use this request code when it starts the payment activity, because
     * onActivityResult ignores every other code.
     */
    public static final int EVENT_PAYMENT_REQUEST_CODE = 2;
	/**
	 * For event id 42 the preference key becomes purchaseTimestampForEventId_42.
	 */
	private static final String PURCHASE_EVENT_ID_TEMPLATE = "purchaseTimestampForEventId_%d";

    private final DatabaseHelper dbHelper;
    private final EventsTabFragment tabFragment;
    private final Context context;
    /**
     * Created on the first reload and reused afterwards.
     */
    private ProgressDialog waitDialog;

    public EventsPaymentManager(EventsTabFragment tabFragment, DatabaseHelper dbHelper) {
        this.tabFragment = Preconditions.checkNotNull(tabFragment);
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
        context = tabFragment.getActivity();
    }

    /**
     * RESULT_OK starts a delayed reload and RESULT_FIRST_USER shows the failure screen at once.
     * Any other result code, such as a cancel, does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EVENT_PAYMENT_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    checkPayment(Utils.getCardNumber(context), tabFragment.getDataLoader());
                    break;
                case Activity.RESULT_FIRST_USER:
                    onPaymentFail();
                    break;
            }
        }
    }

    /**
     * Does nothing unless the current tab screen is an event details screen. The delay resource is
     * in seconds, so a value of 5 becomes 5000 ms before the reload runs. The wait dialog stays up
     * until the reload's callback stops it.
     */
    private void checkPayment(final int cardNumber, final IDataLoader dataLoader) {
        if (tabFragment.getCurrentFragment() instanceof EventDetailsFragment) {
            final EventDetailsFragment detailsFragment = (EventDetailsFragment) tabFragment.getCurrentFragment();
            startWaitDialog();

            int reloadingDelay = context.getResources().getInteger(R.integer.purchase_notification_delay_seconds) * 1000;
            final int eventId = detailsFragment.getEvent().getId();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    reloadEvent(eventId, cardNumber, dataLoader, detailsFragment);

                }
            }, reloadingDelay);
        }
    }

    /**
     * Dropping the stored purchase time means details screens opened later no longer ask for an
     * update.
     */
    private void onPaymentFail() {
        EventDetailsFragment detailsFragment = (EventDetailsFragment) tabFragment.getCurrentFragment();
        showFailTicketsPayFragment(detailsFragment.getEvent().getType());
        removeLastPurchaseTime(context, detailsFragment.getEvent().getId());
    }

    /**
     * The old event is read from the local database before loading, so that new tickets can be
     * found by comparing against what was stored. A null result and a load error both end in the
     * failure screen for the old event's type, and the wait dialog is stopped first in each case.
     */
    private void reloadEvent(int eventId , int cardNumber, IDataLoader dataLoader, final EventDetailsFragment eventDetailsFragment) {
        final Event oldEvent = dbHelper.getEventDao().queryForId(eventId);

        dataLoader.loadEvent(eventId, cardNumber,
                new UiCompletionCallback<Event>(context) {
                    @Override
                    protected void uiLoadingCompleted(Event newEvent, boolean fromServer) {
                        stopWaitDialog();
                        if (newEvent == null) {
                            showFailTicketsPayFragment(oldEvent.getType());
                        } else {
                            eventDetailsFragment.setEvent(newEvent);
                            List<String> newTicketsNumbers = getNewTickets(oldEvent, newEvent);
                            showMyTickets(eventDetailsFragment, newTicketsNumbers);
                            // The purchase time is cleared only when new tickets arrived. If there
                            // are none, the time stays, so details screens opened later keep
                            // requesting updates until it expires.
                            if (!newTicketsNumbers.isEmpty()) {
                                removeLastPurchaseTime(context, eventDetailsFragment.getEvent().getId());
                            }
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e) {
                        stopWaitDialog();
                        showFailTicketsPayFragment(oldEvent.getType());
                    }
                });
    }

    /**
     * Only TICKET and COUPON have failure screens. Any other type, POSTER included, throws the
     * type's unsupported-type exception.
     */
    private void showFailTicketsPayFragment(Event.Type eventType) {
        Fragment fragment;
        switch (eventType) {
            case TICKET:
                fragment = new TicketPaymentFailureFragment();
                break;
            case COUPON:
                fragment = new CouponPaymentFailureFragment();
                break;
            default:
                throw eventType.newUnsupportedEventTypeException();
        }
        tabFragment.pushFragment(fragment, true);
    }

    private void showMyTickets(EventDetailsFragment eventDetailsFragment, List<String> newTickets) {
        // The new numbers are always passed as present, even when the list is empty.
        AbstractMyTicketsFragment myTicketsFragment = eventDetailsFragment.createMyTicketsFragment(Optional.of(newTickets));
        tabFragment.pushFragment(myTicketsFragment, true);
    }

    /**
     * Returns the numbers of tickets whose id is absent from the old event, in the new event's
     * order. With old ids 1 and 2 and new tickets 1, 2 and 3, only ticket 3's number is returned.
     * An empty result means no new tickets.
     */
    private List<String> getNewTickets(Event oldEvent, Event newEvent) {
        final Set<Integer> oldTicketsIds = ImmutableSet.copyOf(Iterables.transform(oldEvent.getTickets(), new Function<Ticket, Integer>() {
            @Override
            public Integer apply(Ticket input) {
                return input.getId();
            }
        }));

        List<String> newTickets = FluentIterable.from(newEvent.getTickets()).filter(new Predicate<Ticket>() {
            @Override
            public boolean apply(Ticket newTicket) {
                return !oldTicketsIds.contains(newTicket.getId());
            }
        }).transform(new Function<Ticket, String>() {
            @Override
            public String apply(Ticket input) {
                return input.getNumber();
            }
        }).toList();
        return newTickets;
    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while the reload is pending.
     */
    private void startWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(context);
            waitDialog.setMessage(context.getString(R.string.please_wait));
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    /**
     * The checks let this run when the dialog was never created or is already hidden.
     */
    private void stopWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    public static void showEventDetailsFragment(Event event, Fragment sender, BackNavigationFragment tabFragment, NavigationSource navigationSource) {
        FragmentActivity context = tabFragment.getActivity();
        EventDetailsFragment detailsFragment = createEventDetailsFragment(context, event, navigationSource);
        tabFragment.pushFragment(detailsFragment, sender, true);
    }

    public static EventDetailsFragment createEventDetailsFragment(Context context, Event event, NavigationSource navigationSource) {
        EventDetailsFragment detailsFragment = createDetailsFragment(event, navigationSource);
        // getLastPurchaseTime returns 0 when no time is stored, so passedTime is the current epoch
        // time, far beyond the timeout, and the removal branch runs. The timeout resource is in
        // hours: a value of 2 gives 2 * 60 * 60 * 1000 = 7,200,000 ms. A purchase started within
        // that window marks the new screen as needing an update, while an older one is cleared.
        long passedTime = System.currentTimeMillis() - getLastPurchaseTime(context, event.getId());
        long purchaseTimeout = context.getResources().getInteger(R.integer.tickets_purchase_request_valid_time_hours) * 60 * 60 * 1000;
        if (passedTime < purchaseTimeout) {
            detailsFragment.setUpdateRequired();
        } else {
            removeLastPurchaseTime(context, event.getId());
        }
        return detailsFragment;
    }

    /**
     * TICKET and POSTER share the ticket details screen, COUPON gets the coupon one, and any other
     * type throws.
     */
    private static EventDetailsFragment createDetailsFragment(Event event, NavigationSource navigationSource) {
        EventDetailsFragment detailsFragment;
        switch (event.getType()) {
            case TICKET:
            case POSTER:
                detailsFragment = new TicketDetailsFragment(event, navigationSource);
                break;
            case COUPON:
                detailsFragment = new CouponDetailsFragment(event, navigationSource);
                break;
            default:
                throw event.getType().newUnsupportedEventTypeException();
        }
        return detailsFragment;
    }

    private static long getLastPurchaseTime(Context context, int eventId){
        SharedPreferences sharedPreferences = Utils.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(getPurchaseEventTimeKey(eventId), 0);
    }

    private static void setLastPurchaseTime(Context context, int eventId, long time){
        SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences(context).edit();
        editor.putLong(getPurchaseEventTimeKey(eventId), time);
        editor.commit();
    }

    private static void removeLastPurchaseTime(Context context, int eventId) {
        SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences(context).edit();
        editor.remove(getPurchaseEventTimeKey(eventId));
        editor.commit();
    }

    private static String getPurchaseEventTimeKey(int eventId) {
        return String.format(PURCHASE_EVENT_ID_TEMPLATE, eventId);
    }

    public static Intent createPaymentIntent(Context context,
            Event event, String email, int ticketsNumber, boolean needsToUpdateLastPurchaseTime) {

        // When needsToUpdateLastPurchaseTime is set, the current time is stored first, which later
        // lets reloads and details screens treat this purchase as pending. Any type other than
        // TICKET gets the coupon browser title. The raw success and fail addresses go to
        // PaymentActivity, while the payment page receives them wrapped in the service's redirect
        // address.
        if (needsToUpdateLastPurchaseTime) {
            setLastPurchaseTime(context, event.getId(), System.currentTimeMillis());
        }
        int titleRes = event.getType() == Event.Type.TICKET ? R.string.ticket_payment_browser_title : R.string.coupon_payment_browser_title;
        String title = context.getResources().getString(titleRes);
        String successUrl = context.getString(R.string.pay_my_ticket_success_url);
        String failUrl = context.getString(R.string.pay_my_ticket_fail_url);

        String paymentUrl = buildPaymentUrl(context, event, email, ticketsNumber, successUrl, failUrl).toString();
        return PaymentActivity.createPaymentIntent(context, successUrl, failUrl, paymentUrl, title, false);
    }

    /**
     * Produces the service address with the path segments rbk/ticket and query parameters for the
     * card number, event id, ticket count, email and the two wrapped return addresses.
     * appendQueryParameter encodes each value, so a wrapped address with its own query string
     * stays a single parameter.
     */
    private static Uri buildPaymentUrl(Context context, Event event, String email, int ticketsNumber, String successUrl, String failUrl) {
        Uri.Builder builder = Uri.parse(getServiceUrl(context)).buildUpon();
        builder.appendPath("rbk").appendPath("ticket");
        builder.appendQueryParameter("number", Integer.toString(Utils.getCardNumber(context)));
        builder.appendQueryParameter("actionId", Integer.toString(event.getId()));
        builder.appendQueryParameter("ticketsNumber", Integer.toString(ticketsNumber));
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("successUrl", wrapWithRedirectUrl(context, successUrl));
        builder.appendQueryParameter("failUrl", wrapWithRedirectUrl(context, failUrl));
        return builder.build();
    }

    /**
     * Produces service_url/rbk/redirect with the given address as its url parameter. The result is
     * encoded again when it is placed in the payment address.
     */
    private static String wrapWithRedirectUrl(Context context, String url) {
        Uri.Builder builder = Uri.parse(getServiceUrl(context)).buildUpon();
        builder.appendPath("rbk").appendPath("redirect");
        builder.appendQueryParameter("url", Uri.parse(url).buildUpon().toString());
        return builder.build().toString();
    }

    private static String getServiceUrl(Context context) {
        return context.getString(R.string.service_url);
    }

}
