/*
 * Exercises the geofencing service on Robolectric. After the app starts in Самара, the service's
 * reloads register the city's geofences. The tests then deliver geofence intents by hand, as
 * Google Play services would, and inspect the notifications posted, the ids kept in the
 * preferences and the GPS requests. A DeviceHost starts the app, runs and destroys service
 * instances and reads notifications and the database. reload must run before the geofences exist,
 * and monitored destroys the service before reading the ids it kept.
 */
package com.zalsanix.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.Preferences;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.Offer;
import com.zalsanix.notification.DeviceHost;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Geofencing — the city's geofences from the database, the notification on entering one. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends AppTest {

    /**
     * Notification ids are one of these bases plus the object's id, as in OFFER_NOTIFICATION +
     * 1001; the event notification is awaited under its bare id 3001.
     */
    private static final int OFFER_NOTIFICATION = 16777215;
    private static final int MEMBER_NOTIFICATION = 33554430;

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own host.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceHost host = new DeviceHost();

    @Test
    public void enteringAGeofenceShowsItsObjectOfHighestPriority() throws Exception {
        ActivityController<TabsFragmentActivity> tabs = host.startInSamara();
        // Without this wait, monitored could read the preferences before any geofence was
        // registered.
        reload();
        // Request ids take the form 0_Type_id; the sort in monitored fixes the order compared
        // here.
        assertEquals(Arrays.asList("0_Member_101", "0_Member_103", "0_Offer_1001"), monitored());
        // Pausing and stopping the activity puts the app in the background; the next test shows
        // that nothing is posted while it is in the foreground.
        tabs.pause().stop();

        // the café (member 101) and its offer are entered together: the offer is shown
        enter("0_Member_101", "0_Offer_1001");
        Notification notification = host.waitForNotification(OFFER_NOTIFICATION + 1001);
        assertEquals("Рядом с вами акция", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Второй кофе в подарок — кафе «Волжский берег» рядом",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's action ends with the offer's id, so tapping the notification leads
        // to that offer.
        assertEquals("newPushObjectAction1001", shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // Entering both geofences together posts only the offer's notification; nothing is posted
        // for the member.
        assertNull(host.notifications().getNotification(MEMBER_NOTIFICATION + 101));
    }

    @Test
    public void aGeofenceIsShownOnceInThreeDaysAndNotInTheForeground() throws Exception {
        ActivityController<TabsFragmentActivity> tabs = host.startInSamara();
        reload();

        // in the foreground nothing is shown
        enter("0_Member_103");
        // Nothing visible changes when the service skips the notification, so the wait is on its
        // log line before counting notifications.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged("Application is in foreground, skipping geofence notification");
            }
        });
        assertEquals(0, host.notifications().size());

        tabs.pause().stop();
        enter("0_Offer_1001");
        host.waitForNotification(OFFER_NOTIFICATION + 1001);
        // Cancelling through NotificationManager acts as the user dismissing it, so the absence
        // checked below is not the old notification still showing.
        swipeAway(OFFER_NOTIFICATION + 1001);
        // not again within three days; the member, never shown, is
        enter("0_Offer_1001");
        enter("0_Member_103");
        host.waitForNotification(MEMBER_NOTIFICATION + 103);
        assertNull(host.notifications().getNotification(OFFER_NOTIFICATION + 1001));
        // three days later it is shown again, and an event outranks the offer of its member
        Offer offer = host.db().getOfferDao().queryForId(1001);
        offer.setLastGeofenceInfoShownDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        host.db().getOfferDao().update(offer);
        enter("0_Offer_1001");
        assertNotNull(host.waitForNotification(OFFER_NOTIFICATION + 1001));
        // Entering the offer and the event together posts the event under id 3001.
        enter("0_Offer_1001", "0_Event_3001");
        assertEquals("Рядом с вами событие",
                host.waitForNotification(3001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // geofencing not available: the app forgets the registered geofences
        host.deliver(GeofencingService.class, alarm().putExtra(GeofencingEvent.EXTRA_ERROR_CODE,
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        // After the not-available error the service still handles an entry, but the list it keeps
        // when destroyed is empty.
        enter("0_Member_101");
        host.waitForNotification(MEMBER_NOTIFICATION + 101);
        assertEquals(Collections.<String>emptyList(), monitored());
    }

    @Test
    public void anEndedServiceNoLongerListensToTheLocationProviders() throws Exception {
        host.startInSamara();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The baseline is taken after start because the app may already have GPS requests of its
        // own; the reload must add exactly one, and destroying the service must remove it.
        int listening = locations.getLocationRequests(LocationManager.GPS_PROVIDER).size();
        reload();
        assertEquals(listening + 1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        host.destroy(GeofencingService.class);
        assertEquals(listening, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /** Runs the reloads the app started and waits until the last one has registered the geofences. */
    private void reload() {
        // The log is cleared so that only messages from these reloads are counted.
        ShadowLog.clear();
        // runStarted returns how many service starts it ran, and each of them is expected to log
        // one line ending with "geofences were added".
        final int reloads = host.runStarted(GeofencingService.class);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int added = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeofencingService")) {
                    added += item.msg.endsWith("geofences were added") ? 1 : 0;
                }
                // The wait ends only when every reload has logged, so the last one to run has also
                // registered its geofences.
                return added == reloads;
            }
        });
    }

    /** The geofence ids the service keeps when it ends. */
    private List<String> monitored() {
        // The service is destroyed first so it writes the ids it monitors to the preferences read
        // next.
        host.destroy(GeofencingService.class);
        List<String> ids = new Preferences(app).getMonitoringGeofenceIdsList();
        Collections.sort(ids);
        return ids;
    }

    /** Google Play services reports that the device entered the geofences: it sends the intent of the PendingIntent. */
    private void enter(String... requestIds) {
        // Each id is a geofence's request id, such as "0_Offer_1001"; several ids stand for
        // geofences entered at the same moment.
        host.deliver(GeofencingService.class, alarm().putExtra(GeofencingEvent.EXTRA_TRANSITION,
                Geofence.GEOFENCE_TRANSITION_ENTER).putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds));
    }

    private Intent alarm() {
        // The same intent also carries the error code in the second test, so entering a geofence
        // and the error both reach the service through the same action.
        return new Intent(app, GeofencingService.class).setAction(GeofencingService.HANDLE_GEOFENCE_ALARM_ACTION);
    }

    private void swipeAway(int id) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * The match is on the whole message under the GeofencingService tag, not on a prefix.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeofencingService")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
