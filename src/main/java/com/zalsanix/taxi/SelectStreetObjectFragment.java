/*
 * Lets the user find a street object by typing a prefix, waits for typing to pause before querying
 * the session, and sends the chosen item out as a local broadcast. newInstance puts the starting
 * street object and route into the arguments. onCreateView reads them back after the base view is
 * built, fills in the filter and starts a first search when the object has a name. loadItems
 * debounces in two stages: only the most recently posted runnable sends a query, and only the most
 * recent query callback updates the list, so late replies to older prefixes are dropped.
 */
package com.zalsanix.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.R;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.FragmentCompletionCallback;

import java.util.List;

public class SelectStreetObjectFragment extends SelectItemFragment<StreetObject> {

    /**
     * Key for the street object in both the arguments bundle and the broadcast extra, so a
     * receiver reads the chosen item under the same name.
     */
    public static final String STREET_FIELD = "streetFiled";

    public static final String STREET_CHANGED_ACTION = "streetChanged";

    /**
     * Holds ROUTE_FROM or ROUTE_TO, and configureUi picks the icon from it; any other value leaves
     * the icon as the layout set it.
     */
    public static final String ROUTE_FIELD = "route";
    public static final String ROUTE_FROM = "routeFrom";
    public static final String ROUTE_TO = "routeTo";

    private StreetObject streetObject;
    private String route;

    private static final int SEND_REQUEST_DELAY_MILLIS = 300;

    /**
     * The runnable posted last by loadItems. Example: typing "Le" and then "Len" within 300 ms
     * posts two runnables, and when the first one fires this field already points to the second,
     * so only "Len" is queried.
     */
    private Runnable lastInputRunnable;
    /**
     * Identity of the newest query callback; a reply that arrives at any other callback is
     * ignored.
     */
    private volatile CompletionCallback lastQueryCallback;

    public static Fragment newInstance(StreetObject streetObject, String route) {
        Fragment fragment = new SelectStreetObjectFragment();
        Bundle args = new Bundle();
        args.putParcelable(STREET_FIELD, streetObject);
        args.putString(ROUTE_FIELD, route);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // readArguments has to run before configureUi, because configureUi reads streetObject and
        // route straight away.
        readArguments();
        configureUi();
        return view;
    }

    private void configureUi() {
        filter.setHint(R.string.taxi_order_street);
        if (streetObject.getName() != null) {
            filter.setText(streetObject.getName());
            // A prefilled name also triggers a search, so matching items appear without typing;
            // the search still goes through the same delay.
            loadItems(streetObject.getName());
        }

        if (route.equals(ROUTE_FROM)) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_from_address));
        } else if (route.equals(ROUTE_TO)) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_to_address));
        }
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        streetObject = arguments.getParcelable(STREET_FIELD);
        route = arguments.getString(ROUTE_FIELD);
    }

    @Override
    protected void onItemSelected(StreetObject item) {
        Intent intent = new Intent(STREET_CHANGED_ACTION);
        intent.putExtra(STREET_FIELD, item);
        // Receivers registered for STREET_CHANGED_ACTION get the chosen item under the
        // STREET_FIELD extra.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    protected void loadItems(final String prefix) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A newer keystroke has replaced this runnable, so this one skips its query.
                if (lastInputRunnable == this) {
                    FragmentCompletionCallback<List<StreetObject>> callback =
                            new FragmentCompletionCallback<List<StreetObject>>(SelectStreetObjectFragment.this) {
                                @Override
                                protected void uiLoadingCompleted(List<StreetObject> items, boolean fromServer) {
                                    // A reply to a query that a newer one has superseded must not
                                    // overwrite the newer list.
                                    if (lastQueryCallback == this) {
                                        setItemsForSelection(items);
                                    }
                                }

                                @Override
                                protected void uiLoadingFailed(Exception exception) {

                                }
                            };

                    lastQueryCallback = callback;
                    getSession().getStreetObjects(callback, prefix);
                }
            }
        };


        lastInputRunnable = runnable;
        // A Handler built with no looper argument binds to the calling thread's looper, so the
        // runnable runs on the thread that called loadItems.
        new Handler().postDelayed(runnable, SEND_REQUEST_DELAY_MILLIS);
    }
}
