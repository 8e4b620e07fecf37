/*
 * Checks where the taxi tab gets the city's taxi provider. For Samara the provider is loaded from
 * the service while the service is up; the tab is then opened with the server stopped. For Kazan,
 * which has no provider, the tab leads to a list of local taxi services. A row there needs two
 * taps before a phone call is started.
 */
package com.zalsanix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.server.StubServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The taxi provider of the city, from the service and then from the cache; the taxi services of a city without one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxiProviderTest extends AppTest {

    @After
    public void closeActivities() {
        TaxiRunner.closeAll();
    }

    @Test
    public void providerIsLoadedFromTheServiceThenTakenFromTheCache() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        // The menu shows "Такси" once the service has named Самара's provider.
        TaxiRunner.waitForMenuItem(tabs, TabsFragmentActivity.TAXI_TAG);
        // With the server stopped, the promo screen can only appear if the provider was kept from
        // the first load.
        server.stop();
        try {
            TaxiRunner.openTaxiTab(tabs);
            TaxiRunner.waitForScreen(tabs, PromoFragment.class);
        } finally {
            // Starts a server on the same port again, even when the check fails, so the field
            // holds a running server for the shared teardown.
            server = StubServer.start(AppRunner.servicePort());
        }
    }

    @Test
    public void cityWithoutProviderListsTheTaxiServicesToCall() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.KAZAN).get();
        TaxiRunner.openTaxiTab(tabs);
        TaxiNotAvailableFragment notAvailable = TaxiRunner.waitForScreen(tabs, TaxiNotAvailableFragment.class);
        TaxiRunner.click(notAvailable, R.id.taxiListButton);

        TaxiInfoListFragment services = TaxiRunner.waitForScreen(tabs, TaxiInfoListFragment.class);
        final ListView list = (ListView) services.getView().findViewById(R.id.taxiList);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until both services of Kazan are in the list before reading texts or
                // tapping.
                return list.getCount() == 2;
            }
        });
        // Texts from the second on: the name and phone of each service, in list order.
        assertEquals(Arrays.asList("Такси «Казань-Экспресс»", "+7 (843) 300-00-03", "Такси «Татарстан»", "+7 (843) 300-00-04"),
                TaxiRunner.texts(services).subList(1, 5));
        // The first tap selects the row, the second one calls.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // A single tap starts no activity.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the second row's number exactly as displayed, spaces and brackets
        // included.
        assertEquals("tel:+7 (843) 300-00-04", call.getDataString());
    }
}
