/*
 * Picks a house on a given street with the shared search-and-pick screen. Typing is debounced by
 * 300 ms, after which the session is queried for houses matching the text; only the newest
 * request's answer fills the list. The chosen house is announced by a local broadcast carrying
 * HOUSE_CHANGED_ACTION and the house under HOUSE_FIELD.
 */
package com.zalsanix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.R;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.FragmentCompletionCallback;

import java.util.List;

public class SelectHouseFragment extends SelectItemFragment<House> {
    /**
     * Public so that receivers of the broadcast and callers of newInstance use the same keys.
     */
    public static final String STREET_FIELD = "streetFiled";
    public static final String HOUSE_FIELD = "houseFiled";
    public static final String HOUSE_CHANGED_ACTION = "houseChanged";

    /**
     * Quiet time after the last keystroke before a request is sent.
     */
    private static final int SEND_REQUEST_DELAY_MILLIS = 300;

    private StreetObject streetObject;

    /**
     * Reference to the newest request's callback; responses whose callback is no longer this one
     * are dropped.
     */
    private volatile CompletionCallback lastQueryCallback;
    /**
     * Only the runnable posted for the latest text change sends a request.
     */
    private Runnable lastInputRunnable;

    public static Fragment newInstance(StreetObject streetObject, House house) {
        Fragment fragment = new SelectHouseFragment();
        Bundle args = new Bundle();
        args.putParcelable(STREET_FIELD, streetObject);
        args.putParcelable(HOUSE_FIELD, house);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates filter and icon, so readArguments and configureUi must come after
        // this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        readArguments();
        configureUi();
        return view;
    }

    private void configureUi() {
        filter.setHint(R.string.taxi_order_home);
        filter.setInputType(InputType.TYPE_CLASS_NUMBER);
        //noinspection deprecation
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_taxi_house));
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        streetObject = arguments.getParcelable(STREET_FIELD);
        House house = arguments.getParcelable(HOUSE_FIELD);

        // The house argument must not be null. Setting a saved name fires the base class's text
        // watcher, which starts a search for that name right away.
        if (house.getName() != null) {
            filter.setText(house.getName());
        }
    }

    @Override
    protected void onItemSelected(House house) {
        Intent intent = new Intent(HOUSE_CHANGED_ACTION);
        intent.putExtra(HOUSE_FIELD, house);
        // A local broadcast reaches only receivers in this app process; the base class then goes
        // back to the previous screen.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    protected void loadItems(final String query) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Debounce check: if "1" and then "12" are typed within 300 ms, the runnable for
                // "1" finds lastInputRunnable already replaced and does nothing, so only "12" is
                // queried.
                if (lastInputRunnable == this) {
                    FragmentCompletionCallback<List<House>> callback = new FragmentCompletionCallback<List<House>>(SelectHouseFragment.this) {
                        @Override
                        protected void uiLoadingCompleted(List<House> houses, boolean fromServer) {
                            // Drops a slower, older response that arrives after a newer request
                            // has started.
                            if (lastQueryCallback == this) {
                                setItemsForSelection(houses);
                            }
                        }

                        @Override
                        protected void uiLoadingFailed(Exception exception) {
                            // just ignore for now
                        }
                    };

                    lastQueryCallback = callback;

                    getSession().getHouses(callback, streetObject, query);
                }
            }
        };

        lastInputRunnable = runnable;

        // The Handler is bound to the calling thread's looper; loadItems is called from the text
        // watcher on the UI thread, so the runnables and field checks also run there.
        new Handler().postDelayed(runnable, SEND_REQUEST_DELAY_MILLIS);
    }
}
