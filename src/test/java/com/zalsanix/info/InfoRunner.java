package com.zalsanix.info;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps of a user of the info and settings tabs, and the host's part: time passing, frames drawn, apps installed. */
final class InfoRunner {

    private InfoRunner() {
    }

    /**
     * Time passes on the device: delayed work and view animations run, background threads go on, and the window
     * draws its frames; views whose exit animation has ended leave the screen, as the renderer lets them.
     */
    static void pass(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            AppRunner.idleFor(5);
        }
        if (millis >= 300) {
            clearEndedExits(decor);
        }
    }

    private static void clearEndedExits(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                clearEndedExits(group.getChildAt(i));
            }
        }
    }

    /** Lets time pass until the condition holds. */
    static void passUntil(final Activity activity, final Callable<Boolean> condition) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pass(activity, 100);
                return condition.call();
            }
        });
    }

    /**
     * The first start with no location fix: the welcome dialog is closed and, after the wait for a location, the
     * city is chosen in the dialog (0 Самара, 1 Казань).
     */
    static TabsFragmentActivity firstStartChoosingCity(int index) {
        TabsFragmentActivity tabs = AppRunner.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentView).performClick();
        pass(tabs, 5100);
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cities.isShowing());
        shadowOf(cities).clickOnItem(index);
        pass(tabs, 1000);
        return tabs;
    }

    /** Opens the drawer with the Menu button and taps the tab's item; the tab opens once the drawer has closed. */
    static void openTab(TabsFragmentActivity tabs, String tag) {
        tap(tabs, R.id.actionBarButtonContainer);
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        int i = AppRunner.menuPosition(tabs, tag);
        assertTrue("no menu item " + tag, i >= 0);
        menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
        pass(tabs, 1000);
    }

    /** Taps the shown view with the id. */
    static void tap(Activity activity, int id) {
        View view = findShown(activity.getWindow().getDecorView(), id);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        pass(activity, 500);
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
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The dialog shown last, if it still shows, else null. */
    static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a button of the dialog shown last. */
    static void answer(Activity activity, int button) {
        shownAlert().getButton(button).performClick();
        pass(activity, 300);
    }

    /** An app is installed on the device with an activity that takes the action (of the type or the scheme). */
    static void install(Activity activity, String packageName, String action, String type, String scheme)
            throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory("android.intent.category.DEFAULT");
        if (type != null) {
            filter.addDataType(type);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
