/*
 * Checks the settings tab. The caching switch is on by default. Switching it off turns off the
 * data loader's caching at once and writes the preference, so a new start reads it back as off.
 * The taxi button pushes the phone entry onto the settings stack. Choosing another city in the
 * list posts it once and returns the tab to its root. It then hides the phone entry, because the
 * new city has no taxi provider, and reloads the catalog with the new city's categories. A third
 * test opens the city list, leaves the app and returns, and checks that the cities show.
 */
package com.zalsanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.CopApplication;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.info.ScrollableListVew;
import com.zalsanix.settings.SelectCityFragment;
import com.zalsanix.settings.SettingsFragment;
import com.zalsanix.taxi.PhoneInputFragment;
import com.zalsanix.utils.Utils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.ankri.views.Switch;

/** The caching switch, the taxi phone entry, and selecting a city, which reloads the tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {

    /**
     * Each test starts from a device with no stored settings or city.
     */
    @Before
    public void newDevice() {
        Shell.newDevice();
    }

    @Test
    public void theCachingSwitchIsKeptAndReadByTheDataLoaderAndTheTaxiButtonOpensThePhoneEntry() throws Exception {
        TabsFragmentActivity tabs = Shell.firstStartChoosingCity(0).get();
        BackNavigationFragment settings = openSettings(tabs);
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/settings.png"));

        Switch caching = (Switch) Shell.findShown(tabs.getWindow().getDecorView(), R.id.cachingEnabledSwitch);
        // With no stored preference, caching starts on.
        assertTrue(caching.isChecked());
        caching.performClick();
        assertFalse(caching.isChecked());
        // The data loader sees the change at once, with no restart.
        assertFalse(CopApplication.class.cast(tabs.getApplication()).getDataLoader().isCachingEnabled());
        // The preference defaults to true here, so reading false proves the switch wrote the
        // value.
        assertFalse(Utils.getDefaultSharedPreferences(tabs).getBoolean("cacheEnabled", true));

        Shell.tap(tabs, R.id.taxiSettingsButton);
        // The phone entry opens on top of the settings tab's own stack.
        assertTrue(settings.getCurrentFragment() instanceof PhoneInputFragment);
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/settings-phone.png"));

        // A fresh start must read the stored value, both in the switch and in the data loader.
        TabsFragmentActivity again = AppRunner.start();
        openSettings(again);
        assertFalse(((Switch) Shell.findShown(again.getWindow().getDecorView(), R.id.cachingEnabledSwitch)).isChecked());
        assertFalse(CopApplication.class.cast(again.getApplication()).getDataLoader().isCachingEnabled());
    }

    @Test
    public void selectingAnotherCitySendsItOnceAndReloadsTheTabs() throws Exception {
        // Item 0 in the first-start dialog is the city with id 1, so the catalog shows its
        // categories.
        final TabsFragmentActivity tabs = Shell.firstStartChoosingCity(0).get();
        Shell.openTab(tabs, TabsFragmentActivity.CATALOG_TAG);
        // "Автосервис" is one of the first city's categories; the test later checks it is gone.
        Shell.waitUntil(tabs, shows(tabs, "Автосервис"));
        final BackNavigationFragment settings = openSettings(tabs);
        // The first start's choice accounts for the single POST so far.
        assertEquals(1, Shell.requests("POST /card/1000001/city"));

        Shell.tap(tabs, R.id.selectCityButton);
        assertTrue(settings.getCurrentFragment() instanceof SelectCityFragment);
        // The list loads asynchronously, so the test waits for Казань before reading rows.
        Shell.waitUntil(tabs, shows(tabs, "Казань"));
        ScrollableListVew cities = (ScrollableListVew) Shell.findShown(tabs.getWindow().getDecorView(), R.id.citiesListView);
        assertEquals(2, cities.getAdapter().getCount());
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new File("target/screenshots/select-city.png"));
        // In this list Казань is the first row and is not checked yet.
        View row = cities.getChildAt(0);
        assertEquals("Казань", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        CheckBox kazan = (CheckBox) row.findViewById(R.id.isCurrentCityCheckBox);
        assertFalse(kazan.isChecked());
        kazan.performClick();
        // 3000 ms lets the city change post and the tabs reload.
        Shell.pass(tabs, 3000);

        assertEquals(2, (int) tabs.getCityId().get());
        assertEquals(2, (int) server.getCardCityId(1000001));
        // The new choice is posted once, making two POSTs in all.
        assertEquals(2, Shell.requests("POST /card/1000001/city"));
        // The tab goes back to its root; Казань has no taxi provider, so its phone entry hides.
        assertTrue(settings.getCurrentFragment() instanceof SettingsFragment);
        Shell.waitUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button is gone only once findShown no longer finds it shown; the city's taxi
                // data loads after the switch.
                return Shell.findShown(tabs.getWindow().getDecorView(), R.id.taxiSettingsButton) == null;
            }
        });
        Shell.openTab(tabs, TabsFragmentActivity.CATALOG_TAG);
        Shell.waitUntil(tabs, shows(tabs, "Магазины"));
        // The catalog now shows the new city's categories and none of the old city's.
        assertFalse(Shell.shows(tabs, "Автосервис"));
    }

    @Test
    public void theCitiesLoadedWhileTheUserIsAwayAreListedOnReturn() {
        ActivityController<TabsFragmentActivity> app = Shell.firstStartChoosingCity(0);
        openSettings(app.get());
        // The city list is opened, and the app leaves before the cities have loaded.
        Shell.findShown(app.get().getWindow().getDecorView(), R.id.selectCityButton).performClick();
        Shell.leaveAndReturn(app);
        // Cities loaded while the app was away must still appear in the list on return.
        assertTrue(Shell.shows(app.get(), "Казань"));
    }

    private static BackNavigationFragment openSettings(final TabsFragmentActivity tabs) {
        Shell.openTab(tabs, TabsFragmentActivity.SETTINGS_TAG);
        // The select-city button being shown means the settings screen is laid out and visible.
        Shell.waitUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = Shell.findShown(tabs.getWindow().getDecorView(), R.id.selectCityButton);
                return button != null && button.isShown();
            }
        });
        // Returns the settings tab itself, not the settings screen, so callers can check which
        // screen is on top of its stack.
        return (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(TabsFragmentActivity.SETTINGS_TAG);
    }

    private static Callable<Boolean> shows(final TabsFragmentActivity tabs, final String text) {
        // Wraps Shell.shows as a condition, so Shell.waitUntil can poll for a text to appear.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shell.shows(tabs, text);
            }
        };
    }
}
