package com.zalsanix.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.City;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.readystatesoftware.viewbadger.BadgeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device's part in the notification and geofencing tests: the launcher's start with the device in Самара, the
 * battery state, and the app's started services run as Android runs them (one instance per service class, each
 * started intent handed to onStartCommand).
 */
public class DeviceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

    /** The launcher's start (battery at 80 %): MainActivity (closed once it finishes), the main screen, the city found by GPS and loaded. */
    public ActivityController<TabsFragmentActivity> startInSamara() {
        battery(80, 0);
        ActivityController<TabsFragmentActivity> tabs = open(Robolectric.buildActivity(MainActivity.class));
        AppRunner.locate(tabs.get(), 53.195878, 50.100202);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                City city = db().getCityDao().queryForId(1);
                return city != null && city.isDownloaded();
            }
        });
        return tabs;
    }

    /** MainActivity as started by the launcher or a notification, then the screen it opens; MainActivity finishes. */
    public ActivityController<TabsFragmentActivity> open(ActivityController<MainActivity> main) {
        main.setup();
        Intent next = AppRunner.waitForStartedActivity(main.get());
        ActivityController<TabsFragmentActivity> tabs = Robolectric.buildActivity(TabsFragmentActivity.class, next).setup();
        main.pause().stop().destroy();
        return tabs;
    }

    public DatabaseHelper db() {
        return OpenHelperManager.getHelper(app, DatabaseHelper.class);
    }

    /** The sticky battery state that the system keeps. */
    public void battery(int percent, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Runs the started intents of the service class in order, drops those of other services; returns their number. */
    public int runStarted(Class<? extends Service> serviceClass) {
        shadowOf(Looper.getMainLooper()).idle();
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                deliver(serviceClass, intent);
                delivered++;
            }
        }
        return delivered;
    }

    /** Hands one intent to the service, creating the service first if it is not running. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T deliver(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, services.size());
        return controller.get();
    }

    public void destroy(Class<? extends Service> serviceClass) {
        services.remove(serviceClass).destroy();
    }

    public ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits until the notification with the id is shown (the services post it from their loading threads). */
    public android.app.Notification waitForNotification(final int id) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().getNotification(id) != null;
            }
        });
        return notifications().getNotification(id);
    }

    /** Time passing on the screen: the main looper's clock moves on while frames are drawn (animations, layout). */
    public static void frames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** The user opens the menu and taps the item of the tab once it shows. */
    public void openTab(final TabsFragmentActivity tabs, final String tag) {
        tabs.openSlideMenu();
        final ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                frames(tabs, 100);
                runStarted(ObjectsAvailabilityNotificationService.class);
                int i = AppRunner.menuPosition(tabs, tag);
                if (i >= 0) {
                    menu.performItemClick(menu.getChildAt(i), i, i);
                }
                return i >= 0;
            }
        });
        frames(tabs, 1000);
    }

    /** Lets time pass on the screen, the app's started ObjectsAvailabilityNotificationService intents running, until the text shows. */
    public void passUntilShown(final Activity activity, final String text) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                frames(activity, 100);
                runStarted(ObjectsAvailabilityNotificationService.class);
                return AppRunner.visibleTexts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** The badge the drawer shows on the tab's item, null if none. */
    public static String badge(TabsFragmentActivity tabs, String tag) {
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        int i = AppRunner.menuPosition(tabs, tag);
        if (i < 0) {
            throw new AssertionError("no menu item " + tag);
        }
        BadgeView badge = findBadge(menu.getAdapter().getView(i, null, menu));
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static BadgeView findBadge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView badge = findBadge(((ViewGroup) view).getChildAt(i));
                if (badge != null) {
                    return badge;
                }
            }
        }
        return null;
    }

    /** The list the current screen shows (not the drawer's). */
    public static ListView list(Activity activity) {
        ListView list = findList(activity.getWindow().getDecorView());
        if (list == null) {
            throw new AssertionError("no list shown");
        }
        return list;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView && view.getId() != R.id.menuList && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The user taps the row that shows the text. */
    public static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppRunner.visibleTexts(list));
    }
}
