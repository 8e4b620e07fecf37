/*
 * Drives the tickets and coupons tabs of an app started in Самара against the service run by the
 * inherited server field. The tests check list order, detail screens and the lists of bought
 * tickets and coupons with their QR codes. The last test checks that the events stored on the
 * device still show once that service is stopped. Each test waits for the fragment on top of a tab
 * before it reads the visible texts. The expected strings depend on the service's data and,
 * through day, on today's date.
 */
package com.zalsanix.events;

import static com.zalsanix.events.EventsRunner.openEvent;
import static com.zalsanix.events.EventsRunner.rows;
import static com.zalsanix.events.EventsRunner.waitForRows;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static com.zalsanix.TabsFragmentActivity.COUPONS_TAG;
import static com.zalsanix.TabsFragmentActivity.TICKETS_TAG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.CopApplication;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.purchase.MyCouponsFragment;
import com.zalsanix.events.purchase.MyTicketsFragment;
import com.zalsanix.persistence.db.DatabaseHelper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tickets and coupons tabs, their lists and event details, the card's bought tickets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketsAndCouponsTest extends AppTest {

    /**
     * These titles must match the service's data exactly, because the same strings are compared
     * with list rows and passed to openEvent to pick the row to open.
     */
    static final String JAZZ = "Джазовый вечер на набережной";
    static final String HAIRCUT = "Купон на стрижку и укладку";

    /**
     * One activity serves the whole test, so order matters: the back press returns from the jazz
     * details to the list before the second event is opened from the same tab.
     */
    @Test
    public void theTabsListTheCityEventsAndOpenTheirDetails() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventsRunner.openTab(tabs, TICKETS_TAG);
        // Each expected row is the bracketed list of a row's texts; day(5) fills in the date part
        // in dd.MM.yy form, five days after today.
        EventListFragment tickets = waitForTop(tabs, TICKETS_TAG, TicketListFragment.class);
        waitForRows(tickets);
        // future events with bought tickets first ("Я иду"), although the open day comes earlier
        assertEquals(Arrays.asList("[" + JAZZ + ", " + day(5) + " / 19:00, Я иду]",
                "[День открытых дверей в «Атлете», " + day(3) + " / 10:00]"), rows(tickets));

        EventDetailsFragment jazz = openEvent(tabs, TICKETS_TAG, JAZZ);
        List<String> texts = AppRunner.visibleTexts(jazz.getView());
        // Passing the whole text list as the message shows every visible text when an item is
        // missing; "У вас 2 билета" agrees with the two ticket numbers the next test expects.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Билеты", "У вас 2 билета", "1200",
                "Живой джаз, ужин и вид на закат над Волгой.", "ул. Куйбышева, 95", "Купить")));
        // A paid event has no call button; the free event below shows the reverse, with a call
        // button and a hidden payment block.
        assertFalse(texts.contains("Позвонить"));
        tabs.onBackPressed();

        // a poster: no payment, a call instead
        EventDetailsFragment poster = openEvent(tabs, TICKETS_TAG, "День открытых дверей в «Атлете»");
        texts = AppRunner.visibleTexts(poster.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Бесплатные пробные тренировки для всех желающих.",
                "Позвонить")));
        assertEquals(View.GONE, poster.getView().findViewById(R.id.paymentBlock).getVisibility());

        EventsRunner.openTab(tabs, COUPONS_TAG);
        EventListFragment coupons = waitForTop(tabs, COUPONS_TAG, CouponListFragment.class);
        waitForRows(coupons);
        // ordered by their last day
        assertEquals(Arrays.asList("[" + HAIRCUT + ", с " + day(-2) + " по " + day(10) + ", Куплено]",
                "[Купон на диагностику автомобиля, с " + day(0) + " по " + day(20) + ", 500, 500, ₽, ₽]"), rows(coupons));

        EventDetailsFragment haircut = openEvent(tabs, COUPONS_TAG, HAIRCUT);
        texts = AppRunner.visibleTexts(haircut.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Купоны", "У вас 1 купон", "350",
                "Стрижка, мытьё головы и укладка по купону.", "Купить")));
        // This coupon has no address, so its address view is hidden rather than left empty.
        assertEquals(View.GONE, haircut.getView().findViewById(R.id.eventAddress).getVisibility());
    }

    /**
     * The counts here, two tickets and one coupon, match the "У вас 2 билета" and "У вас 1 купон"
     * texts checked in the first test.
     */
    @Test
    public void myTicketsAndCouponsShowTheirNumbersAndQrCodes() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventDetailsFragment jazz = openEvent(tabs, TICKETS_TAG, JAZZ);
        // The bought tickets open on the same tab as the event, which is why waitForTop looks
        // under TICKETS_TAG.
        jazz.getView().findViewById(R.id.myTicketsButton).performClick();
        MyTicketsFragment tickets = waitForTop(tabs, TICKETS_TAG, MyTicketsFragment.class);
        ListView list = (ListView) tickets.getView().findViewById(R.id.myTicketList);
        // QR images arrive from the service after the rows show, so the texts are read only once
        // both images are visible.
        waitForQrCodes(list, 2);
        List<String> texts = AppRunner.visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("№ 3001-0013", "№ 3001-0014", "Кафе «Волжский берег»")));

        EventDetailsFragment haircut = openEvent(tabs, COUPONS_TAG, HAIRCUT);
        haircut.getView().findViewById(R.id.myTicketsButton).performClick();
        MyCouponsFragment coupons = waitForTop(tabs, COUPONS_TAG, MyCouponsFragment.class);
        // The coupons fragment uses the same myTicketList id for its list as the tickets fragment.
        list = (ListView) coupons.getView().findViewById(R.id.myTicketList);
        waitForQrCodes(list, 1);
        texts = AppRunner.visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Купон", "№ 3004-0009", "Салон красоты «Афродита»")));
    }

    @Test
    public void withTheServiceDownTheListShowsTheEventsTheDeviceKeeps() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventsRunner.waitForMenuItem(tabs, TICKETS_TAG);
        // the city's download (events included) has ended
        final DatabaseHelper helper = OpenHelperManager.getHelper(tabs, DatabaseHelper.class);
        // Stopping the server before the city reports downloaded could leave the device without
        // the events this test expects to find.
        EventsRunner.passUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return helper.getCityDao().queryForId(1).isDownloaded();
            }
        });
        // caching off: the list asks the service first
        ((CopApplication) tabs.getApplication()).getDataLoader().setCachingEnabled(false);
        server.stop();
        server = null;
        EventsRunner.openTab(tabs, TICKETS_TAG);
        EventListFragment tickets = waitForTop(tabs, TICKETS_TAG, TicketListFragment.class);
        waitForRows(tickets);
        // Two rows, the same count as the first test shows with the service running.
        assertEquals(2, rows(tickets).size());
        // no error dialog: the last one is the city choice, closed
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Waits until the list shows that many QR codes (loaded from the service). */
    private static void waitForQrCodes(final ListView list, final int count) {
        // Only the laid-out children are counted, and the wait ends only when the count is exactly
        // equal, so more images than expected also keep it waiting.
        EventsRunner.passUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                int shown = 0;
                for (int i = 0; i < list.getChildCount(); i++) {
                    ImageView qrCode = (ImageView) list.getChildAt(i).findViewById(R.id.qrCodeImage);
                    // A row counts only if its image view exists, is visible and holds a drawable;
                    // a visible but empty view is still loading.
                    if (qrCode != null && qrCode.getVisibility() == View.VISIBLE && qrCode.getDrawable() != null) {
                        shown++;
                    }
                }
                return shown == count;
            }
        });
    }

    /** The day so many days from today as the lists show it. */
    static String day(int fromToday) {
        // For example, day(-2) is the date two days before today in the device's default zone,
        // with a two-digit year, as in "с … по …" rows.
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd.MM.yy"));
    }
}
