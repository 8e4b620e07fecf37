/*
 * Exercises the drawer menu and the Back button across the app's tabs. The first test reads the
 * tab tags from the menu adapter in order, then opens each tab and checks that it alone is visible
 * and is the menu's selection. The second test walks the Back chain. Back closes an open drawer,
 * pops a tab's stack, and returns from a cross-tab jump to the tab it came from. At the root it
 * asks to confirm the exit, and only the positive answer finishes the activity. The third test
 * checks, by reflection, that closing subcategory screens leaves the city-change listener list the
 * same size. It also checks that the taxi tab stays selected after the app leaves and returns.
 */
package com.zalsanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.SlideMenuAdapter;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.members.MembersCategoriesFragment;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersCategoriesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The drawer menu opens each tab; Back closes, pops, returns, then asks to exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest extends AppTest {

    @Before
    public void newDevice() {
        Shell.newDevice();
    }

    @Test
    public void eachDrawerItemOpensItsTab() throws Exception {
        // Starts on a new device and picks item 0 in the city dialog.
        TabsFragmentActivity tabs = Shell.firstStartChoosingCity(0).get();
        Shell.pass(tabs, 2000);
        Shell.openDrawer(tabs);
        // The screenshot is taken with the drawer open, so it shows the menu.
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/drawer.png"));
        ListView menu = (ListView) tabs.findViewById(R.id.menuList);
        SlideMenuAdapter items = (SlideMenuAdapter) menu.getAdapter();
        List<String> tags = new ArrayList<String>();
        // Tags come from the adapter's positions, so the list follows the menu's order, not a
        // fixed list in the test.
        for (int i = 0; i < items.getCount(); i++) {
            tags.add(items.getTagByPosition(i));
        }
        assertEquals(Arrays.asList("my_card", "search", "catalog", "tickets", "taxi", "offers", "coupons", "map",
                "settings", "info"), tags);
        // Back closes the drawer before the tabs are opened one by one.
        tabs.onBackPressed();
        Shell.pass(tabs, 500);

        for (String tag : tags) {
            Shell.openTab(tabs, tag);
            Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue(tag, tab.isVisible());
            assertEquals(tag, items.getSelection());
            for (String other : tags) {
                Fragment hidden = tabs.getSupportFragmentManager().findFragmentByTag(other);
                // Every other tab must either not exist yet or be hidden; tabs never opened have
                // no fragment.
                assertTrue(other, other.equals(tag) || hidden == null || !hidden.isVisible());
            }
        }
    }

    @Test
    public void backClosesTheDrawerPopsTheTabReturnsToThePreviousTabThenAsksToConfirmTheExit() {
        TabsFragmentActivity tabs = Shell.firstStartChoosingCity(0).get();
        DrawerLayout drawer = (DrawerLayout) tabs.findViewById(R.id.drawerLayout);
        Shell.openDrawer(tabs);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, Back only closes it.
        back(tabs);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        Shell.openTab(tabs, TabsFragmentActivity.CATALOG_TAG);
        BackNavigationFragment catalog = tab(tabs, TabsFragmentActivity.CATALOG_TAG);
        // The first row opens a screen on the catalog tab's stack, so the tab can now go back.
        tapFirstRow(tabs);
        assertTrue(catalog.canGoBack());
        back(tabs);
        assertTrue(catalog.getCurrentFragment() instanceof MembersCategoriesFragment);
        // After one Back the category list is on top again and the stack has nothing left to pop.
        assertFalse(catalog.canGoBack());

        // From an offer to its member: the member opens on the catalog tab, and Back returns to the offer.
        Shell.openTab(tabs, TabsFragmentActivity.OFFERS_TAG);
        BackNavigationFragment offers = tab(tabs, TabsFragmentActivity.OFFERS_TAG);
        // The first tap opens an offer category and the second opens an offer in it.
        tapFirstRow(tabs);
        tapFirstRow(tabs);
        assertTrue(offers.getCurrentFragment() instanceof OfferDetailsFragment);
        // The member button switches to the catalog tab and pushes the member's details there.
        Shell.tap(tabs, R.id.openMemberButton);
        assertTrue(catalog.isVisible());
        assertTrue(catalog.getCurrentFragment() instanceof MemberDetailsFragment);
        // Back from the member returns to the offers tab, whose stack still has the offer on top.
        back(tabs);
        assertTrue(offers.isVisible());
        assertTrue(offers.getCurrentFragment() instanceof OfferDetailsFragment);
        back(tabs);
        // Two Backs pop the offer, then the category's list, which leaves the offer categories at
        // the root.
        back(tabs);
        assertTrue(offers.getCurrentFragment() instanceof OffersCategoriesFragment);
        // Popping a stack never asks to exit, so no dialog is showing yet.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // At the root with nothing to pop, Back shows the exit question.
        back(tabs);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(tabs.getString(R.string.exit_confirmation_text), shadowOf(exit).getMessage().toString());
        // The negative answer closes the dialog and keeps the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shell.pass(tabs, 200);
        assertFalse(exit.isShowing());
        assertFalse(tabs.isFinishing());
        back(tabs);
        // Back shows the exit question again, and the positive answer finishes the activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shell.pass(tabs, 200);
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void subcategoriesClosedLeaveNoCityListenerAndTheTaxiTabStaysOnReturn() {
        ActivityController<TabsFragmentActivity> app = Shell.firstStartChoosingCity(0);
        TabsFragmentActivity tabs = app.get();
        Shell.openTab(tabs, TabsFragmentActivity.CATALOG_TAG);
        // The field holds the live list, so later reads of its size see listeners added or removed
        // after this line.
        List<?> listeners = ReflectionHelpers.getField(tabs.getCityChangeNotifier(), "cityChangeListeners");
        // One open and close of a simple category runs first, so whatever the catalog adds on
        // first use is already in place.
        tapFirstRow(tabs);
        back(tabs);
        Shell.tapRow(tabs, android.R.id.list, 2); // Красота и здоровье, with its subcategories
        back(tabs);
        // The baseline is taken after one open and close of the subcategories, so only a leak on a
        // repeat would change it.
        int count = listeners.size();
        Shell.tapRow(tabs, android.R.id.list, 2);
        assertTrue(tab(tabs, TabsFragmentActivity.CATALOG_TAG).getCurrentFragment() instanceof MembersCategoriesFragment);
        back(tabs);
        // The same size after a second open and close means closed subcategory screens removed
        // their listener.
        assertEquals(count, listeners.size());

        Shell.openTab(tabs, TabsFragmentActivity.TAXI_TAG);
        ReflectionHelpers.setField(tabs, "lastMenuUpdateTimestamp", 0L); // the menu's refresh interval passes
        // Leaving and returning would let the menu refresh, because its last update time was reset
        // to 0; the taxi tab must still be the one shown.
        Shell.leaveAndReturn(app);
        assertTrue(tab(tabs, TabsFragmentActivity.TAXI_TAG).isVisible());
    }

    private static void back(TabsFragmentActivity tabs) {
        tabs.onBackPressed();
        // 700 ms lets the fragment transition after Back finish before the next check.
        Shell.pass(tabs, 700);
    }

    private static BackNavigationFragment tab(TabsFragmentActivity tabs, String tag) {
        // Returns null when the tab with this tag has not been created yet.
        return (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the shown list's rows, then taps the first. */
    private static void tapFirstRow(final TabsFragmentActivity tabs) {
        Shell.waitUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a shown list counts, so a list on a hidden tab or screen is skipped.
                ListView list = (ListView) Shell.findShown(tabs.getWindow().getDecorView(), android.R.id.list);
                return list != null && list.getChildCount() > 0;
            }
        });
        // Tapping before rows exist would do nothing, hence the wait for a first child.
        Shell.tapRow(tabs, android.R.id.list, 0);
    }
}
