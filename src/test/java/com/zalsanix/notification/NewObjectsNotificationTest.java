/*
 * Exercises ObjectsAvailabilityNotificationService through DeviceHost, which runs every started
 * intent on one service instance per class. The tests create "new" objects by deleting offers,
 * their category links and events from the local database with unseen, so the next availability
 * update counts them as new. The service is then driven either by firing the scheduled alarm and
 * running the intents it starts, or by delivering action intents directly. The checks cover the
 * alarm interval, which depends on the battery; the summary notification with id 1 and its lines;
 * the drawer badges; throttling through lastNotificationTime in shared preferences; per-event push
 * notifications; the reset actions; and the removal of members the server has dropped.
 */
package com.zalsanix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.CopApplication;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.persistence.IDataLoader;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** New offers and events — the alarm, the summary notification, the badges, the resets, marking as read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewObjectsNotificationTest extends AppTest {

    private final DeviceHost host = new DeviceHost();

    @Test
    public void theAlarmShowsNewObjectsOnTheBadgesUntilTheyAreRead() throws Exception {
        ActivityController<TabsFragmentActivity> controller = host.startInSamara();
        // Runs the intents queued during start-up so they do not mix with the intents the alarm
        // starts later.
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        // Offer 1001 and event 3004 become new to the app.
        unseen(new int[]{1001}, new int[]{3004});

        // An alarm is scheduled only while the screen is stopped; after the restart the alarm list
        // must be empty again.
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // DeviceHost's start sets the battery to 80 % and unplugged, which gives the 6-hour
        // interval.
        assertHoursFromNow(6, alarm.getTriggerAtMs());
        // Firing the alarm only starts service intents; runStarted then hands them to the service.
        alarms().fireAlarm(alarm);
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        Notification notification = host.waitForNotification(1);
        assertEquals("Новые акции и события", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // One new offer and one new event give one line each.
        assertEquals("[1 новая акция, 1 новое событие]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // After firing, exactly one alarm is scheduled again, which is the next one.
        assertEquals(1, alarms().getScheduledAlarms().size());

        controller.restart().resume();
        TabsFragmentActivity tabs = controller.get();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("1", DeviceHost.badge(tabs, TabsFragmentActivity.OFFERS_TAG));
        // The new event is counted on the coupons tab's badge.
        assertEquals("1", DeviceHost.badge(tabs, TabsFragmentActivity.COUPONS_TAG));
        tabs.openSlideMenu();
        DeviceHost.frames(tabs, 500);
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/badges.png"));
        // Back closes the drawer opened for the screenshot.
        tabs.onBackPressed();

        host.openTab(tabs, TabsFragmentActivity.OFFERS_TAG);
        host.passUntilShown(tabs, "Еда и напитки");
        // The category row shows its new-offer count of 1 next to its name; on failure the message
        // lists the visible texts.
        assertTrue(AppRunner.visibleTexts(DeviceHost.list(tabs)).toString(),
                AppRunner.visibleTexts(DeviceHost.list(tabs)).containsAll(Arrays.asList("1", "Еда и напитки")));
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/offer-categories.png"));
        DeviceHost.clickRow(DeviceHost.list(tabs), "Еда и напитки");
        // Waits until the mark-as-read control's text shows in the category's offer list.
        host.passUntilShown(tabs, "Отметить все как прочитанные");
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/offers-new.png"));
        tabs.findViewById(R.id.mark_as_read_frame).performClick();
        // Marking as read starts service intents, and the badge changes only after they run.
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceHost.badge(tabs, TabsFragmentActivity.OFFERS_TAG) == null;
            }
        });
        // Only offers were marked as read, so the event still counts.
        assertEquals("1", DeviceHost.badge(tabs, TabsFragmentActivity.COUPONS_TAG));
        // The summary notification is gone even though one event is still unread.
        assertNull(host.notifications().getNotification(1));
    }

    @Test
    public void theNotificationIsThrottledAndTheResetsClearTheCounts() throws Exception {
        ActivityController<TabsFragmentActivity> controller = host.startInSamara();
        // The data loader lets the test read the new-object counts directly.
        final IDataLoader loader = ((CopApplication) controller.get().getApplication()).getDataLoader();
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        // Stopping the screen makes the alarm scheduled, so the battery cases below can fire it.
        controller.pause().stop();

        // the battery decides the next alarm: 24 hours when low and not on AC, else 6
        host.battery(15, 0);
        fireAlarm();
        // At 15 % and unplugged (plugged = 0), the next alarm is 24 hours away.
        assertHoursFromNow(24, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        host.battery(15, BatteryManager.BATTERY_PLUGGED_AC);
        fireAlarm();
        // The same 15 % on AC power brings the interval back to 6 hours.
        assertHoursFromNow(6, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        unseen(new int[]{1001}, new int[]{3004});
        host.runStarted(ObjectsAvailabilityNotificationService.class);
        // This notification sets the time from which the 24-hour window is counted.
        host.waitForNotification(1);
        // the user swipes it away
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        // within 24 hours of the last one no notification, though the count grows
        unseen(new int[]{1004}, new int[0]);
        // The update action is delivered directly, without waiting for an alarm.
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION));
        // The offer count reaching 2 (1001 and 1004) proves the update ran; the idle half second
        // then gives the service time to post before checking that it did not.
        waitForOffersCount(loader, 2);
        AppRunner.idleFor(500);
        assertNull(host.notifications().getNotification(1));
        // a day later it shows the counts again
        RuntimeEnvironment.getApplication().getSharedPreferences("notificationsSettings", Context.MODE_PRIVATE).edit()
                .putLong("lastNotificationTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit();
        // With the preference set 25 hours back, the 24-hour window has passed; offer 1003 becomes
        // a third new offer.
        unseen(new int[]{1003}, new int[0]);
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION));
        Notification notification = host.waitForNotification(1);
        // Three new offers (1001, 1004, 1003) and event 3004 are counted.
        assertEquals("[3 новые акции, 1 новое событие]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // an event push is cancelled when its event is read; the reads lower the counts
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.NEW_OBJECT_PUSH_BROADCAST_ACTION)
                .putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_TYPE_EXTRA, ObjectType.EVENT)
                .putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_OBJECT_ID_EXTRA, 3004)
                .putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_MESSAGE_EXTRA, "Купон на стрижку"));
        // A push notification's id is 100 plus the object's id, so event 3004 gets 3104.
        host.waitForNotification(100 + 3004);
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.RESET_NEW_EVENTS_ACTION)
                .putIntegerArrayListExtra(ObjectsAvailabilityNotificationService.RESET_NEW_EVENTS_EVENT_IDS_EXTRA, new ArrayList<Integer>(Arrays.asList(3004))));
        // Reading event 3004 cancels its push.
        assertNull(host.notifications().getNotification(100 + 3004));
        // The summary notification goes as well.
        assertNull(host.notifications().getNotification(1));
        // Event 3004 was the only new event, so the event count drops to 0.
        assertEquals(0, loader.getCategoriesEventsCount().getTotalItemsCount());
        // offer categories that the server no longer lists lose their counts
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION)
                .putIntegerArrayListExtra(ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_FOR_CATEGORIES_CATEGORY_IDS_EXTRA, new ArrayList<Integer>(Arrays.asList(33))));
        // One of the three new offers was in category 33, so the total drops from 3 to 2.
        assertEquals(2, loader.getCategoriesOffersCount().getTotalItemsCount());
        // a city change resets all counts
        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY_ACTION));
        // The reset runs in the background, so the test polls until the offer count reaches 0.
        waitForOffersCount(loader, 0);

        // a reset without its ids and an unknown action are errors of the caller
        for (String reset : new String[]{ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_ACTION,
                ObjectsAvailabilityNotificationService.RESET_NEW_EVENTS_ACTION, "com.zalsanix.UNKNOWN"}) {
            // The service's RuntimeException comes out of deliver through startCommand; fail names
            // the action that did not throw.
            try {
                host.deliver(ObjectsAvailabilityNotificationService.class, action(reset));
                fail(reset);
            } catch (RuntimeException expected) {
                // the service throws
            }
        }
    }

    @Test
    public void aMemberTheServerNoLongerListsLeavesNoCategoryLinksOfItsOffers() throws Exception {
        host.startInSamara();
        // a member that the server has since dropped, with an offer in a category
        Member member = host.db().getMemberDao().queryForId(101);
        member.setId(199);
        host.db().getMemberDao().create(member);
        // Offer 1001 is copied as offer 1999, owned by member 199.
        Offer offer = host.db().getOfferDao().queryForId(1001);
        offer.setId(1999);
        offer.setMemberId(199);
        host.db().getOfferDao().create(offer);
        OfferToCategory link = new OfferToCategory();
        link.setOfferId(1999);
        // The copied offer is linked to the same category as offer 1001.
        link.setCategoryId(host.db().getOfferToCategoryDao().queryForEq("offerId", 1001).get(0).getCategoryId());
        host.db().getOfferToCategoryDao().create(link);

        host.deliver(ObjectsAvailabilityNotificationService.class, action(ObjectsAvailabilityNotificationService.RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY_ACTION));
        // The update runs in the background, so the test polls until member 199 has been deleted
        // before checking its offer and that offer's links.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.db().getMemberDao().queryForId(199) == null;
            }
        });
        assertNull(host.db().getOfferDao().queryForId(1999));
        assertTrue(host.db().getOfferToCategoryDao().queryForEq("offerId", 1999).isEmpty());
    }

    /** The server lists these offers and events, but the app has not loaded them yet. */
    private void unseen(int[] offerIds, int[] eventIds) throws Exception {
        // Deleting an offer also deletes its rows in the offer-to-category table; ids not in the
        // database delete nothing.
        for (int id : offerIds) {
            host.db().getOfferDao().deleteById(id);
            DeleteBuilder<OfferToCategory, Integer> links = host.db().getOfferToCategoryDao().deleteBuilder();
            links.where().eq("offerId", id);
            links.delete();
        }
        for (int id : eventIds) {
            // Events are deleted by id only; they have no category links here.
            host.db().getEventDao().deleteById(id);
        }
    }

    private static Intent action(String action) {
        // The explicit component lets runStarted match the intent by the service's class name.
        return new Intent(RuntimeEnvironment.getApplication(), ObjectsAvailabilityNotificationService.class).setAction(action);
    }

    private static void waitForOffersCount(final IDataLoader loader, final int count) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the total number of new offers across all categories.
                return loader.getCategoriesOffersCount().getTotalItemsCount() == count;
            }
        });
    }

    /** The alarm manager fires the next alarm: its broadcast reaches the receiver. */
    private static void fireAlarm() {
        // Needs an alarm to be scheduled; idling the main looper then lets the fired broadcast
        // reach its receiver.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void assertHoursFromNow(int hours, long triggerAtMs) {
        // Allows one minute of slack; for 6 hours the trigger must be 21,600,000 ms from now, give
        // or take 60,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(hours), triggerAtMs - System.currentTimeMillis(), 60000);
    }
}
