package com.zalsanix.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps of a user of the main screen, and the host's part: time passing and the window drawing its frames. */
final class Shell {

    private Shell() {
    }

    /** Time passes on the device: delayed work runs, background threads go on, and the window draws its frames. */
    static void pass(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            AppRunner.idleFor(20);
            runStartedServices(activity);
        }
    }

    /** Android runs the app's services that were started: created once, then each start is delivered. */
    static void runStartedServices(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = SERVICES.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create().get();
                    SERVICES.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final Map<Class<? extends Service>, Service> SERVICES = new HashMap<Class<? extends Service>, Service>();
    private static int startId;

    /**
     * A new device for each test: its battery state (read when the main screen stops), no service running yet, and
     * the requests seen by the replacement counted anew.
     */
    static void newDevice() {
        AppRunner.chargeBattery();
        SERVICES.clear();
        if (!(System.out instanceof RequestLog)) {
            System.setOut(new RequestLog(System.out));
        }
        ((RequestLog) System.out).requests.clear();
    }

    /** How many requests the replacement logged that start with the text, e.g. "POST /card/1000001/city". */
    static int requests(String start) {
        int count = 0;
        synchronized (((RequestLog) System.out).requests) {
            for (String request : ((RequestLog) System.out).requests) {
                if (request.startsWith(start)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The console, also keeping the requests that the replacement logs ("[stub server] GET /path -> 200"). */
    private static final class RequestLog extends PrintStream {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        RequestLog(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(String line) {
            if (line != null && line.startsWith("[stub server] ")) {
                requests.add(line.substring("[stub server] ".length()));
            }
            super.println(line);
        }
    }

    /** The launcher's start, keeping the main screen's lifecycle at hand (as AppRunner.start()). */
    static ActivityController<TabsFragmentActivity> launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(TabsFragmentActivity.class, AppRunner.waitForStartedActivity(main)).setup();
    }

    /**
     * The first start on a device with no location fix: the welcome dialog is closed, and after the 5 s wait for a
     * location the city is chosen in the dialog (0 Самара, 1 Казань); then the city's data loads.
     */
    static ActivityController<TabsFragmentActivity> firstStartChoosingCity(int index) {
        ActivityController<TabsFragmentActivity> app = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentView).performClick();
        pass(app.get(), 5100);
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cities.isShowing());
        shadowOf(cities).clickOnItem(index);
        pass(app.get(), 2000);
        return app;
    }

    /** The user switches to another app and back: Android stops the main screen, then restarts it. */
    static void leaveAndReturn(ActivityController<TabsFragmentActivity> app) {
        app.pause().stop();
        pass(app.get(), 500);
        app.restart().resume(); // restart() also starts it, as Android does
        pass(app.get(), 2000);
    }

    /** Taps the Menu button of the visible title bar: the drawer opens. */
    static void openDrawer(TabsFragmentActivity tabs) {
        View button = findShown(tabs.getWindow().getDecorView(), R.id.actionBarButtonContainer);
        button.performClick();
        pass(tabs, 500);
    }

    /** Opens the drawer and taps the item of the tab; the tab opens once the drawer has closed. */
    static void openTab(TabsFragmentActivity tabs, String tag) {
        openDrawer(tabs);
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        int i = AppRunner.menuPosition(tabs, tag);
        assertTrue("no menu item " + tag, i >= 0);
        menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
        pass(tabs, 1000);
    }

    /** Taps the shown view with the id (the first in the tree). */
    static void tap(Activity activity, int id) {
        findShown(activity.getWindow().getDecorView(), id).performClick();
        pass(activity, 500);
    }

    /** Taps the row of a shown list (id android.R.id.list unless given). */
    static void tapRow(Activity activity, int listId, int position) {
        ListView list = (ListView) findShown(activity.getWindow().getDecorView(), listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        pass(activity, 1000);
    }

    static View findShown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitUntil(final Activity activity, final Callable<Boolean> condition) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pass(activity, 100);
                return condition.call();
            }
        });
    }

    static boolean shows(Activity activity, String text) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    static boolean shows(Dialog dialog, String text) {
        return dialog.isShowing() && AppRunner.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }
}
