/*
 * Checks the city map: its three marker overlays, the filter that shows one kind at a time, the
 * balloons that lead to details, and the rebuilding of markers when the card becomes luxury. Each
 * test starts located in the city and opens the map through MapRunner. It then reads overlays by
 * index and balloon texts, and moves time on the main looper. One test stops the server to run
 * from stored data, and another sends availability broadcasts to drive the filter.
 */
package com.zalsanix.map;

import static com.zalsanix.map.MapRunner.currentTab;
import static com.zalsanix.map.MapRunner.itemWithText;
import static com.zalsanix.map.MapRunner.items;
import static com.zalsanix.map.MapRunner.tap;
import static com.zalsanix.map.MapRunner.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.CopApplication;
import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.TicketDetailsFragment;
import com.zalsanix.luxury.ActivateLuxuryActivity;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.server.PaidPaymentPages;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/** The map of the city's members, offers and events, its filter and its balloons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    /**
     * Overlay indexes in the order the map screen adds them.
     */
    private static final int MEMBERS = 0;
    private static final int OFFERS = 1;
    private static final int EVENTS = 2;

    @Test
    public void mapShowsTheCitysMarkersAndAMemberBalloonOpensTheMember() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView map = MapRunner.openMapTab(tabs);

        // Самара: 6 members, one of them at two addresses; 5 current offers; 2 tickets or posters and 2 coupons.
        assertEquals(7, items(map, MEMBERS).size());
        assertEquals(5, items(map, OFFERS).size());
        assertEquals(4, items(map, EVENTS).size());
        // At the start only the members' overlay is shown.
        assertTrue(visible(map, MEMBERS));
        assertFalse(visible(map, OFFERS));
        assertFalse(visible(map, EVENTS));
        View mapScreen = MapRunner.currentFragment(tabs).getView();
        // The filter's texts can be read only after it shows.
        waitForTheFilter(mapScreen);
        assertTrue(AppRunner.visibleTexts(mapScreen).containsAll(Arrays.asList("Карта", "Участники", "Акции", "События")));

        OverlayItem cafe = itemWithText(map, MEMBERS, "Кафе «Волжский берег»");
        tap(map, cafe);
        View balloon = cafe.getBalloonItem().getView();
        // An open balloon is attached to the map view; after another marker is tapped it is
        // detached.
        assertSame(map, balloon.getParent());
        // a luxury discount is shown dimmed to a card that is not luxury, with the ordinary one beside it
        assertTrue(AppRunner.visibleTexts(balloon).containsAll(Arrays.asList("15%", "10%")));
        // The tapped marker's drawable switches to the active balloon image.
        assertEquals(R.drawable.balloon_active, shadowOf(cafe.getDrawable()).getCreatedFromResId());
        MapRunner.drawFrames(tabs, 100);
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/map.png"));

        // another marker's balloon replaces it, and only that marker is active
        OverlayItem gym = itemWithText(map, MEMBERS, "Фитнес-клуб «Атлет»");
        tap(map, gym);
        assertNull(balloon.getParent());
        assertEquals(R.drawable.balloon_inactive, shadowOf(cafe.getDrawable()).getCreatedFromResId());
        // The cafe is opened again, so its balloon is attached before it is clicked.
        tap(map, cafe);

        balloon.performClick();
        MemberDetailsFragment details = MapRunner.waitForFragment(tabs, MemberDetailsFragment.class);
        // Member details open in the catalog tab, not in the map tab.
        assertEquals(TabsFragmentActivity.CATALOG_TAG, currentTab(tabs));
        assertTrue(AppRunner.visibleTexts(details.getView()).contains("ул. Куйбышева, 95"));
    }

    @Test
    public void theFilterShowsOneKindAndOfferAndEventBalloonsOpenTheirDetails() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView map = MapRunner.openMapTab(tabs);
        View mapScreen = MapRunner.currentFragment(tabs).getView();

        mapScreen.findViewById(R.id.offersFilterButton).performClick();
        assertFalse(visible(map, MEMBERS));
        assertTrue(visible(map, OFFERS));
        assertFalse(visible(map, EVENTS));
        OverlayItem lunch = itemWithText(map, OFFERS, "Бизнес-ланч со скидкой по будням");
        tap(map, lunch);
        // An offer's balloon shows its discount with a minus sign.
        assertTrue(AppRunner.visibleTexts(lunch.getBalloonItem().getView()).contains("-20%"));
        lunch.getBalloonItem().getView().performClick();
        MapRunner.waitForFragment(tabs, OfferDetailsFragment.class);
        // Offer details open in the offers tab.
        assertEquals(TabsFragmentActivity.OFFERS_TAG, currentTab(tabs));

        // Back returns to the map, which keeps its filter
        tabs.onBackPressed();
        MapRunner.waitForFragment(tabs, MapFragment.class);
        assertTrue(visible(map, OFFERS));
        mapScreen.findViewById(R.id.eventsFilterButton).performClick();
        assertFalse(visible(map, OFFERS));
        assertTrue(visible(map, EVENTS));
        OverlayItem jazz = itemWithText(map, EVENTS, "Джазовый вечер на набережной");
        tap(map, jazz);
        // the card holds tickets of this event
        assertTrue(AppRunner.visibleTexts(jazz.getBalloonItem().getView()).contains("Я иду"));
        jazz.getBalloonItem().getView().performClick();
        TicketDetailsFragment event = MapRunner.waitForFragment(tabs, TicketDetailsFragment.class);
        // The ticket details show the event behind the tapped marker.
        assertEquals(3001, (int) event.getEvent().getId());
    }

    @Test
    public void withoutInternetTheMapIsBuiltFromTheLocalDatabaseAndTheFilterFollowsAvailability() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapRunner.openMapTab(tabs);
        // Finishing the screen and stopping the server leave the next start with only what the
        // first run stored.
        tabs.finish();
        server.stop();
        server = null;

        // the app started again without internet opens with its stored card and shows the downloaded markers
        tabs = AppRunner.start();
        MapView map = MapRunner.openMapTab(tabs);
        // The counts match those seen online, so the markers come from the stored data.
        assertEquals(7, items(map, MEMBERS).size());
        assertEquals(5, items(map, OFFERS).size());
        assertEquals(4, items(map, EVENTS).size());

        // ObjectsAvailabilityNotificationService tells when the city's offers or events are gone or back (its
        // broadcasts are sent here as it sends them)
        View mapScreen = MapRunner.currentFragment(tabs).getView();
        View filter = waitForTheFilter(mapScreen);
        mapScreen.findViewById(R.id.offersFilterButton).performClick();
        // Offers are chosen first, so hiding their button also has to move the selection.
        sendAvailability(tabs, "com.zalsanix.OFFERS_ARE_EMPTY_INTENT", true);
        assertEquals(View.GONE, mapScreen.findViewById(R.id.offersFilterButton).getVisibility());
        assertEquals(View.VISIBLE, filter.getVisibility());
        // the hidden option was chosen: the members are shown
        assertTrue(visible(map, MEMBERS));
        assertFalse(visible(map, OFFERS));
        // with one option left the filter hides
        sendAvailability(tabs, "com.zalsanix.EVENTS_ARE_EMPTY_INTENT", true);
        // With only members left the filter turns invisible, which keeps its space in the layout,
        // unlike GONE.
        assertEquals(View.INVISIBLE, filter.getVisibility());
        // When offers come back the filter shows again, but the events button stays hidden.
        sendAvailability(tabs, "com.zalsanix.OFFERS_ARE_EMPTY_INTENT", false);
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.offersFilterButton).getVisibility());
        assertEquals(View.GONE, mapScreen.findViewById(R.id.eventsFilterButton).getVisibility());
    }

    @Test
    public void aLuxuryBalloonOffersActivationAndIsRebuiltWhenTheCardBecomesLuxury() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView map = MapRunner.openMapTab(tabs);
        // The luxury member's marker is found by its activation text, because the card is not
        // luxury yet.
        OverlayItem imperial = itemWithText(map, MEMBERS, "Активировать Люкс");
        assertEquals(R.drawable.balloon_luxury_inactive, shadowOf(imperial.getDrawable()).getCreatedFromResId());
        tap(map, imperial);
        View balloon = imperial.getBalloonItem().getView();
        // a tap on the balloon itself does nothing
        balloon.performClick();
        AppRunner.idleFor(300);
        assertEquals(TabsFragmentActivity.MAP_TAG, currentTab(tabs));

        // the card is not luxury: after the wait the activation screen opens
        balloon.findViewById(R.id.activateButton).performClick();
        // A progress dialog covers the delay before the activation screen starts.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        letTheActivationDelayPass(tabs);
        Intent next = AppRunner.waitForStartedActivity(tabs);
        assertEquals(ActivateLuxuryActivity.class.getName(), next.getComponent().getClassName());

        // the luxury activation is paid on its payment page (the browser's part: it opens the page the app builds)
        PaidPaymentPages.handTo(server);
        Intent payment = new LuxuryActivationManager(tabs, ((CopApplication) tabs.getApplication()).getDataLoader())
                .createPaymentIntent("user@example.com", true);
        HttpURLConnection page = (HttpURLConnection) new URL(payment.getStringExtra(PaymentActivity.PAYMENT_URL_EXTRA_KEY)).openConnection();
        page.setInstanceFollowRedirects(false);
        // The payment page must answer with a redirect; it is not followed.
        assertEquals(302, page.getResponseCode());

        // The same button now leads to the luxury screen instead of the activation screen.
        balloon.findViewById(R.id.activateButton).performClick();
        letTheActivationDelayPass(tabs);
        next = AppRunner.waitForStartedActivity(tabs);
        assertEquals(TabsFragmentActivity.ACTION_SHOW_LUXURY, next.getAction());
        // the card became luxury: the balloons are built again, the member's is open to the card
        MapRunner.waitForMarkers((AbstractMapFragment) MapRunner.currentFragment(tabs));
        OverlayItem imperialNow = itemWithText(map, MEMBERS, "Ресторан «Империал»");
        // The luxury member's balloon and a luxury offer now show their luxury discounts.
        assertTrue(AppRunner.visibleTexts(imperialNow.getBalloonItem().getView()).contains("25%"));
        assertTrue(AppRunner.visibleTexts(itemWithText(map, OFFERS, "Ужин с дегустацией вин для двоих").getBalloonItem().getView())
                .contains("-40%"));
    }

    @Test
    public void markersAreNotDuplicatedWhenTheCardBecomesLuxuryTwiceInARow() throws Exception {
        TabsFragmentActivity tabs = MapRunner.startInSamara();
        MapView map = MapRunner.openMapTab(tabs);
        // the second broadcast comes while the markers of the first are still being put on the map
        LocalBroadcastManager.getInstance(tabs).sendBroadcastSync(new Intent("com.zalsanix.utils.Utils.actionCardBecameLuxury"));
        LocalBroadcastManager.getInstance(tabs).sendBroadcastSync(new Intent("com.zalsanix.utils.Utils.actionCardBecameLuxury"));
        MapRunner.waitForMarkers((AbstractMapFragment) MapRunner.currentFragment(tabs));
        assertEquals(7, items(map, MEMBERS).size());
        assertEquals(5, items(map, OFFERS).size());
        assertEquals(4, items(map, EVENTS).size());
    }

    /** The filter shows once the app has checked which kinds the city has. */
    private static View waitForTheFilter(View mapScreen) {
        // The filter stays hidden until the app knows which kinds the city has.
        final View filter = mapScreen.findViewById(R.id.filterRadioGroup);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return filter.getVisibility() == View.VISIBLE;
            }
        });
        return filter;
    }

    private static void letTheActivationDelayPass(TabsFragmentActivity tabs) {
        // Idles the main looper for the activation delay, which is given in seconds in the
        // resources.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(tabs.getResources().getInteger(R.integer.purchase_notification_delay_seconds)));
    }

    private static void sendAvailability(TabsFragmentActivity tabs, String action, boolean isEmpty) {
        Intent intent = new Intent(action);
        // The extra tells whether that kind is now empty (true) or available again (false).
        intent.putExtra("com.zalsanix.IS_EMPTY_EXTRA", isEmpty);
        // A local broadcast sent this way is delivered on the main looper, so the short idle below
        // lets it arrive before the checks.
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(intent);
        AppRunner.idleFor(50);
    }
}
