/*
 * Map screen that loads markers for the resolved city into three overlays, one per filter option,
 * and lets the MapFilterView pick which overlay is shown. A volatile newCity flag decides whether
 * resuming or unhiding recenters the map and reloads: the city change listener raises it, and it
 * is cleared once markers are handed to the overlays. Local broadcasts hide or show the offers and
 * events options, and re-add the current markers on the card-became-luxury action. The receivers
 * are registered when the view is created and removed when it is destroyed. Each loading failure
 * shows a dialog whose retry repeats the step that failed.
 */
package com.zalsanix.map;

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

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.City;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;
import com.zalsanix.persistence.CityChangeNotifier;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.ObjectsAvailabilityNotificationsLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;

import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The annotation silences lint's ValidFragment check, which flags fragments whose constructor
 * takes arguments, as this one takes its resolver and loader.
 */
@SuppressLint("ValidFragment")
public class MapFragment extends AbstractMapFragment {

    private static final String TAG = "MapFragment";

    /**
     * Found in onCreateView; the receivers and the availability callback use it and assume the
     * view already exists.
     */
    private MapFilterView markersFilterView;

    private Overlay memberMarkersOverlay;
    private Overlay offerMarkersOverlay;
    private Overlay eventsMarkersOverlay;

    /**
     * The last holder passed to addMarkersToMap, kept so the card broadcast can rebuild the
     * overlays without loading again; null until the first load completes.
     */
    private MapMarkersHolder markersHolder;
    /**
     * Starts true so the first display centers the map and loads. It is written from the city
     * change listener and read inside posted runnables, hence volatile.
     */
    private volatile boolean newCity = true;

    public MapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader) {
        super(cityIdResolver, dataLoader);
        // Only raises the flag; loading waits until the fragment is resumed or shown again.
        cityIdResolver.getCityChangeNotifier().addCityChangeListener(new CityChangeNotifier.CityChangeListener() {
            @Override
            public void onCityChanged() {
                newCity = true;
            }
        });
    }

    private final BroadcastReceiver cardBecameLuxuryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // markers may not be loaded yet
            if (markersHolder == null) {
                return;
            }
            // Closes any open balloon and resets the holder's balloons before the same holder's
            // markers are put back into the overlays.
            resetMarkerBalloons();
            addMarkersToMap(markersHolder);
        }
    };
    private BroadcastReceiver offersIsEmptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to true, so the offers option is hidden unless the
            // broadcast says otherwise.
            boolean offersAreEmpty = intent.getBooleanExtra(ObjectsAvailabilityNotificationService.IS_EMPTY_EXTRA, true);
            markersFilterView.setFilterVisibility(MapFilterView.FilterOption.OFFERS, offersAreEmpty ? View.GONE : View.VISIBLE);
        }
    };
    private BroadcastReceiver eventsIsEmptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean eventsAreEmpty = intent.getBooleanExtra(ObjectsAvailabilityNotificationService.IS_EMPTY_EXTRA, true);
            // Same default as for offers: a missing extra hides the events option.
            markersFilterView.setFilterVisibility(MapFilterView.FilterOption.EVENTS, eventsAreEmpty? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        markersFilterView = (MapFilterView) view.findViewById(R.id.filterRadioGroup);
        markersFilterView.setOnFilterChangedListener(createOnMapFilterChangedListener());
        // MEMBERS is the initial selection. The availability check below may later hide offers or
        // events, but never members.
        setMarkersFilter(MapFilterView.FilterOption.MEMBERS);

        // Registered here and unregistered in onDestroyView, so each created view holds exactly
        // one registration of each receiver.
        registerBroadcastReceivers();
        // The hidden-option state comes from the availability check; if no city id is known yet,
        // nothing is changed.
        updateMarkersFilter();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterBroadcastReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (newCity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the runnable runs, since addMarkersToMap may
                    // have cleared it after the runnable was posted.
                    if(newCity) {
                        startLoading(newCity);
                    }
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // Unlike onResume this always starts loading. With newCity false, startLoading still
            // reloads if the data loader reports that an update is required.
            startLoading(newCity);
        }
    }

    @Override
    protected void createMarkersOverlays(OverlayManager overlayManager) {
        // One overlay per filter option lets the filter switch a whole marker set on or off. The
        // filter listener relies on these fields being set before any filter change.
        memberMarkersOverlay = new Overlay(mapController);
        offerMarkersOverlay = new Overlay(mapController);
        eventsMarkersOverlay = new Overlay(mapController);

        overlayManager.addOverlay(memberMarkersOverlay);
        overlayManager.addOverlay(offerMarkersOverlay);
        overlayManager.addOverlay(eventsMarkersOverlay);
    }

    @Override
    protected void setupTitleBar(TitleBar titleBar) {
        // The hosting activity must be a TabsFragmentActivity or this cast throws
        // ClassCastException.
        titleBar.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity) getActivity()));
        titleBar.getTitleView().setText(R.string.map_fragment_title);
        titleBar.alignTitleCenter();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.registerReceiver(cardBecameLuxuryBroadcastReceiver, new IntentFilter("com.zalsanix.utils.Utils.actionCardBecameLuxury"));
        bm.registerReceiver(offersIsEmptyReceiver, new IntentFilter(ObjectsAvailabilityNotificationService.OFFERS_ARE_EMPTY_BROADCAST_ACTION));
        bm.registerReceiver(eventsIsEmptyReceiver, new IntentFilter(ObjectsAvailabilityNotificationService.EVENTS_ARE_EMPTY_BROADCAST_ACTION));
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.unregisterReceiver(cardBecameLuxuryBroadcastReceiver);
        bm.unregisterReceiver(offersIsEmptyReceiver);
        bm.unregisterReceiver(eventsIsEmptyReceiver);
    }

    private MapFilterView.OnFilterChangedListener createOnMapFilterChangedListener() {
        return new MapFilterView.OnFilterChangedListener() {
            @Override
            public void onFilterChanged(MapFilterView.FilterOption filter) {
                // Exactly one overlay stays visible, the one matching the chosen option; the
                // repaint shows the change.
                memberMarkersOverlay.setVisible(filter == MapFilterView.FilterOption.MEMBERS);
                offerMarkersOverlay.setVisible(filter == MapFilterView.FilterOption.OFFERS);
                eventsMarkersOverlay.setVisible(filter == MapFilterView.FilterOption.EVENTS);
                mapController.notifyRepaint();
            }
        };
    }

    private void setMarkersFilter(MapFilterView.FilterOption option) {
        markersFilterView.setFilterOption(option);
    }

    /**
     * The parameter is a copy of the flag at call time, and the resolver callback and any retry
     * use that copy, not the field's later value. For example, with true a resolved id recenters
     * the map and loads markers; with false, markers load only if isMembersAndOffersUpdateRequired
     * returns true for that id.
     */
    private void startLoading(final boolean newCity) {
        cityIdResolver.resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                if (isActive() && (newCity || dataLoader.isMembersAndOffersUpdateRequired(cityId))) {
                    if (newCity) {
                        centerToCity(cityId);
                    }
                    startMarkersLoading(cityId);
                }
            }

            @Override
            public void onCityIdResolvingFailed() {
                Log.e(TAG, "failed to load map markers");
                // Callbacks act only while isActive() holds; otherwise a failure is just logged.
                if (isActive()) {
                    showLoadingError(new Runnable() {
                        @Override
                        public void run() {
                            // Retry starts again from city resolution with the same newCity value.
                            startLoading(newCity);
                        }
                    });
                }
            }
        });
    }

    /**
     * Retry runs the given step; cancel only closes the dialog and leaves the map as it was.
     */
    private void showLoadingError(final Runnable retryRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unavailable_map_error_title);
        builder.setMessage(R.string.unavailable_map_error_text);

        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryRunnable.run();
            }
        });

        builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void centerToCity(Integer cityId) {
        // City coordinates come from the local DAO by id, and the map pans there with animation.
        City city = getHelper().getCityDao().queryForId(cityId);
        mapController.setPositionAnimationTo(new GeoPoint(city.getLatitude(), city.getLongitude()));
    }

    private void startMarkersLoading(final Integer cityId) {
        // Markers are requested for the city and for the card number from Utils. Each result leads
        // either to adding markers or to an error dialog.
        dataLoader.loadMapMarkers(cityId, Utils.getCardNumber(getActivity()), new UiCompletionCallback<MapMarkersHolder>(getActivity()) {
            @Override
            public void uiLoadingCompleted(MapMarkersHolder mapMarkersHolder) {
                Log.d(TAG, String.format("loaded %d member markers, %d offer markers and %d event markers",
                        mapMarkersHolder.getMemberMarkers().size(),
                        mapMarkersHolder.getOfferMarkers().size(),
                        mapMarkersHolder.getEventMarkers().size()));
                if (isActive()) {
                    addMarkersToMap(mapMarkersHolder);
                }
            }

            @Override
            public void uiLoadingFailed(Exception exception) {
                Log.e(TAG, "failed to load map markers", exception);
                if (isActive()) {
                    showLoadingError(new Runnable() {
                        @Override
                        public void run() {
                            // Retry reloads markers for the same city id without resolving the
                            // city again.
                            startMarkersLoading(cityId);
                        }
                    });
                }
            }
        });
    }

    private void addMarkersToMap(final MapMarkersHolder markersHolder) {
        // Stored before the task runs so the card broadcast can reuse it.
        this.markersHolder = markersHolder;
        // Overlays are cleared and refilled on the single-thread executor, so an earlier task
        // finishes before a later one clears. A repaint is requested only after all three are filled.
        overlayReloadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                memberMarkersOverlay.clearOverlayItems();
                offerMarkersOverlay.clearOverlayItems();
                eventsMarkersOverlay.clearOverlayItems();
                addMarkersToOverlay(markersHolder.getMemberMarkers(), memberMarkersOverlay);
                addMarkersToOverlay(markersHolder.getOfferMarkers(), offerMarkersOverlay);
                addMarkersToOverlay(markersHolder.getEventMarkers(), eventsMarkersOverlay);
                notifyMapControllerToRepaint();
            }
        });
        // Cleared as soon as the refill is queued, not when it finishes, so a resume in between
        // does not start another load.
        newCity = false;
    }

    private void resetMarkerBalloons() {
        // The open balloon is hidden first, then each marker's balloon is reset through the
        // holder.
        mapController.hideBalloon();
        markersHolder.resetMarkerBalloons();
    }

    private void updateMarkersFilter() {
        Optional<Integer> cityIdOptional = cityIdResolver.getCityId();
        if (cityIdOptional.isPresent()) {
            // Of the three availability flags, offers map to the OFFERS option, while coupons or
            // tickets map to EVENTS.
            dataLoader.checkObjectsAvailability(cityIdOptional.get(), new ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback() {
                @Override
                public void loadingCompleted(boolean loadedFromCache, final boolean objectsOfferAreAvailable, final boolean objectsCouponsAreAvailable,
                                             final boolean objectsTicketsAreAvailable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The group is made VISIBLE first, and the two calls below may turn it
                            // INVISIBLE again. Example: starting with all shown and nothing
                            // available, hiding offers makes the count 1 and hiding events makes
                            // it 2, leaving only members, so the group hides.
                            markersFilterView.setVisibility(View.VISIBLE);
                            markersFilterView.setFilterVisibility(MapFilterView.FilterOption.OFFERS, objectsOfferAreAvailable ? View.VISIBLE : View.GONE);
                            markersFilterView.setFilterVisibility(MapFilterView.FilterOption.EVENTS, objectsCouponsAreAvailable || objectsTicketsAreAvailable ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                @Override
                public void loadingFailed(Exception exception) {
                    // A failure is only logged; the filter keeps its current options.
                    Log.e(TAG, "failed to check objects availability");
                }
            });
        }
    }
}
