package com.zalsanix.members;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The host's part for the members, search and complaint tests: location, frames drawn, time passing. */
final class MembersRunner {

    private MembersRunner() {
    }

    /** The app's start; the device's GPS then reports a place in Самара until the city is resolved. */
    static TabsFragmentActivity startInSamara() {
        TabsFragmentActivity tabs = AppRunner.start();
        AppRunner.locate(tabs, 53.195878, 50.100202);
        return tabs;
    }

    /** The display draws frames while the clock moves on (animations, drawer, delayed posts). */
    static void frames(Activity activity, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        View decor = activity.getWindow().getDecorView();
        for (long t = 0; t < millis; t += 40) {
            shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
            AppRunner.idleFor(1);
        }
    }

    /** Frames until the condition holds; background threads run meanwhile. */
    static void waitFor(Activity activity, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                frames(activity, 50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The user opens the drawer and taps the item of the tab; returns the tab's fragment once shown. */
    static BackNavigationFragment openTab(final TabsFragmentActivity tabs, final String tag) {
        tabs.openSlideMenu();
        frames(tabs, 500);
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        int i = AppRunner.menuPosition(tabs, tag);
        menu.performItemClick(null, i, i);
        waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag(tag);
                return tab != null && tab.isVisible();
            }
        });
        return (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the tab shows a fragment of the class, then lets its enter animation end. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForCurrent(Activity activity, final BackNavigationFragment tab,
            final Class<T> type) {
        waitFor(activity, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !tab.hasEmptyBackStack() && type.isInstance(tab.getCurrentFragment())
                        && tab.getCurrentFragment().isResumed();
            }
        });
        frames(activity, 500);
        return (T) tab.getCurrentFragment();
    }

    /** Waits until the tab with this tag shows a fragment of the class. */
    static <T extends Fragment> T waitForCurrent(final TabsFragmentActivity tabs, final String tag, Class<T> type) {
        waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return waitForCurrent(tabs, (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag), type);
    }

    /** Waits until the shown tab, whichever it is, shows a fragment of the class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForShown(final TabsFragmentActivity tabs, final Class<T> type) {
        final Fragment[] shown = new Fragment[1];
        waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment tab : tabs.getSupportFragmentManager().getFragments()) {
                    if (tab instanceof BackNavigationFragment && tab.isVisible()
                            && !((BackNavigationFragment) tab).hasEmptyBackStack()) {
                        shown[0] = ((BackNavigationFragment) tab).getCurrentFragment();
                    }
                }
                return type.isInstance(shown[0]) && shown[0].isResumed();
            }
        });
        frames(tabs, 500);
        return (T) shown[0];
    }

    /** Catalog tab, a category, then a member of it: returns the member's details once shown. */
    static MemberDetailsFragment openMember(TabsFragmentActivity tabs, String category, String member) {
        BackNavigationFragment catalog = openTab(tabs, "catalog");
        MembersCategoriesFragment categories = waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        waitForText(tabs, categories.getListView(), category);
        clickRow(categories.getListView(), category);
        MembersListFragment list = waitForCurrent(tabs, catalog, MembersListFragment.class);
        waitForText(tabs, list.getListView(), member);
        clickRow(list.getListView(), member);
        final MemberDetailsFragment details = waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        return details;
    }

    /** Waits until a view with this text is shown under the root, and returns it. */
    static View waitForText(Activity activity, final View root, final String text) {
        final View[] found = new View[1];
        try {
            waitFor(activity, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    found[0] = findText(root, text);
                    return found[0] != null;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + AppRunner.visibleTexts(root));
        }
        return found[0];
    }

    /** The shown view whose text contains the given text, null if none. */
    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows the text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                assertTrue(list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position)));
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + AppRunner.visibleTexts(list));
    }
}
