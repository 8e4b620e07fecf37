/*
 * Drives the app's push path end to end in Robolectric. The app starts and registers, then is
 * paused and stopped. A broadcast shaped like a push is then delivered to it, and the notification
 * that appears is checked. Tapping that notification opens a fresh task, and the test waits for
 * the pushed object to show in its tab. Both tests share one sequence: start, background, receive,
 * notify, tap. The helpers below depend on the old activity being destroyed before the new one is
 * built.
 */
package com.zalsanix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.CouponDetailsFragment;
import com.zalsanix.offers.OfferDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/** Push — the registration sent for the card, a received push shown, its tap opening the offer or event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own device host as
     * well.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceHost host = new DeviceHost();

    @Test
    public void aPushShowsANotificationWhoseTapOpensTheOffer() throws Exception {
        ActivityController<TabsFragmentActivity> controller = host.startInSamara();
        // The app's start alone must already have sent a registration for card 1000001, built from
        // the sender id in the app's resources.
        assertEquals("gcm-com.zalsanix-" + app.getString(R.string.gcm_sender_id), server.getPushId(1000001));
        // The activity is stopped so the push arrives while the app is in the background; tap()
        // destroys this controller later.
        controller.pause().stop();

        receivePush("offer", "Второй кофе в подарок — только сегодня", "1001");
        // The expected id adds the object id to a fixed offset for offers, so offer 1001 is
        // awaited as 1048675 + 1001.
        Notification notification = host.waitForNotification(1048675 + 1001);
        assertEquals("Новая акция", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Второй кофе в подарок — только сегодня",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        OfferDetailsFragment details = tap(notification, controller, TabsFragmentActivity.OFFERS_TAG, OfferDetailsFragment.class);
        // The category text proves the details screen loaded offer 1001's data, not just an empty
        // fragment.
        assertTrue(AppRunner.visibleTexts(details.getView()).contains("Еда и напитки"));
    }

    @Test
    public void anEventPushOpensTheEventAndOtherPushesAreDropped() throws Exception {
        ActivityController<TabsFragmentActivity> controller = host.startInSamara();
        controller.pause().stop();
        // Runs any start of the notification service queued by the app's start, so nothing from it
        // is left pending when the dropped pushes are checked.
        host.runStarted(ObjectsAvailabilityNotificationService.class);

        // only "action" (an event) and "offer" are pushed objects; a push without a message or an id is dropped
        receivePush("member", "Кафе рядом", "101");
        // An offer with an empty message is the dropped case "without a message".
        receivePush("offer", "", "1001");
        // An object id of a single space counts as no id, so blank ids are dropped as well as
        // missing ones.
        receivePush("action", "Купон на стрижку", " ");
        // Lets anything the receiver posted to the main looper run before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // None of the three pushes may leave a service start behind.
        assertNull(shadowOf(app).peekNextStartedService());

        receivePush("action", "Купон на стрижку и укладку со скидкой", "3004");
        // Events use a different offset from offers (100 + 3004), so an event and an offer with
        // the same object id get separate notifications.
        Notification notification = host.waitForNotification(100 + 3004);
        assertEquals("Новое событие", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CouponDetailsFragment details = tap(notification, controller, TabsFragmentActivity.COUPONS_TAG, CouponDetailsFragment.class);
        // The opened coupon is the event named by the push's object id.
        assertEquals(3004, details.getEvent().getId());
    }

    /** Google Play services delivers the push to the app's receiver as an ordered broadcast. */
    private void receivePush(String type, String message, String objectId) {
        // The category is the app's package and the extras carry the type, message and object id;
        // the null argument means no receiver permission is required.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalsanix")
                .putExtra("type", type).putExtra("message", message).putExtra("object_id", objectId), null);
        // Runs the notification service the receiver starts, so the notification is posted before
        // the test waits for it.
        host.runStarted(ObjectsAvailabilityNotificationService.class);
    }

    /**
     * The user taps the notification: its intent starts MainActivity in a new task, which clears the old one; the
     * screen it opens shows the object in the tab.
     */
    private <T extends Fragment> T tap(Notification notification, ActivityController<TabsFragmentActivity> old,
                                       String tag, final Class<T> type) throws Exception {
        // Robolectric records the activity this pending intent starts instead of launching it.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The old activity is destroyed first, just as a new task clears the old one, so only the
        // new activity is live.
        old.destroy();
        final TabsFragmentActivity tabs = host.open(Robolectric.buildActivity(MainActivity.class, started)).get();
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances 100 ms of frames, so fragment transactions and loads can
                // progress between checks.
                DeviceHost.frames(tabs, 100);
                // shown() returns null until the tab is visible, and isInstance(null) is false, so
                // the wait keeps polling until then.
                return type.isInstance(shown(tabs, tag));
            }
        });
        // 500 more ms of frames let transitions settle so the screenshot shows the final screen.
        DeviceHost.frames(tabs, 500);
        AppRunner.screenshot(tabs.getWindow().getDecorView(),
                new File("target/screenshots/push-" + type.getSimpleName() + ".png"));
        return type.cast(shown(tabs, tag));
    }

    /** The screen on top of the tab's stack, null while the tab is not shown. */
    private static Fragment shown(TabsFragmentActivity tabs, String tag) {
        // A cast failure here means the tag names a fragment that is not a tab with its own back
        // stack.
        BackNavigationFragment tab = (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
        if (tab == null || !tab.isVisible()) {
            return null;
        }
        // With an empty back stack the root screen is the one on top; otherwise the current pushed
        // screen is.
        return tab.hasEmptyBackStack() ? tab.getRootFragment() : tab.getCurrentFragment();
    }
}
