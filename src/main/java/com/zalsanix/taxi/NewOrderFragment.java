/*
 * Builds a taxi order from a pickup and a destination address, shows its price quote and sends it.
 * Tapping either address row pushes EditAddressFragment, and the edited address comes back as a
 * local broadcast that addressChangedReceiver writes into the order. Once both ends are non-empty,
 * the receiver asks the session for a price and enables the send button. sendOrder then posts the
 * order and replaces this screen with OrderStatusFragment. While the fragment is resumed, a timer
 * polls for active orders every five seconds and switches to the status screen for the first one
 * returned.
 */
package com.zalsanix.taxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.model.Card;
import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.Order;
import com.zalsanix.model.taxi.PriceObject;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Strings;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NewOrderFragment extends BaseTaxiFragment {

    public static final String TAG = "NewOrderFragment";
    /**
     * Milliseconds between active-order checks, used as the Timer period in onResume, so 5000
     * means one request every five seconds.
     */
    public static final int CHECK_NEW_ORDERS_INTERVAL = 5000;

    private TitleBar titleBarContainer;
    private TaxiButton callDispatcherButton;
    private TaxiButton sendOrderButton;

    private View fromContainer;
    private View toContainer;
    private View priceWithoutDiscountContainer;
    private TextView fromTextView;
    private TextView toTextView;
    private TextView priceWithoutDiscountTextView;
    private TextView roubleWithoutDiscountTextView;
    private View progressBarContainer;
    private TextView priceTextView;
    private TextView roubleTextView;
    private TextView descriptionTextView;
    private TextView callDescription1;
    private TextView callDescription2;

    /**
     * The order under construction. addressChangedReceiver replaces its from and to addresses
     * whole, and the same object goes to getPrice and to sendOrder.
     */
    private Order order;

    /**
     * Discounted price from the last successful quote. It is null until a quote arrives and keeps
     * its old value when a later quote fails; sendStatistics reports it.
     */
    private BigDecimal totalPrice;
    /**
     * A new Timer is made in every onResume and cancelled in onPause, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    private Timer checkNewOrderTimer;

    /**
     * Both ends start as addresses with a new StreetObject and House, so isAddressEmpty and
     * formatAddress can ask them for fields before the user has picked anything.
     */
    public NewOrderFragment() {
        order = new Order();
        order.setFrom(newEmptyAddress());
        order.setTo(newEmptyAddress());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_new_order, container, false);
        // findViews must run first, because configureUi and setListeners use the fields it fills;
        // the receiver registered here is removed in onDestroy.
        findViews(view);
        configureUi();
        setListeners();
        registerReceivers();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The zero delay runs the first check at once. The task runs on the Timer's own thread,
        // and from there checkNewOrders only starts the session request.
        checkNewOrderTimer = new Timer();
        checkNewOrderTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkNewOrders();
            }
        }, 0, CHECK_NEW_ORDERS_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; the next onResume starts a new timer.
        checkNewOrderTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceivers in onCreateView, so address broadcasts still arrive while
        // this fragment is paused or covered by the editor.
        unregisterReceivers();
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);

        fromContainer = view.findViewById(R.id.fromContainer);
        toContainer = view.findViewById(R.id.toContainer);
        fromTextView = (TextView) view.findViewById(R.id.fromTextView);
        toTextView = (TextView) view.findViewById(R.id.toTextView);

        priceWithoutDiscountTextView = (TextView) view.findViewById(R.id.priceWithoutDiscountTextView);
        roubleWithoutDiscountTextView = (TextView) view.findViewById(R.id.roubleWithoutDiscountTextView);
        priceTextView = (TextView) view.findViewById(R.id.priceTextView);
        roubleTextView = (TextView) view.findViewById(R.id.roubleTextView);

        progressBarContainer = view.findViewById(R.id.progressBarContainer);

        descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        callDispatcherButton = (TaxiButton) view.findViewById(R.id.callDispatcherButton);
        sendOrderButton = (TaxiButton) view.findViewById(R.id.sendOrderButton);

        priceWithoutDiscountContainer = view.findViewById(R.id.priceWithoutDiscountContainer);

        callDescription1 = (TextView) view.findViewById(R.id.callDescription1);
        callDescription2 = (TextView) view.findViewById(R.id.callDescription2);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();
        Typeface europeBoldFont = uiAttributesFactory.createEuropeBoldFont();
        Typeface roubleFont = uiAttributesFactory.createRoubleFont();
        fromTextView.setTypeface(regularFont);
        toTextView.setTypeface(regularFont);
        priceWithoutDiscountTextView.setTypeface(europeBoldFont);
        roubleWithoutDiscountTextView.setTypeface(roubleFont);
        priceTextView.setTypeface(europeBoldFont);
        roubleTextView.setTypeface(roubleFont);
        descriptionTextView.setTypeface(regularFont);
        callDescription1.setTypeface(regularFont);
        callDescription2.setTypeface(regularFont);
        callDispatcherButton.getLabel().setTypeface(regularFont);
        sendOrderButton.getLabel().setTypeface(regularFont);

        titleBarContainer.setLogo(getTaxiLogo());
        titleBarContainer.alignTitleCenter();

        // Sending stays off until addressChangedReceiver sees both addresses filled.
        sendOrderButton.setEnabled(false);

        // The discount is shown as a whole number; DecimalFormat("0") rounds half-even, so 12.7
        // gives "13" and 10.5 gives "10".
        BigDecimal discount = getSession().getDiscount();
        descriptionTextView.setText(String.format(
                getString(R.string.new_order_description_pattern),
                new DecimalFormat("0").format(discount)));
    }

    private void setListeners() {
        callDispatcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmCallDialog();
            }
        });

        sendOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrder();
            }
        });

        fromContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickup editor gets true and whether the pickup is still empty as its last
                // two arguments, while the destination editor gets false and false.
                Fragment fragment = EditAddressFragment.newInstance(EditAddressFragment.ROUTE_FROM, order.getFrom(), true, isAddressEmpty(order.getFrom()));
                getTabFragment().pushFragment(fragment, NewOrderFragment.this, true);
            }
        });

        toContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = EditAddressFragment.newInstance(EditAddressFragment.ROUTE_TO, order.getTo(), false, false);
                getTabFragment().pushFragment(fragment, NewOrderFragment.this, true);
            }
        });

        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity)getActivity()));
    }

    /**
     * A row whose address is still empty keeps whatever text it already shows; only filled
     * addresses are written.
     */
    private void refreshViews() {
        Address fromAddress = order.getFrom();
        if (!isAddressEmpty(fromAddress)) {
            fromTextView.setText(formatAddress(fromAddress));
        }

        Address toAddress = order.getTo();
        if (!isAddressEmpty(toAddress)) {
            toTextView.setText(formatAddress(toAddress));
        }
    }

    /**
     * Shows the progress overlay and quotes the current from and to addresses. Success picks the
     * discount or no-discount layout, then stores and shows the discounted price. Failure hides
     * the overlay, alerts the user and puts "-" in both price fields.
     */
    private void getPriceFromServer() {
        progressBarContainer.setVisibility(View.VISIBLE);
        getSession().getPrice(new FragmentCompletionCallback<PriceObject>(this){
            @Override
            protected void uiLoadingCompleted(PriceObject result, boolean fromServer) {
                DecimalFormat outputDecimalFormat = new DecimalFormat("0");
                if (result.isDiscountAvailable()) {
                    discountIsAvailable(result, outputDecimalFormat);
                } else {
                    discountIsNotAvailable();
                }

                // The price with discount is used as the total in both branches, so the
                // no-discount case relies on the server filling this field too.
                totalPrice = result.getPriceWithDiscount();
                priceTextView.setText(outputDecimalFormat.format(totalPrice));
                progressBarContainer.setVisibility(View.GONE);
            }

            @Override
            protected void uiLoadingFailed(Exception exception) {
                progressBarContainer.setVisibility(View.GONE);
                DialogUtils.showAlertDialog(getActivity(), getString(R.string.get_price_error_message_title), getString(R.string.get_price_error_message_text));
                priceWithoutDiscountTextView.setText("-");
                priceTextView.setText("-");
            }
        }, order.getFrom(), order.getTo());
    }

    /**
     * Shows the undiscounted price next to the discounted one, both formatted with the same
     * whole-number format.
     */
    private void discountIsAvailable(PriceObject result, DecimalFormat outputDecimalFormat) {
        priceWithoutDiscountContainer.setVisibility(View.VISIBLE);
        priceWithoutDiscountTextView.setText(outputDecimalFormat.format(result.getPrice()));
        // Puts back the discount text of configureUi, which an earlier price without discount replaced.
        descriptionTextView.setText(String.format(
                getString(R.string.new_order_description_pattern),
                new DecimalFormat("0").format(getSession().getDiscount())));
    }

    /**
     * INVISIBLE keeps the row's space in the layout, unlike GONE. It also replaces the discount
     * text, which discountIsAvailable restores on a later quote.
     */
    private void discountIsNotAvailable() {
        priceWithoutDiscountContainer.setVisibility(View.INVISIBLE);
        descriptionTextView.setText(getString(R.string.taxi_discount_not_available));
    }

    /**
     * A modal progress dialog covers the request. Success dismisses it, records statistics and
     * moves to the status screen for the id the server returned. Failure dismisses it and shows
     * the error, leaving the form in place for another try.
     */
    private void sendOrder() {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.request_sending));
        getSession().sendOrder(new FragmentCompletionCallback<Order>(this) {
            @Override
            protected void uiLoadingCompleted(Order result, boolean fromServer) {
                progress.dismiss();
                // Runs while still on this screen, reporting totalPrice from the last quote.
                sendStatistics();
                Fragment fragment = OrderStatusFragment.newInstance(result.getId());
                getTabFragment().replaceCurrent(fragment);
            }

            @Override
            protected void uiLoadingFailed(Exception exception) {
                progress.dismiss();
                DialogUtils.showErrorDialog(getActivity(), exception);
            }
        }, order);
    }

    /**
     * Only the first active order is used. An empty list leaves this screen as it is, and a failed
     * request is dropped because the next timer tick asks again.
     */
    private void checkNewOrders() {
        getSession().getActiveOrders(new FragmentCompletionCallback<List<Order>>(this) {
            @Override
            protected void uiLoadingCompleted(List<Order> result, boolean fromServer) {
                if (result.size() > 0) {
                    String orderId = result.get(0).getId();
                    Fragment fragment = OrderStatusFragment.newInstance(orderId);
                    getTabFragment().replaceCurrent(fragment);
                }
            }

            @Override
            protected void uiLoadingFailed(Exception exception) {
            }
        });
    }

    /**
     * Emptiness depends only on the street object; house and porch are not checked.
     */
    private boolean isAddressEmpty(Address address) {
        return address.getStreetObject().isNew();
    }

    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver lives from view creation to onDestroy, so results sent by
        // EditAddressFragment while it is on top still reach this fragment.
        broadcastManager.registerReceiver(addressChangedReceiver, new IntentFilter(EditAddressFragment.ADDRESS_CHANGED_ACTION));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(addressChangedReceiver);
    }

    /**
     * Reads the first stored card. If that query fails, both the metrica event and the server
     * statistics are skipped; with no card stored, only the server statistics are.
     */
    private void sendStatistics() {
        Card card;
        try {
            card = getDbHelper().getCardDao().queryBuilder().queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "card loading failed", e);
            return;
        }
        Map<String, Object> eventAttributes = new HashMap<>();
        // The price attribute is the latest quoted total, whatever its state when the order was
        // sent.
        eventAttributes.put("Price", totalPrice);
        YandexMetrica.reportEvent("New taxi order", eventAttributes);
        if (card == null) {
            return;
        }

        // The card number, session login and total go to the data loader; its success or failure
        // is only logged.
        getDataLoader().sendTaxiOrderStatistics(new CompletionCallback<Void>() {
            @Override
            public void loadingCompleted(Void result, boolean fromServer) {
                Log.v(TAG, "order statistic sent successful");
            }

            @Override
            public void loadingFailed(Exception exception) {
                Log.e(TAG, "order statistic not sent", exception);
            }
        }, card.getNumber(), getSession().getLogin(), totalPrice);
    }

    /**
     * Gives both sub-objects fresh instances, so an address built here reads as empty to
     * isAddressEmpty.
     */
    private Address newEmptyAddress() {
        Address address = new Address();
        address.setStreetObject(new StreetObject());
        address.setHouse(new House());
        return address;
    }

    /**
     * HOUSE-type entries join street name, house and porch, skipping blank parts: street "Main",
     * house "5", porch "2" gives "Main, 5, п. 2". Other types show only the street name.
     */
    private String formatAddress(Address address) {
        String result;

        if (address.getStreetObject().getType() == StreetObject.Type.HOUSE) {
            result = address.getStreetObject().getName();

            if (!Strings.isNullOrEmpty(address.getHouse().getName())) {
                result += ", " + address.getHouse().getName();
            }

            if (!Strings.isNullOrEmpty(address.getPorch())) {
                result += ", п. " + address.getPorch();
            }
        } else {
            result = address.getStreetObject().getName();
        }

        return result;
    }

    private void showConfirmCallDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons close the dialog. OK calls the dispatcher-call
        // request; Cancel only dismisses.
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(getString(R.string.attention_alert_dialog_title));
        alertBuilder.setMessage(getString(R.string.taxi_confirm_dispatcher_call_message));
        alertBuilder.setNegativeButton(getResources().getString(R.string.cancel_alert_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequestForDispatcherCall();
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Applies an edited address by its route name; a route matching neither constant changes
     * nothing but still rechecks the price.
     */
    private final BroadcastReceiver addressChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Address address = intent.getParcelableExtra(EditAddressFragment.ADDRESS_FIELD);
            String route = intent.getStringExtra(EditAddressFragment.ROUTE_FIELD);

            if (route.equals(EditAddressFragment.ROUTE_FROM)) {
                order.setFrom(address);
            } else if (route.equals(EditAddressFragment.ROUTE_TO)) {
                order.setTo(address);
            }

            // Each edit that leaves both ends filled requests a new quote, including re-edits of
            // an address already set.
            if(!isAddressEmpty(order.getFrom()) && !isAddressEmpty(order.getTo())) {
                getPriceFromServer();
                // Nothing in this class disables the button again until a new view runs
                // configureUi.
                sendOrderButton.setEnabled(true);
            }

            refreshViews();
        }
    };
}
