package com.zalsanix.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The steps of a taxi order as a person takes them: the device in a city, the menu, the taxi tab's screens. */
final class TaxiRunner {

    static final double[] SAMARA = {53.195, 50.10};
    static final double[] KAZAN = {55.79, 49.11};

    /**
     * The activities started, to be closed when the test ends: their screens' timers and receivers (the local broadcasts
     * outlive the test) would act on the next test's server.
     */
    private static final List<ActivityController<TabsFragmentActivity>> STARTED =
            new ArrayList<ActivityController<TabsFragmentActivity>>();

    private TaxiRunner() {
    }

    /**
     * The launcher's start (as AppRunner.start(), keeping the controller that re-creates the activity); the device's
     * location (the host's part) is in the city, which the app then detects. A null city: the app knows its city. The
     * device tells its battery's state, as Android does, which the activity reads when it stops.
     */
    static ActivityController<TabsFragmentActivity> start(double[] city) {
        AppRunner.chargeBattery();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = AppRunner.waitForStartedActivity(main);
        ActivityController<TabsFragmentActivity> controller =
                Robolectric.buildActivity(TabsFragmentActivity.class, next).setup();
        STARTED.add(controller);
        if (city == null) {
            return controller;
        }
        AppRunner.locate(controller.get(), city[0], city[1]);
        return controller;
    }

    /** Closes the activities started, as the person leaving the app. */
    static void closeAll() {
        for (ActivityController<TabsFragmentActivity> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    static void openTaxiTab(TabsFragmentActivity tabs) {
        openTab(tabs, TabsFragmentActivity.TAXI_TAG);
    }

    /** Opens the slide menu and chooses the item once the menu shows it; the drawer moves as frames are drawn. */
    static void openTab(TabsFragmentActivity tabs, String tag) {
        final ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        final int position = waitForMenuItem(tabs, tag);
        final DrawerLayout drawer = (DrawerLayout) tabs.findViewById(R.id.drawerLayout);
        tabs.openSlideMenu();
        drawUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawer.isDrawerOpen(Gravity.START);
            }
        });
        menu.performItemClick(null, position, position);
        drawUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !drawer.isDrawerVisible(Gravity.START);
            }
        });
    }

    /** Waits until the slide menu shows the item and returns its position. */
    static int waitForMenuItem(final TabsFragmentActivity tabs, final String tag) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRunner.menuPosition(tabs, tag) >= 0;
            }
        });
        return AppRunner.menuPosition(tabs, tag);
    }

    /** Draws frames of the window (the display's part) until the condition holds. */
    private static void drawUntil(TabsFragmentActivity tabs, final Callable<Boolean> condition) {
        final View decor = tabs.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                decor.draw(canvas);
                return condition.call();
            }
        });
    }

    /** From the first visit of the taxi tab to the new order form: promo, phone, PIN from the "SMS", login. */
    static NewOrderFragment logIn(TabsFragmentActivity tabs, StubServer server, String phone) {
        openTaxiTab(tabs);
        click(waitForScreen(tabs, PromoFragment.class), R.id.closePromoButton);
        PhoneInputFragment phoneInput = waitForScreen(tabs, PhoneInputFragment.class);
        type(phoneInput, R.id.phoneInput, phone);
        click(phoneInput, R.id.nextButton);
        PasswordInputFragment pinInput = waitForScreen(tabs, PasswordInputFragment.class);
        type(pinInput, R.id.passwordInput, server.getPin(phone));
        click(pinInput, R.id.loginButton);
        return waitForScreen(tabs, NewOrderFragment.class);
    }

    /** "Откуда": the address picker fills in the house at the device's location; "Готово". */
    static void fromMyLocation(TabsFragmentActivity tabs, NewOrderFragment form) {
        click(form, R.id.fromContainer);
        EditAddressFragment from = waitForScreen(tabs, EditAddressFragment.class);
        waitForText(from, "улица Ленинградская");
        click(from, R.id.doneButton);
        waitForText(waitForScreen(tabs, NewOrderFragment.class), "улица Ленинградская, 45");
    }

    /** "Куда": a tap on the map, which the map's geocoder turns into the nearest house; "Готово". */
    static void toByMapTap(TabsFragmentActivity tabs, NewOrderFragment form) {
        click(form, R.id.toContainer);
        EditAddressFragment to = waitForScreen(tabs, EditAddressFragment.class);
        tap(to.getView().findViewById(R.id.yandexMap), 100, 200);
        waitForText(to, "улица Куйбышева");
        assertTrue(texts(to).contains("131"));
        click(to, R.id.doneButton);
        waitForText(waitForScreen(tabs, NewOrderFragment.class), "улица Куйбышева, 131");
    }

    /** Waits until the taxi tab shows a screen of the class and returns it. */
    static <T extends Fragment> T waitForScreen(TabsFragmentActivity tabs, Class<T> screen) {
        return waitForScreen(tabs, TabsFragmentActivity.TAXI_TAG, screen);
    }

    /** Waits until the taxi tab shows a screen of the class, other than the one given, and returns it. */
    static <T extends Fragment> T waitForScreen(TabsFragmentActivity tabs, Class<T> screen, Fragment previous) {
        return waitForScreen(tabs, TabsFragmentActivity.TAXI_TAG, screen, previous);
    }

    /** Waits until the tab shows a screen of the class and returns it. */
    static <T extends Fragment> T waitForScreen(TabsFragmentActivity tabs, String tag, Class<T> screen) {
        return waitForScreen(tabs, tag, screen, null);
    }

    /** Waits until the tab shows a screen of the class, other than the one given, and returns it. */
    static <T extends Fragment> T waitForScreen(final TabsFragmentActivity tabs, final String tag, final Class<T> screen,
                                                final Fragment previous) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment current = currentScreen(tabs, tag);
                return screen.isInstance(current) && current != previous && current.isResumed() && current.getView() != null;
            }
        });
        return screen.cast(currentScreen(tabs, tag));
    }

    private static Fragment currentScreen(TabsFragmentActivity tabs, String tag) {
        BackNavigationFragment tab = (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
        return tab == null ? null : tab.getCurrentFragment();
    }

    /** Waits until the screen shows the text. */
    static void waitForText(final Fragment screen, final String text) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen).contains(text);
            }
        });
    }

    static List<String> texts(Fragment screen) {
        return AppRunner.visibleTexts(screen.getView());
    }

    static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment screen, int id) {
        assertTrue(screen.getView().findViewById(id).performClick());
    }

    /** Types into a search screen, lets the typing pause pass and waits for the rows; taps the row with the text. */
    static void search(SelectItemFragment<?> screen, String query, final String row) {
        type(screen, R.id.filter, query);
        passTime(400);
        final ListView list = (ListView) screen.getView().findViewById(R.id.list);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list, row) >= 0;
            }
        });
        int position = rowOf(list, row);
        list.performItemClick(null, position, position);
    }

    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A finger's tap on the map at the point of the view. */
    static void tap(View map, float x, float y) {
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the device's clock move on (delayed messages run), running the main looper meanwhile. */
    static void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppRunner.idleFor(5);
        }
    }

    /** Waits for a new alert dialog (other than the one given; progress dialogs aside) and returns it. */
    static AlertDialog waitForAlert(final AlertDialog previous) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog != previous && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The alert's title and message, "title: message". */
    static String alertText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** How many of the taxi service's requests were the call with the status ("AddOrder 200"). */
    static int calls(StubServer server, String callAndStatus) {
        return Collections.frequency(server.getTaxiCalls(), callAndStatus);
    }
}
