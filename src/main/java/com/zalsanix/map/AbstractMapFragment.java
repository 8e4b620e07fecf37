/*
 * Base fragment that inflates the map layout, configures the Yandex MapKit view and title bar, and
 * leaves two hooks to subclasses: createMarkersOverlays receives the overlay manager during
 * onCreateView, and setupTitleBar receives the title bar. Subclasses turn IMapMarker lists into
 * overlay items with addMarkersToOverlay. It wires each balloon's listener so that the last shown
 * marker gets its active drawable and the previously shown one is reset to inactive. They then
 * call notifyMapControllerToRepaint, which posts to the main thread and, while the fragment is
 * resumed and visible, repaints and calls onMapRepainted. mapController is assigned in
 * onCreateView and must exist before the overlay and balloon methods run, and a lazily opened
 * DatabaseHelper is shared through getHelper until onDestroy.
 */
package com.zalsanix.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Preconditions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public abstract class AbstractMapFragment extends Fragment {

    protected final CityIdResolver cityIdResolver;

    protected final IDataLoader dataLoader;

    protected MapController mapController;
    /**
     * Single-threaded, so overlay reloads submitted by subclasses run off the main thread one at a
     * time, in the order they were submitted.
     */
    protected final ExecutorService overlayReloadExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Null until the first getHelper call; onDestroy passes it to Utils.closeDatabaseHelper.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Item whose balloon was shown last, used to put the previous marker back to its inactive
     * drawable when another balloon opens; hiding a balloon does not clear it.
     */
    private OverlayItem currentActiveOverlayItem;

    public AbstractMapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader) {
        // Both dependencies are required; a null argument throws NullPointerException during
        // construction.
        this.cityIdResolver = Preconditions.checkNotNull(cityIdResolver);
        this.dataLoader = Preconditions.checkNotNull(dataLoader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        MapView mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.showFindMeButton(true);
        mapView.showBuiltInScreenButtons(true);
        mapView.showJamsButton(false);
        mapView.showScaleView(false);
        // Assigned before createMarkersOverlays so subclasses can build Overlay objects from the
        // controller inside that hook.
        mapController = mapView.getMapController();
        mapController.setZoomCurrent(getDefaultZoomLevel());
        createMarkersOverlays(mapController.getOverlayManager());

        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.titleBarContainer);
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        setupTitleBar(titleBar);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field takes whatever closeDatabaseHelper returns, and getHelper opens a new helper
        // only when that value is null.
        databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
    }

    /**
     * Obtains the helper from OpenHelperManager with the hosting activity on first use, so the
     * fragment must be attached then; later calls reuse the same instance.
     */
    protected final DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Runs on the main thread after each repaint that notifyMapControllerToRepaint performs while
     * the fragment is active; the default does nothing.
     */
    protected void onMapRepainted() {
    }

    protected final int getDefaultZoomLevel() {
        return getResources().getInteger(R.integer.default_zoom_level);
    }

    protected final int getShowMarkerZoomLevel() {
        return getResources().getInteger(R.integer.zoom_level_for_showing_marker);
    }

    /**
     * Reads the luxury flag once per call and builds a LuxuryActivationManager only when the card
     * is not luxury, passing null otherwise. Each item starts with the inactive drawable. The
     * resource offsets are applied to the item on both axes and to the balloon on x only.
     */
    protected final void addMarkersToOverlay(Iterable<IMapMarker> markers, Overlay overlay) {
        int centerOffsetX = (int) getResources().getDimension(R.dimen.map_marker_center_offset_x);
        int centerOffsetY = (int) getResources().getDimension(R.dimen.map_marker_center_offset_y);
        boolean cardIsLuxury = isCardIsLuxury();
        LuxuryActivationManager luxuryActivationManager = cardIsLuxury ? null : new LuxuryActivationManager(getActivity(), dataLoader);
        for (final IMapMarker marker : markers) {
            BalloonItem balloon = marker.getBalloon(getActivity(), getHelper(), cardIsLuxury, luxuryActivationManager);
            final OverlayItem overlayItem = new OverlayItem(balloon.getGeoPoint(), getResources().getDrawable(marker.getInactiveMarkerDrawableResource()));
            overlayItem.setOffsetX(centerOffsetX);
            overlayItem.setOffsetY(centerOffsetY);
            balloon.setOffsetX(centerOffsetX);
            overlayItem.setBalloonItem(balloon);
            overlay.addOverlayItem(overlayItem);

            balloon.setOnBalloonListener(new OnBalloonListener() {
                @Override
                public void onBalloonViewClick(BalloonItem balloonItem, View view) {
                }

                @Override
                public void onBalloonShow(BalloonItem balloonItem) {
                    // Calling the previous balloon's hide callback runs the listener set below for
                    // that item, restoring its inactive drawable; if the same item is shown again
                    // it is reset first and then made active.
                    if (currentActiveOverlayItem != null) {
                        BalloonItem currentActiveBalloon = currentActiveOverlayItem.getBalloonItem();
                        currentActiveBalloon.getOnBalloonListener().onBalloonHide(currentActiveBalloon);
                    }
                    overlayItem.setDrawable(getResources().getDrawable(marker.getActiveMarkerDrawableResource()));
                    currentActiveOverlayItem = overlayItem;
                }

                @Override
                public void onBalloonHide(BalloonItem balloonItem) {
                    // Only the drawable changes here; currentActiveOverlayItem keeps pointing at
                    // this item until another balloon shows.
                    overlayItem.setDrawable(getResources().getDrawable(marker.getInactiveMarkerDrawableResource()));
                }

                @Override
                public void onBalloonAnimationStart(BalloonItem balloonItem) {
                }

                @Override
                public void onBalloonAnimationEnd(BalloonItem balloonItem) {
                }
            });
        }
    }

    /**
     * Callable from any thread because the work is posted to the main looper. If the fragment is
     * paused or hidden when the runnable runs, neither the repaint nor onMapRepainted happens.
     */
    protected final void notifyMapControllerToRepaint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    mapController.notifyRepaint();
                    onMapRepainted();
                }
            }
        });
    }

    /**
     * Zooms to the marker zoom level, animates to the balloon's point and opens it. For markers
     * that cache their balloon, such as EventMapMarker, this is the same instance
     * addMarkersToOverlay wired, so opening it also swaps the marker drawables.
     */
    protected final void showMarkerBalloon(IMapMarker marker) {
        boolean cardIsLuxury = isCardIsLuxury();
        LuxuryActivationManager luxuryActivationManager = cardIsLuxury ? null : new LuxuryActivationManager(getActivity(), dataLoader);
        BalloonItem balloon = marker.getBalloon(getActivity(), getHelper(), cardIsLuxury, luxuryActivationManager);
        mapController.setZoomCurrent(getShowMarkerZoomLevel());
        mapController.setPositionAnimationTo(balloon.getGeoPoint());
        mapController.showBalloon(balloon);
    }

    protected final void runOnUiThread(Runnable runnable) {
        // A fresh Handler on the main looper each time; the runnable is queued even when the
        // caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected final boolean isCardIsLuxury() {
        return LuxuryUtils.getCardIsLuxury(getActivity());
    }

    protected final boolean isActive() {
        // Active means resumed and not hidden; both conditions are required.
        return isResumed() && !isHidden();
    }

    protected abstract void createMarkersOverlays(OverlayManager overlayManager);

    protected abstract void setupTitleBar(TitleBar titleBar);
}
