/*
 * Runs the offers tab: categories with their subcategories, a category's list, the details screen
 * and its buttons; counts of new offers that appear after a background check and go away once
 * marked as read; and repeated loads of one category's offers. Each test starts in Samara through
 * EventsRunner and waits with passUntil instead of fixed delays where a state can be polled. Rows
 * are compared as the string form of each row's visible texts, one list per row, and dates are
 * built with day from TicketsAndCouponsTest. The database helper comes from OpenHelperManager for
 * the application, so rows the test deletes are the rows the app reads.
 */
package com.zalsanix.events;

import static com.zalsanix.TabsFragmentActivity.CATALOG_TAG;
import static com.zalsanix.TabsFragmentActivity.OFFERS_TAG;
import static com.zalsanix.events.EventsRunner.clickRow;
import static com.zalsanix.events.EventsRunner.pass;
import static com.zalsanix.events.EventsRunner.rows;
import static com.zalsanix.events.EventsRunner.waitForRows;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static com.zalsanix.events.TicketsAndCouponsTest.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.model.City;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersCategoriesFragment;
import com.zalsanix.offers.OffersListFragment;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.offers.OffersOfCategoryLoadingTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Offer categories with the counts of new offers, the offers of a category, marking them read, details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest extends AppTest {

    @Test
    public void anOfferOfASubcategoryShowsItsDetails() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventsRunner.openTab(tabs, OFFERS_TAG);
        OffersCategoriesFragment categories = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(categories);
        // The leisure row leads to another categories fragment with the subcategories, not to a
        // list of offers.
        clickRow(categories, "Досуг");
        OffersCategoriesFragment leisure = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(leisure);
        // Each row prints as its list of visible texts, so a row that only has a name reads like
        // "[Спорт]".
        assertEquals(Arrays.asList("[Кино и театр]", "[Спорт]"), rows(leisure));
        clickRow(leisure, "Спорт");
        OffersListFragment offers = waitForTop(tabs, OFFERS_TAG, OffersListFragment.class);
        waitForRows(offers);
        // The offer runs from ten days ago to thirty days ahead, and its discount text shows twice
        // in the row.
        assertEquals(Arrays.asList("[Абонемент в бассейн на месяц, с " + day(-10) + " по " + day(30) + ", -25%, -25%]"),
                rows(offers));
        clickRow(offers, "Абонемент в бассейн на месяц");

        final OfferDetailsFragment details = waitForTop(tabs, OFFERS_TAG, OfferDetailsFragment.class);
        // The details are complete only once the image has loaded, so the visible texts are
        // compared after that.
        EventsRunner.passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) details.getView().findViewById(R.id.imageView)).getDrawable() != null;
            }
        });
        assertEquals(Arrays.asList("Спорт", "О партнёре", "Показать на карте", "Перейти на сайт", "Поделиться"),
                AppRunner.visibleTexts(details.getView()));
        details.getView().findViewById(R.id.openWebsiteButton).performClick();
        // The website button must hand a view intent with the partner's address to Android.
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://atlet-fitness.example.ru", browser.getDataString());
        details.getView().findViewById(R.id.showMapButton).performClick();
        waitForTop(tabs, OFFERS_TAG, ItemMapFragment.class);
        // Back from the map returns to the same details fragment, whose view is reused for the
        // next button.
        tabs.onBackPressed();
        details.getView().findViewById(R.id.shareButton).performClick();
        waitForTop(tabs, OFFERS_TAG, ShareFragment.class);
        tabs.onBackPressed();
        details.getView().findViewById(R.id.openMemberButton).performClick();
        // The partner button switches to the catalog tab and shows the member's details there.
        waitForTop(tabs, CATALOG_TAG, MemberDetailsFragment.class);
    }

    @Test
    public void newOffersAreCountedOnTheirCategoryUntilMarkedAsRead() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        final DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // Waits until city 1 is stored as downloaded, so the offers exist before one of them is
        // removed.
        EventsRunner.passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                City city = db.getCityDao().queryForId(1);
                return city != null && city.isDownloaded();
            }
        });
        // Lets loading that is still running finish, so it cannot bring the deleted offer back.
        pass(2000);
        // the service has an offer that this device has not seen yet
        db.getOfferDao().deleteById(1001);
        DeleteBuilder<OfferToCategory, Integer> links = db.getOfferToCategoryDao().deleteBuilder();
        // Without the links the category would still list the offer, and it would not count as
        // new.
        links.where().eq("offerId", 1001);
        links.delete();
        // the user leaves the app; the alarm of the new-offers check goes off; the user comes back
        EventsRunner.sendToBackground(tabs);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm the app scheduled when sent to background; with no alarm scheduled this
        // call has nothing to fire.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // pass also delivers the started service intents, so the new-offers check runs during
        // these three seconds.
        pass(3000);
        EventsRunner.bringToFront(tabs);

        EventsRunner.openTab(tabs, OFFERS_TAG);
        OffersCategoriesFragment categories = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(categories);
        // ", 1" is the count of new offers: the removed offer is new again in its category and in
        // the list of all offers.
        assertEquals(Arrays.asList("[Все акции, 1]", "[Еда и напитки, 1]", "[Досуг]", "[Люкс-предложения]"),
                rows(categories));

        clickRow(categories, "Еда и напитки");
        OffersListFragment offers = waitForTop(tabs, OFFERS_TAG, OffersListFragment.class);
        waitForRows(offers);
        // Row 0 is the first visible child, which holds the new offer; row 1 is an offer already
        // seen.
        assertEquals(View.VISIBLE, newMarker(offers, 0));
        assertEquals(View.INVISIBLE, newMarker(offers, 1));
        View markAsRead = offers.getView().findViewById(R.id.mark_as_read_frame);
        assertEquals(View.VISIBLE, markAsRead.getVisibility());
        markAsRead.performClick();
        pass(2000);
        // Marking as read hides the frame (GONE) and the row's marker (INVISIBLE, so the row keeps
        // its layout).
        assertEquals(View.GONE, markAsRead.getVisibility());
        assertEquals(View.INVISIBLE, newMarker(offers, 0));
        tabs.onBackPressed();
        pass(1000);
        // Back in the same categories fragment, the counts have gone after marking as read.
        assertEquals(Arrays.asList("[Все акции]", "[Еда и напитки]", "[Досуг]", "[Люкс-предложения]"), rows(categories));
    }

    @Test
    public void categoryLinksStayOnePerCategoryAfterReloads() throws Exception {
        EventsRunner.startInSamara();
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // each load links the category's two offers anew; the links' ids grow past the category's id
        for (int load = 0; load < 16; load++) {
            // The task runs on the test thread through call, so each load has finished before its
            // links are counted.
            new OffersOfCategoryLoadingTask(RuntimeEnvironment.getApplication(), db, 31, 1).call();
            // After each of the sixteen loads category 31 has exactly two links, so a reload
            // replaces the links and never adds to them.
            assertEquals(2, db.getOfferToCategoryDao().queryForEq("categoryId", 31).size());
        }
        // Balances the getHelper above for this test's database helper.
        OpenHelperManager.releaseHelper();
    }

    /** The visibility of the "new" marker of the row. */
    private static int newMarker(OffersListFragment offers, int row) {
        // getChildAt counts only the rows on screen, so row must be a visible child or this throws
        // a NullPointerException.
        return offers.getListView().getChildAt(row).findViewById(R.id.newMarker).getVisibility();
    }
}
