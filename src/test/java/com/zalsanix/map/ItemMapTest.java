/*
 * Checks the map of a single item, opened from its details screen. Each test starts located in the
 * city, opens the city map, and taps a marker and then its balloon to reach the details.
 * openItemMap then taps the show-on-map button and waits for the markers and a few frames.
 * Positions are read in pixels of the map view; "centred" means within one pixel of the view's
 * middle.
 */
package com.zalsanix.map;

import static com.zalsanix.map.MapRunner.itemWithText;
import static com.zalsanix.map.MapRunner.items;
import static com.zalsanix.map.MapRunner.screenPoint;
import static com.zalsanix.map.MapRunner.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.CouponDetailsFragment;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.offers.OfferDetailsFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** The map of one member, offer or event, opened from its details screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemMapTest extends AppTest {

    @Test
    public void aMemberWithTwoAddressesIsShownWithBothMarkersFitted() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView cityMap = MapRunner.openMapTab(tabs);
        OverlayItem zhiguli = itemWithText(cityMap, 0, "Ресторан «Жигули»");
        // The tap opens the marker's balloon, and a click on the balloon opens the member's
        // details.
        tap(cityMap, zhiguli);
        zhiguli.getBalloonItem().getView().performClick();
        MemberDetailsFragment details = MapRunner.waitForFragment(tabs, MemberDetailsFragment.class);

        MapView map = openItemMap(tabs, details);
        assertTrue(AppRunner.visibleTexts(MapRunner.currentFragment(tabs).getView()).contains("Ресторан «Жигули»"));
        // On the item map, overlay 0 holds the item's markers: one for each address.
        List<OverlayItem> markers = items(map, 0);
        assertEquals(2, markers.size());
        // centred on the first address, zoomed out from the default until the other one shows too
        assertCentred(map, markers.get(0));
        // A zoom level below the default means the map zoomed out to fit both markers.
        assertTrue(map.getMapController().getZoomCurrent() < tabs.getResources().getInteger(R.integer.default_zoom_level));
        ScreenPoint other = screenPoint(map, markers.get(1).getGeoPoint());
        // The second marker must lie strictly inside the map view's bounds.
        assertTrue(other.getX() > 0 && other.getX() < map.getWidth() && other.getY() > 0 && other.getY() < map.getHeight());
        // Native graphics mode lets the window draw for real, so the screenshot shows the map.
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/item-map.png"));

        // the title bar's Back returns to the details
        MapRunner.currentFragment(tabs).getView().findViewById(R.id.actionBarButtonContainer).performClick();
        MapRunner.waitForFragment(tabs, MemberDetailsFragment.class);
    }

    @Test
    public void anOfferAndACouponAreShownWithOneMarkerCentred() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView cityMap = MapRunner.openMapTab(tabs);
        View mapScreen = MapRunner.currentFragment(tabs).getView();
        // The offers filter shows the city map's offers, which are in overlay 1.
        mapScreen.findViewById(R.id.offersFilterButton).performClick();
        OverlayItem lunch = itemWithText(cityMap, 1, "Бизнес-ланч со скидкой по будням");
        tap(cityMap, lunch);
        lunch.getBalloonItem().getView().performClick();
        MapView map = openItemMap(tabs, MapRunner.waitForFragment(tabs, OfferDetailsFragment.class));
        assertTrue(AppRunner.visibleTexts(MapRunner.currentFragment(tabs).getView()).contains("Бизнес-ланч со скидкой по будням"));
        assertEquals(1, items(map, 0).size());
        assertCentred(map, items(map, 0).get(0));
        // With a single marker the zoom stays exactly at the default, hence the zero tolerance.
        assertEquals(tabs.getResources().getInteger(R.integer.default_zoom_level), map.getMapController().getZoomCurrent(), 0);
        // A tolerance of 1e-4 degrees of latitude is about 11 metres.
        assertEquals(53.190511, items(map, 0).get(0).getGeoPoint().getLat(), 1e-4);

        // The city map tab keeps its view, so cityMap and mapScreen are still the ones shown.
        MapRunner.openMapTab(tabs);
        // a tap on an empty spot closes the open balloon
        MapRunner.tapAt(cityMap, 20, cityMap.getHeight() - 20);
        mapScreen.findViewById(R.id.eventsFilterButton).performClick();
        // Events are overlay 2 on the city map.
        OverlayItem haircut = itemWithText(cityMap, 2, "Купон на стрижку и укладку");
        tap(cityMap, haircut);
        haircut.getBalloonItem().getView().performClick();
        map = openItemMap(tabs, MapRunner.waitForFragment(tabs, CouponDetailsFragment.class));
        assertEquals(1, items(map, 0).size());
        assertCentred(map, items(map, 0).get(0));
        // a coupon has no address of its own: it is shown at its member's (Салон красоты «Афродита»);
        // the database gives coordinates back to 6 significant digits
        assertEquals(53.196023, items(map, 0).get(0).getGeoPoint().getLat(), 1e-4);
        assertEquals(50.104011, items(map, 0).get(0).getGeoPoint().getLon(), 1e-4);
    }

    /** Taps "Показать на карте" on the details screen and waits for the item map with its markers. */
    private static MapView openItemMap(TabsFragmentActivity tabs, Fragment details) {
        details.getView().findViewById(R.id.showMapButton).performClick();
        ItemMapFragment itemMap = MapRunner.waitForFragment(tabs, ItemMapFragment.class);
        // Markers are put on the map by the fragment's executor; the frames then let the map lay
        // out and centre before positions are read.
        MapRunner.waitForMarkers(itemMap);
        MapRunner.drawFrames(tabs, 100);
        return (MapView) itemMap.getView().findViewById(R.id.map);
    }

    private static void assertCentred(MapView map, OverlayItem marker) {
        ScreenPoint point = screenPoint(map, marker.getGeoPoint());
        // A one-pixel tolerance; for example, on a map 480 pixels wide, x may be from 239 to 241.
        assertEquals(map.getWidth() / 2f, point.getX(), 1);
        assertEquals(map.getHeight() / 2f, point.getY(), 1);
    }
}
