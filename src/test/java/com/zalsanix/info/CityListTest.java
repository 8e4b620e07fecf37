/*
 * Tests the city list reached from the settings tab. It checks which city is marked current, each
 * row's Download button and progress group, a retry after a failed download, and a switch of the
 * current city. Every test begins with openCityList, which chooses Самара on the first start. The
 * UI is driven through InfoRunner, whose pass advances the main looper and draws frames. Rows are
 * looked up again by title on each check rather than kept between steps.
 */
package com.zalsanix.info;

import static com.zalsanix.info.InfoRunner.answer;
import static com.zalsanix.info.InfoRunner.firstStartChoosingCity;
import static com.zalsanix.info.InfoRunner.message;
import static com.zalsanix.info.InfoRunner.openTab;
import static com.zalsanix.info.InfoRunner.pass;
import static com.zalsanix.info.InfoRunner.passUntil;
import static com.zalsanix.info.InfoRunner.shownAlert;
import static com.zalsanix.info.InfoRunner.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.server.StubServer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The city list of the settings, with the download of a city's data and its progress. */
@RunWith(RobolectricTestRunner.class)
public class CityListTest extends AppTest {

    /** Started in Самара: the settings tab, then the city list, once its rows show. */
    private TabsFragmentActivity openCityList() {
        // Index 0 picks Самара in the first-start city dialog.
        final TabsFragmentActivity tabs = firstStartChoosingCity(0);
        openTab(tabs, TabsFragmentActivity.SETTINGS_TAG);
        tap(tabs, R.id.selectCityButton);
        // The list fills after a delay, so the wait lasts until both rows are laid out.
        passUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(tabs, "Казань") != null && row(tabs, "Самара") != null;
            }
        });
        return tabs;
    }

    /** The shown row of the city. */
    private static ViewGroup row(TabsFragmentActivity tabs, String city) {
        // findShown returns null when the list or any of its parents is hidden, so row returns
        // null and passUntil keeps polling.
        View list = InfoRunner.findShown(tabs.getWindow().getDecorView(), R.id.citiesListView);
        if (list == null) {
            return null;
        }
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Titles are compared as whole strings, so a row is found only under its exact city
            // name.
            if (city.equals(((TextView) row.findViewById(R.id.titleTextView)).getText().toString())) {
                return (ViewGroup) row;
            }
        }
        return null;
    }

    private static boolean shown(ViewGroup row, int id) {
        // Only the view's own visibility is checked, not its parents'.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(ViewGroup row) {
        return ((CheckBox) row.findViewById(R.id.isCurrentCityCheckBox)).isChecked();
    }

    /** Taps Download in the row and lets the download run to its end; returns the progress texts shown meanwhile. */
    private static Set<String> download(final TabsFragmentActivity tabs, final String city) {
        // The row must be shown here; if it is not, row returns null and the click fails.
        row(tabs, city).findViewById(R.id.downloadButton).performClick();
        // A LinkedHashSet keeps texts in the order first seen and drops repeats, so the first
        // element is the earliest progress text and the size counts distinct texts.
        final Set<String> progress = new LinkedHashSet<String>();
        passUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup row = row(tabs, city);
                // Each poll records the progress text while the group is visible and ends once it
                // is hidden; a download that ends before the first poll leaves the set empty.
                if (shown(row, R.id.loadingProgressGroup)) {
                    progress.add(((TextView) row.findViewById(R.id.loadProgressTextView)).getText().toString());
                    return false;
                }
                return true;
            }
        });
        return progress;
    }

    @Test
    public void cityListDownloadsACityWithItsProgressAndMarksItDownloaded() {
        TabsFragmentActivity tabs = openCityList();
        assertTrue(checked(row(tabs, "Самара")));
        assertFalse(checked(row(tabs, "Казань")));
        assertTrue(shown(row(tabs, "Казань"), R.id.downloadButton));

        Set<String> progress = download(tabs, "Казань");
        // At least two different texts must have shown, for example two distinct percentages.
        assertTrue(progress.toString(), progress.size() > 1);
        assertTrue(progress.toString(), progress.iterator().next().matches("\\d+%"));
        assertFalse(shown(row(tabs, "Казань"), R.id.downloadButton));
        assertTrue(shownAlert() == null);
        // The current city stays 1, Самара; downloading Казань does not make it current.
        assertEquals(Integer.valueOf(1), tabs.getCityId().get());

        // Reopening the list checks that each row's downloaded state holds after leaving and
        // returning.
        tap(tabs, R.id.actionBarButtonContainer);
        tap(tabs, R.id.selectCityButton);
        pass(tabs, 1000);
        assertFalse(shown(row(tabs, "Казань"), R.id.downloadButton));
        assertFalse(shown(row(tabs, "Самара"), R.id.downloadButton));
    }

    @Test
    public void aFailedDownloadOffersARetry() {
        final TabsFragmentActivity tabs = openCityList();
        // The service is stopped only after the list has loaded, so the download itself is what
        // fails.
        server.stop();
        download(tabs, "Казань");
        assertEquals(tabs.getString(R.string.info_settings_unavailable_categories_and_offers_loading_error_text),
                message(shownAlert()));
        assertTrue(shown(row(tabs, "Казань"), R.id.downloadButton));

        // The server is restarted on the same port, so the address the app already uses reaches it
        // again.
        server = StubServer.start(AppRunner.servicePort());
        answer(tabs, DialogInterface.BUTTON_POSITIVE);
        passUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The retry runs its download; the wait lasts until the progress group hides.
                return !shown(row(tabs, "Казань"), R.id.loadingProgressGroup);
            }
        });
        assertFalse(shown(row(tabs, "Казань"), R.id.downloadButton));
        assertTrue(shownAlert() == null);
    }

    @Test
    public void choosingAnotherCityMakesItTheCurrentOneAndDownloadsIt() {
        TabsFragmentActivity tabs = openCityList();
        ((CheckBox) row(tabs, "Самара").findViewById(R.id.isCurrentCityCheckBox)).setChecked(false);
        assertTrue(checked(row(tabs, "Самара")));

        // The city change takes the tab back to its root: the settings show again while Казань downloads.
        row(tabs, "Казань").findViewById(R.id.isCurrentCityCheckBox).performClick();
        pass(tabs, 3000);
        assertTrue(InfoRunner.shows(tabs, tabs.getString(R.string.settings_fragment_title)));
        assertEquals(Integer.valueOf(2), tabs.getCityId().get());
        // The service records city 2 for card 1000001, so the switch also reaches the service.
        assertEquals(Integer.valueOf(2), server.getCardCityId(1000001));

        // Reopened after the tab returned to the settings, the list shows Казань as current and
        // downloaded.
        tap(tabs, R.id.selectCityButton);
        pass(tabs, 1000);
        assertTrue(checked(row(tabs, "Казань")));
        assertFalse(checked(row(tabs, "Самара")));
        assertFalse(shown(row(tabs, "Казань"), R.id.downloadButton));
    }
}
