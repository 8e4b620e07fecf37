/*
 * Shows the live state of one order whose id arrives in the fragment arguments set by newInstance.
 * While the fragment is resumed, a timer polls the order state every five seconds. Each result
 * either replaces this screen with a fresh NewOrderFragment when the order has ended, or fills in
 * price, car, status and, for a taken order with a known time, the arrival time. The first shown
 * result swaps the progress bar for the state panel. The dispatcher button asks for a call about
 * this order.
 */
package com.zalsanix.taxi;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.model.taxi.CarInfo;
import com.zalsanix.model.taxi.OrderState;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OrderStatusFragment extends BaseTaxiFragment {

    private static final String ORDER_ID_FIELD = "orderId";
    /**
     * Milliseconds between status requests; 5000 gives one request every five seconds.
     */
    private static final int UPDATE_STATUS_INTERVAL = 5000;

    /**
     * Set by readArguments in onCreateView, which runs before onResume starts the timer that uses
     * it.
     */
    private String orderId;

    private TitleBar titleBarContainer;
    private View titleContainer;
    private ImageView taxiLeftSquares;
    private ImageView taxiRightSquares;
    private TextView stateTitle;
    private TextView description;
    private ProgressBar progressBar;
    private View stateContainer;
    private TextView car;
    private TextView status;
    private TextView time;
    private TextView price;
    private TextView priceRouble;
    private View timeContainer;
    private TaxiButton callDispatcherButton;

    private Timer updateTimer;

    /**
     * Passes the id through the arguments Bundle, which the fragment manager keeps when it
     * re-creates the fragment.
     */
    public static Fragment newInstance(String orderId) {
        Fragment fragment = new OrderStatusFragment();
        Bundle args = new Bundle();
        args.putString(ORDER_ID_FIELD, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_order_status, container, false);
        readArguments();
        findViews(view);
        configureUi();
        setListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot schedule again, so every resume builds a new one; the zero
        // delay fetches the state at once.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateOrderState(orderId);
            }
        }, 0, UPDATE_STATUS_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateTimer.cancel();
    }

    private void readArguments() {
        orderId = getArguments().getString(ORDER_ID_FIELD);
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        titleContainer = view.findViewById(R.id.titleContainer);
        taxiLeftSquares = (ImageView) view.findViewById(R.id.taxiLeftSquares);
        taxiRightSquares = (ImageView) view.findViewById(R.id.taxiRightSquares);
        stateTitle = (TextView) view.findViewById(R.id.stateTitle);
        description = (TextView) view.findViewById(R.id.description);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        stateContainer = view.findViewById(R.id.stateContainer);

        car = (TextView) view.findViewById(R.id.car);
        status = (TextView) view.findViewById(R.id.status);
        timeContainer = view.findViewById(R.id.timeContainer);
        time = (TextView) view.findViewById(R.id.time);
        price = (TextView) view.findViewById(R.id.price);
        priceRouble = (TextView) view.findViewById(R.id.priceRouble);

        callDispatcherButton = (TaxiButton) view.findViewById(R.id.callDispatcherButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();
        Typeface roubleFont = uiAttributesFactory.createRoubleFont();

        stateTitle.setTypeface(regularFont);
        description.setTypeface(regularFont);
        car.setTypeface(regularFont);
        status.setTypeface(regularFont);
        time.setTypeface(regularFont);
        price.setTypeface(regularFont);
        priceRouble.setTypeface(roubleFont);
        callDispatcherButton.getLabel().setTypeface(regularFont);

        // Tints the title background by multiplying its pixels with a fixed color, which can only
        // darken them.
        titleContainer.getBackground().setColorFilter(0xff61380d, PorterDuff.Mode.MULTIPLY);

        // One drawable tinted with taxi_yellow is shared by both square images.
        Drawable drawable = Utils.createBitmapDrawable(getResources(), R.drawable.ic_taxi_squares);
        drawable.setColorFilter(getResources().getColor(R.color.taxi_yellow), PorterDuff.Mode.MULTIPLY);

        taxiLeftSquares.setImageDrawable(drawable);
        taxiRightSquares.setImageDrawable(drawable);

        titleBarContainer.setLogo(getTaxiLogo());
        titleBarContainer.alignTitleCenter();
    }

    private void setListeners() {
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity)getActivity()));

        callDispatcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestForDispatcherCall(orderId);
            }
        });
    }

    private void updateOrderState(String orderId) {
        getSession().getOrderState(new FragmentCompletionCallback<OrderState>(this) {
            @Override
            protected void uiLoadingCompleted(OrderState result, boolean fromServer) {
                // A response can arrive after the fragment has left its activity, so updates are
                // skipped unless it is still added.
                if (isAdded()) {
                    if (result.getStatus() == OrderState.OrderStatus.ENDED) {
                        // An ended order returns the tab to an empty new-order form.
                        getTabFragment().replaceCurrent(new NewOrderFragment());
                    } else {
                        // Whole-number price; DecimalFormat("0") rounds half-even, so 149.5 shows
                        // as "150" and 148.5 as "148".
                        price.setText(new DecimalFormat("0").format(result.getPrice()));

                        CarInfo carInfo = result.getCarInfo();
                        // Without car info the previous car text stays.
                        if (carInfo != null) {
                            car.setText(carInfo.getDescription());
                        }

                        status.setText(getOrderStatusText(result.getStatus()));

                        Date arrivalTime = result.getArrivalTime();
                        // The arrival row appears only for TAKEN orders with a known time and is
                        // hidden in every other case.
                        if (result.getStatus() == OrderState.OrderStatus.TAKEN && arrivalTime != null) {
                            time.setText(getArrivalTimeText(arrivalTime));
                            timeContainer.setVisibility(View.VISIBLE);
                        } else {
                            timeContainer.setVisibility(View.GONE);
                        }

                        // Only the first successful result makes this swap; later results just
                        // refresh the fields.
                        if (stateContainer.getVisibility() == View.GONE) {
                            stateContainer.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Errors are ignored; the next timer tick asks again.
            @Override
            protected void uiLoadingFailed(Exception exception) {
            }
        }, orderId);
    }

    /**
     * Maps each status to its string resource; any other value gives an empty string.
     */
    private String getOrderStatusText(OrderState.OrderStatus orderStatus) {
        switch (orderStatus) {
            case NEW:
                return getString(R.string.order_status_new);
            case TAKEN:
                return getString(R.string.order_status_taken);
            case WAIT_CLIENT:
                return getString(R.string.order_status_wait_client);
            case IN_PROGRESS:
                return getString(R.string.order_status_in_progress);
            case ENDED:
                return getString(R.string.order_status_ended);
            default:
                return "";
        }
    }

    private String getArrivalTimeText(Date time) {
        // "HH" counts hours 0–23, so 00:15 shows as "00:15" and 14:30 as "14:30". The device's
        // default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // The time is appended directly after the label text, so any separator must be part of
        // that resource.
        return getString(R.string.arrival_time_text) + dateFormat.format(time);
    }
}
