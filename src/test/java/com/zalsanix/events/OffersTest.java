package com.zalsanix.events;

import static com.zalsanix.TabsFragmentActivity.OFFERS_TAG;
import static com.zalsanix.events.EventsRunner.rows;
import static com.zalsanix.events.EventsRunner.shot;
import static com.zalsanix.events.EventsRunner.waitForRows;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalsanix.AppRunner;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.City;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersCategoriesFragment;
import com.zalsanix.offers.OffersListFragment;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.server.StubServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: offer categories with the counts of new offers, the offers of a category, marking them read, details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(AppRunner.servicePort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newOffersAreCountedOnTheirCategoryAndMarkedAsRead() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        final DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        EventsRunner.passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                City city = db.getCityDao().queryForId(1);
                return city != null && city.isDownloaded();
            }
        });
        EventsRunner.pass(2000);
        // the service has a new offer, which this device has not seen yet
        db.getOfferDao().deleteById(1001);
        DeleteBuilder<OfferToCategory, Integer> links = db.getOfferToCategoryDao().deleteBuilder();
        links.where().eq("offerId", 1001);
        links.delete();
        // the user leaves the app; the alarm of the new-offers check goes off; the user comes back
        EventsRunner.sendToBackground(tabs);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        EventsRunner.pass(3000);
        EventsRunner.bringToFront(tabs);

        EventsRunner.openTab(tabs, OFFERS_TAG);
        OffersCategoriesFragment categories = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(categories);
        EventsRunner.pass(1000);
        System.out.println("ROWS " + rows(categories));
        shot(categories, "offer-categories");
        EventsRunner.clickRow(categories, "Еда и напитки");
        OffersListFragment offers = waitForTop(tabs, OFFERS_TAG, OffersListFragment.class);
        waitForRows(offers);
        EventsRunner.pass(1000);
        System.out.println("ROWS " + rows(offers));
        shot(offers, "offers");
        View markAsRead = offers.getView().findViewById(R.id.mark_as_read_frame);
        markAsRead.performClick();
        EventsRunner.pass(2000);
        System.out.println("ROWS " + rows(offers) + " " + markAsRead.getVisibility());
        tabs.onBackPressed();
        EventsRunner.pass(2000);
        System.out.println("ROWS " + rows(categories));
    }

    @Test
    public void anOfferOfACategoryShowsItsDetails() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventsRunner.openTab(tabs, OFFERS_TAG);
        OffersCategoriesFragment categories = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(categories);
        EventsRunner.clickRow(categories, "Досуг");
        OffersCategoriesFragment leisure = waitForTop(tabs, OFFERS_TAG, OffersCategoriesFragment.class);
        waitForRows(leisure);
        System.out.println("ROWS " + rows(leisure));
        EventsRunner.clickRow(leisure, "Спорт");
        OffersListFragment offers = waitForTop(tabs, OFFERS_TAG, OffersListFragment.class);
        waitForRows(offers);
        System.out.println("ROWS " + rows(offers));
        EventsRunner.clickRow(offers, "Абонемент в бассейн на месяц");
        final OfferDetailsFragment details = waitForTop(tabs, OFFERS_TAG, OfferDetailsFragment.class);
        EventsRunner.pass(3000);
        System.out.println("TEXTS " + AppRunner.visibleTexts(details.getView()));
        shot(details, "offer-details");
        details.getView().findViewById(R.id.openWebsiteButton).performClick();
        System.out.println("STARTED " + shadowOf(tabs).getNextStartedActivity());
        details.getView().findViewById(R.id.showMapButton).performClick();
        EventsRunner.pass(1000);
        System.out.println("TOP " + ((com.zalsanix.BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(OFFERS_TAG)).getCurrentFragment());
        tabs.onBackPressed();
        EventsRunner.pass(1000);
        details.getView().findViewById(R.id.shareButton).performClick();
        EventsRunner.pass(1000);
        System.out.println("TOP " + ((com.zalsanix.BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(OFFERS_TAG)).getCurrentFragment());
        tabs.onBackPressed();
        EventsRunner.pass(1000);
        details.getView().findViewById(R.id.openMemberButton).performClick();
        EventsRunner.pass(2000);
        System.out.println("TOP " + ((com.zalsanix.BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag("catalog")).getCurrentFragment());
    }
}
