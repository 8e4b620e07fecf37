package com.zalsanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric as Android would, against the web-service replacement: the host's part
 * (delivering a started activity, letting time pass) and no more. Used by the tests and by {@link Launch}.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** The port of R.string.service_url, the one place where it is set. */
    public static int servicePort() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.service_url);
        return Integer.parseInt(url.replaceAll(".*:(\\d+).*", "$1"));
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the background threads and the main looper run for a while. */
    public static void idleFor(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** The launcher's start: MainActivity loads the card, then the activity it starts is created as Android would. */
    public static TabsFragmentActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = waitForStartedActivity(main);
        return Robolectric.buildActivity(TabsFragmentActivity.class, next).setup().get();
    }

    /** The host's part: the device tells its battery's state (80 %), which the app reads when its main screen stops. */
    public static void chargeBattery() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The host's part: the device's GPS reports the place until the app knows its city. */
    public static void locate(final TabsFragmentActivity tabs, double latitude, double longitude) {
        final LocationManager manager = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(manager).simulateLocation(location);
                return tabs.getCityId().isPresent();
            }
        });
    }

    /** The item's position in the drawer's list, -1 while it is hidden. */
    public static int menuPosition(TabsFragmentActivity tabs, String tag) {
        SlideMenuAdapter adapter = (SlideMenuAdapter) ((ListView) tabs.findViewById(R.id.menuList)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getTagByPosition(i).equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the activity starts another one and returns the intent it started it with. */
    public static Intent waitForStartedActivity(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The texts that a person sees in the view tree. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view (an activity's decor view or a dialog's window) into a PNG. */
    public static File screenshot(View view, File out) throws Exception {
        int w = view.getWidth(), h = view.getHeight();
        if (w == 0 || h == 0) {
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(out);
        try {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        } finally {
            os.close();
        }
        return out;
    }
}
