/*
 * Checks how the app settles on a current city and how often it sends that city to the server. The
 * first test starts with several active cities and no location, so a list dialog asks for the
 * city. The chosen city is stored and posted once, and a later start reuses it without asking or
 * posting. The second test makes the stored city inactive, so the app falls back to the only
 * active city, again without asking. The third test gives a location fix, and the city comes from
 * the server's search. Each case is judged by the stored city id, the card's city on the server
 * and the count of POST requests.
 */
package com.zalsanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The current city (stored, located, the only active one, or chosen) and sending it once per change. */
@RunWith(RobolectricTestRunner.class)
public class CityTest extends AppTest {

    /**
     * Each test starts from a device with no stored city or other app state.
     */
    @Before
    public void newDevice() {
        Shell.newDevice();
    }

    @Test
    public void withSeveralActiveCitiesAndNoLocationTheUserChoosesOnceThenTheStoredCityIsUsedAndNotSentAgain() {
        // Picking item 1 in the dialog chooses the second listed city, which has id 2.
        TabsFragmentActivity tabs = Shell.firstStartChoosingCity(1).get();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.selecting_city_dialog_title), shadowOf(choice).getTitle().toString());
        assertEquals("Самара", shadowOf(choice).getItems()[0].toString());
        assertEquals("Казань", shadowOf(choice).getItems()[1].toString());
        assertEquals(2, (int) tabs.getCityId().get());
        assertEquals(2, (int) server.getCardCityId(1000001));
        // Exactly one POST shows the choice was sent once.
        assertEquals(1, Shell.requests("POST /card/1000001/city"));

        TabsFragmentActivity again = AppRunner.start();
        Shell.pass(again, 6000);
        // The latest dialog is still the first one, so the second start did not ask again.
        assertEquals(choice, ShadowAlertDialog.getLatestAlertDialog());
        Shell.openTab(again, TabsFragmentActivity.CATALOG_TAG);
        assertTrue(Shell.shows(again, "Магазины"));
        // The count is still 1: a stored, unchanged city is not posted again.
        assertEquals(1, Shell.requests("POST /card/1000001/city"));
    }

    @Test
    public void aStoredCityNoLongerActiveGivesWayToTheOnlyActiveCityWithoutAsking() {
        TabsFragmentActivity tabs = Shell.firstStartChoosingCity(1).get();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        server.setCityActive(2, false);
        // Bumping the "city" version makes the next start reload the city list and see that city 2
        // is inactive.
        server.bumpVersion("city");

        TabsFragmentActivity again = AppRunner.start();
        Shell.pass(again, 6000);
        assertEquals(choice, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, (int) again.getCityId().get());
        assertEquals(1, (int) server.getCardCityId(1000001));
        // The switch to city 1 is a change, so it is posted once more, making two in all.
        assertEquals(2, Shell.requests("POST /card/1000001/city"));
    }

    @Test
    public void aLocationFixFindsTheCityThroughTheService() {
        final TabsFragmentActivity tabs = AppRunner.start();
        final LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only after the app has registered a location listener; before that
        // the simulated location would reach no one.
        Shell.waitUntil(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(locations).getLocationUpdateListeners().isEmpty();
            }
        });
        Location kazan = new Location(LocationManager.GPS_PROVIDER);
        kazan.setLatitude(55.79);
        kazan.setLongitude(49.12);
        shadowOf(locations).simulateLocation(kazan);
        // 6000 ms lets the search request and the city update finish.
        Shell.pass(tabs, 6000);

        // The fix's coordinates go to the server's city search exactly once.
        assertEquals(1, Shell.requests("GET /city/search?latitude=55.79&longitude=49.12"));
        assertEquals(2, (int) tabs.getCityId().get());
        assertEquals(2, (int) server.getCardCityId(1000001));
        // Either no dialog was ever created or the latest one is not showing: a located city needs
        // no choice.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
