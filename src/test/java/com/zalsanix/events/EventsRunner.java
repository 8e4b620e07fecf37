package com.zalsanix.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The user's steps shared by the tests of offers, tickets and coupons, buying and luxury. */
final class EventsRunner {

    private EventsRunner() {
    }

    private static final Map<Application, ServiceController<ObjectsAvailabilityNotificationService>> SERVICES =
            new WeakHashMap<Application, ServiceController<ObjectsAvailabilityNotificationService>>();

    /** Lets time pass on the main looper's clock (animations, delays) while background threads run. */
    static void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            AppRunner.idleFor(10);
        }
    }

    /** Android's part: the started intents of ObjectsAvailabilityNotificationService reach its one instance. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(ObjectsAvailabilityNotificationService.class.getName())) {
                ServiceController<ObjectsAvailabilityNotificationService> service = SERVICES.get(app);
                if (service == null) {
                    service = Robolectric.buildService(ObjectsAvailabilityNotificationService.class).create();
                    SERVICES.put(app, service);
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Lets time pass while the screen is drawn frame by frame (a drawer slides on drawing). */
    static void drawFrames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            runStartedServices();
            decor.draw(canvas);
        }
    }

    /** Runs until the condition holds, letting the main looper's clock move on too. */
    static void passUntil(final Callable<Boolean> condition) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pass(100);
                return condition.call();
            }
        });
    }

    /** The app's start with no location: the user picks Самара in the city dialog. */
    static TabsFragmentActivity startInSamara() {
        final TabsFragmentActivity tabs = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && dialog.getListView() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if ("Самара".equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getCityId().isPresent();
            }
        });
        return tabs;
    }

    /** MainActivity started with the intent (the launcher's, a notification's), then the screen it opens. */
    static TabsFragmentActivity launch(Intent mainIntent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ActivityController<TabsFragmentActivity> tabs =
                Robolectric.buildActivity(TabsFragmentActivity.class, AppRunner.waitForStartedActivity(main)).setup();
        CONTROLLERS.put(tabs.get(), tabs);
        return tabs.get();
    }

    /** Android ends the main screen (a new task replaces the old one). */
    static void close(TabsFragmentActivity tabs) {
        sendToBackground(tabs);
        CONTROLLERS.remove(tabs).destroy();
    }

    /** The user leaves the app (the device has its battery state, as always). */
    static void sendToBackground(TabsFragmentActivity tabs) {
        AppRunner.chargeBattery();
        CONTROLLERS.get(tabs).pause().stop();
    }

    /** The user comes back to the app. */
    static void bringToFront(TabsFragmentActivity tabs) {
        CONTROLLERS.get(tabs).restart().start().resume();
    }

    /** Android's part for the main screen started with CLEAR_TOP | SINGLE_TOP while it runs: it gets the intent. */
    static void deliverToRunning(TabsFragmentActivity tabs) {
        Intent intent;
        do {
            intent = shadowOf(tabs).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("the main screen was not started");
            }
        } while (!intent.getComponent().getClassName().equals(TabsFragmentActivity.class.getName()));
        CONTROLLERS.get(tabs).newIntent(intent);
    }

    private static final Map<Activity, ActivityController<TabsFragmentActivity>> CONTROLLERS =
            new WeakHashMap<Activity, ActivityController<TabsFragmentActivity>>();

    /** Opens the drawer and picks the tab's item. */
    static void openTab(TabsFragmentActivity tabs, String tag) {
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        waitForMenuItem(tabs, tag);
        tabs.openSlideMenu();
        drawFrames(tabs, 500);
        int i = AppRunner.menuPosition(tabs, tag);
        menu.performItemClick(menu.getChildAt(i), i, i);
        drawFrames(tabs, 1000);
    }

    /** Waits until the drawer shows the tab's item: it shows once the availability check of the city's data has run. */
    static void waitForMenuItem(final TabsFragmentActivity tabs, final String tag) {
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRunner.menuPosition(tabs, tag) >= 0;
            }
        });
    }

    /** Waits until the tab shows a fragment of the class on top of its stack and returns it. */
    static <T extends Fragment> T waitForTop(final TabsFragmentActivity tabs, final String tag, final Class<T> type) {
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BackNavigationFragment tab = (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
                return tab != null && !tab.hasEmptyBackStack() && type.isInstance(tab.getCurrentFragment())
                        && tab.getCurrentFragment().isResumed();
            }
        });
        return type.cast(((BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag)).getCurrentFragment());
    }

    /** Waits until the list fragment has an adapter with at least one row. */
    static void waitForRows(final ListFragment list) {
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListAdapter() != null && list.getListAdapter().getCount() > 0;
            }
        });
    }

    /** Opens the tab, then the event of that name in its list, and waits until its details are shown. */
    static EventDetailsFragment openEvent(TabsFragmentActivity tabs, String tag, String name) {
        openTab(tabs, tag);
        EventListFragment list = waitForTop(tabs, tag, EventListFragment.class);
        waitForRows(list);
        clickRow(list, name);
        return waitForDetails(tabs, tag);
    }

    /** Waits until the tab shows an event's details, loaded. */
    static EventDetailsFragment waitForDetails(TabsFragmentActivity tabs, String tag) {
        final EventDetailsFragment details = waitForTop(tabs, tag, EventDetailsFragment.class);
        passUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getView().findViewById(R.id.contentFrame).getVisibility() == View.VISIBLE;
            }
        });
        return details;
    }

    /** Clicks the row of the list that shows the text. */
    static void clickRow(ListFragment list, String text) {
        ListView listView = list.getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (AppRunner.visibleTexts(listView.getChildAt(i)).contains(text)) {
                int position = listView.getFirstVisiblePosition() + i;
                listView.performItemClick(listView.getChildAt(i), position, listView.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppRunner.visibleTexts(listView));
    }

    /** The texts of the list's rows, one string per row. */
    static List<String> rows(ListFragment list) {
        List<String> rows = new ArrayList<String>();
        ListView listView = list.getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(AppRunner.visibleTexts(listView.getChildAt(i)).toString());
        }
        return rows;
    }

    /** The browser's part (the WebView loads nothing here): fetch the page, follow it, asking the WebViewClient. */
    static void browse(Activity payment) throws Exception {
        WebView webView = (WebView) payment.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            url = connection.getHeaderField("Location");
            connection.disconnect();
            if (url == null || client.shouldOverrideUrlLoading(webView, url)) {
                return;
            }
        }
    }

    /** Android's part: the activity started (for a result or not) is created; others started are passed over. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null) {
                throw new AssertionError("not started: " + type);
            }
        } while (!started.intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        STARTED.put(activity, new Object[] {from, started.intent});
        return activity;
    }

    /** Hands the finished activity's result back to the one that started it, as Android does. */
    static void returnResult(Activity finished) {
        Object[] start = STARTED.remove(finished);
        shadowOf((Activity) start[0]).receiveResult((Intent) start[1], shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static final Map<Activity, Object[]> STARTED = new WeakHashMap<Activity, Object[]>();

    /** The shown view with the text (a button without an id). */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
