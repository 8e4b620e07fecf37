package com.zalsanix.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** The steps on the maps as a person takes them, and what the map stand-in shows (read through its own parts). */
final class MapRunner {

    private MapRunner() {
    }

    /** The app's start with the device (the host's part) located in Самара, so the city is detected as Самара. */
    static TabsFragmentActivity startInSamara() {
        TabsFragmentActivity tabs = AppRunner.start();
        AppRunner.locate(tabs, 53.195, 50.10);
        return tabs;
    }

    /** Opens the slide menu, chooses "Карта" and waits until the map shows its markers. */
    static MapView openMapTab(final TabsFragmentActivity tabs) {
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        // the items above the map's shift until the city's checks have run; then the taxi item shows (Самара has one)
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRunner.menuPosition(tabs, TabsFragmentActivity.TAXI_TAG) >= 0
                        && AppRunner.menuPosition(tabs, TabsFragmentActivity.MAP_TAG) >= 0;
            }
        });
        int position = AppRunner.menuPosition(tabs, TabsFragmentActivity.MAP_TAG);
        final DrawerLayout drawer = (DrawerLayout) tabs.findViewById(R.id.drawerLayout);
        tabs.openSlideMenu();
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
            drawFrames(tabs, 50);
        }
        menu.performItemClick(null, position, position);
        for (int i = 0; i < 100 && drawer.isDrawerVisible(Gravity.START); i++) {
            drawFrames(tabs, 50);
        }
        final MapView mapView = (MapView) waitForFragment(tabs, MapFragment.class).getView().findViewById(R.id.map);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !items(mapView, 0).isEmpty();
            }
        });
        waitForMarkers((AbstractMapFragment) currentFragment(tabs));
        return mapView;
    }

    /** Waits until the map screen has put all the markers it was loading on the map and repainted it. */
    static void waitForMarkers(AbstractMapFragment fragment) {
        final Future<?> done = fragment.overlayReloadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.isDone();
            }
        });
        AppRunner.idleFor(50);
    }

    /** Lets time pass and draws the window as frames are drawn (the drawer moves only then). */
    static void drawFrames(Activity activity, int millis) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
    }

    /** The fragment shown on the current tab (inside a tab with a back stack, its top fragment). */
    static Fragment currentFragment(TabsFragmentActivity tabs) {
        tabs.getSupportFragmentManager().executePendingTransactions();
        Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag(currentTab(tabs));
        return tab instanceof BackNavigationFragment ? ((BackNavigationFragment) tab).getCurrentFragment() : tab;
    }

    static String currentTab(TabsFragmentActivity tabs) {
        return ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    /** Waits until the current tab shows a fragment of that class and returns it. */
    static <T extends Fragment> T waitForFragment(final TabsFragmentActivity tabs, final Class<T> type) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(currentFragment(tabs)) && currentFragment(tabs).getView() != null;
            }
        });
        return type.cast(currentFragment(tabs));
    }

    /** The markers of the map's overlay with that index (in the order the app added them). */
    static List<OverlayItem> items(MapView mapView, int overlay) {
        List<Overlay> overlays = call(mapView.getMapController().getOverlayManager(), "getOverlays");
        return overlays.size() > overlay ? overlays.get(overlay).getOverlayItems() : new ArrayList<OverlayItem>();
    }

    static boolean visible(MapView mapView, int overlay) {
        List<Overlay> overlays = call(mapView.getMapController().getOverlayManager(), "getOverlays");
        return overlays.get(overlay).isVisible();
    }

    /** Where the map shows the point, in pixels of the map view. */
    static ScreenPoint screenPoint(MapView mapView, GeoPoint point) {
        return call(mapView.getMapController(), "getScreenPoint", point);
    }

    /** A finger's tap on the map at a point of the map view (on an empty spot it closes the open balloon). */
    static void tapAt(MapView mapView, float x, float y) {
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's tap on the marker. */
    static void tap(MapView mapView, OverlayItem item) {
        ScreenPoint point = screenPoint(mapView, item.getGeoPoint());
        tapAt(mapView, point.getX() + item.getOffsetX(), point.getY() + item.getOffsetY());
    }

    /** The marker whose balloon shows the text. */
    static OverlayItem itemWithText(MapView mapView, int overlay, String text) {
        for (OverlayItem item : items(mapView, overlay)) {
            if (AppRunner.visibleTexts(item.getBalloonItem().getView()).contains(text)) {
                return item;
            }
        }
        throw new AssertionError("no marker shows " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return (T) method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
