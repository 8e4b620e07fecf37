/*
 * Map screen for a single member, offer or event. Each public constructor supplies a title, a
 * luxury flag and a MarkersProvider that builds ungrouped markers from the database. onCreateView
 * lets the base class create the overlay and title bar, then loads the markers, clears the overlay
 * and fills it on the background executor. After the repaint that follows, onMapRepainted moves
 * the map once: it centers on a single marker or zooms to fit several.
 */
package com.zalsanix.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.BackButtonListener;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.location.Coordinates;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.Utils;

import java.util.List;

import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Suppresses the lint check for fragments without a public no-argument constructor; this class
 * gets its data only through constructor arguments.
 */
@SuppressLint("ValidFragment")
public class ItemMapFragment extends AbstractMapFragment {

    private final String title;
    private final boolean luxuryItem;
    private final MarkersProvider markersProvider;

    /**
     * Created in createMarkersOverlays during the base onCreateView, so it exists before
     * showItemMarkers runs.
     */
    private Overlay markersOverlay;

    private List<IMapMarker> markers;

    /**
     * Set once markers are queued and cleared after the first navigation, so later repaints leave
     * the map where the user put it.
     */
    private boolean shouldNavigateToMarkers = false;

    private ItemMapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader, String title, boolean luxuryItem, MarkersProvider markersProvider) {
        super(cityIdResolver, dataLoader);

        this.title = title;
        this.luxuryItem = luxuryItem;
        this.markersProvider = markersProvider;
    }

    public ItemMapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader, final Member member) {
        this(cityIdResolver, dataLoader, member.getName(), member.isLuxury(), new MarkersProvider() {
            @Override
            public List<IMapMarker> get(DatabaseHelper dbHelper) {
                return new UngroupedMapMarkersBuilder(dbHelper).createMemberMarkers(member);
            }
        });
    }

    public ItemMapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader, final Offer offer) {
        this(cityIdResolver, dataLoader, offer.getDescription(), offer.isLuxury(), new MarkersProvider() {
            @Override
            public List<IMapMarker> get(DatabaseHelper dbHelper) {
                return new UngroupedMapMarkersBuilder(dbHelper).createOfferMarkers(offer);
            }
        });
    }

    public ItemMapFragment(CityIdResolver cityIdResolver, IDataLoader dataLoader, final Event event) {
        // Events always pass false, so the title bar never gets the luxury setup for them.
        this(cityIdResolver, dataLoader, event.getName(), false, new MarkersProvider() {
            @Override
            public List<IMapMarker> get(DatabaseHelper dbHelper) {
                return new UngroupedMapMarkersBuilder(dbHelper).createEventMarkers(event);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Must follow super.onCreateView, which creates mapController and markersOverlay.
        showItemMarkers();

        return rootView;
    }

    @Override
    protected void createMarkersOverlays(OverlayManager overlayManager) {
        markersOverlay = new Overlay(mapController);
        overlayManager.addOverlay(markersOverlay);
    }

    @Override
    protected void setupTitleBar(TitleBar titleBar) {
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
        titleBar.getTitleView().setText(Utils.slashSeparateNewLines(title));
        if (luxuryItem) {
            titleBar.setupForLuxury();
        }
    }

    @Override
    protected void onMapRepainted() {
        super.onMapRepainted();
        if (shouldNavigateToMarkers) {
            // With zero markers nothing moves, but the flag is still cleared below.
            if (markers.size() == 1) {
                centerToMarker(markers.get(0));
            } else if (markers.size() > 1) {
                scaleToFitMarkers(markers);
            }

            shouldNavigateToMarkers = false;
        }
    }

    private void showItemMarkers() {
        // Queried on the main thread with the fragment's shared helper; the list is kept for
        // onMapRepainted.
        markers = markersProvider.get(getHelper());

        addMarkersToMap(markers);
        shouldNavigateToMarkers = true;
    }

    private void addMarkersToMap(final Iterable<IMapMarker> markers) {
        // Cleared on the calling thread before the background task refills it.
        markersOverlay.clearOverlayItems();

        // The flag is set on the main thread right after this submit, and the repaint callback is
        // posted back to the main thread, so onMapRepainted already sees it as true.
        overlayReloadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                addMarkersToOverlay(markers, markersOverlay);
                notifyMapControllerToRepaint();
            }
        });
    }

    private void centerToMarker(IMapMarker marker) {
        Coordinates c = marker.getCoordinates();
        mapController.setZoomCurrent(getDefaultZoomLevel());
        mapController.setPositionNoAnimationTo(new GeoPoint(c.getLatitude(), c.getLongitude()));
    }

    private void scaleToFitMarkers(List<IMapMarker> markers) {
        // The center is the first marker, not the midpoint. The span is twice the largest distance
        // from it, so markers on either side fit: first at latitude 10 and others at 11 and 8 give
        // a distance of 2, a span of 4, covering 6 to 14.
        Coordinates centerCoordinates = markers.get(0).getCoordinates();

        double maxLatDistance = 0;
        double maxLonDistance = 0;

        for (IMapMarker marker : markers) {
            Coordinates c = marker.getCoordinates();

            maxLatDistance = Math.max(maxLatDistance, Math.abs(c.getLatitude() - centerCoordinates.getLatitude()));
            maxLonDistance = Math.max(maxLonDistance, Math.abs(c.getLongitude() - centerCoordinates.getLongitude()));
        }

        mapController.setZoomToSpan(maxLatDistance * 2, maxLonDistance * 2);
        // little bit zooming out to ensure that all markers are included on screen
        mapController.setZoomCurrent(mapController.getZoomCurrent() - mapController.getZoomCurrent() * 0.05f);
        // The zoom-out shrinks the zoom by 5%, for example from 15 to 14.25; the map then animates
        // to the first marker, the point the span was measured from.
        mapController.setPositionAnimationTo(
                new GeoPoint(centerCoordinates.getLatitude(), centerCoordinates.getLongitude()));
    }

    private interface MarkersProvider {
        /**
         * Called once per onCreateView with the fragment's helper; it returns the markers to
         * place.
         */
        List<IMapMarker> get(DatabaseHelper dbHelper);
    }
}
