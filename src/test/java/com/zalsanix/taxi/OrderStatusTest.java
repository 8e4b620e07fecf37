/*
 * Sends an order and follows the status screen as the test server moves the order through its
 * stages. The status texts are awaited in their order, and the call-back request made while a car
 * is assigned is checked. A second test moves the default time zone so that the car's arrival
 * falls just after local midnight, then checks that the hour is written as 00. Both tests reach
 * the status screen through sendOrder.
 */
package com.zalsanix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The status of the order sent, polled until the trip ends; then a new order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderStatusTest extends AppTest {

    @After
    public void closeActivities() {
        TaxiRunner.closeAll();
    }

    @Test
    public void statusIsPolledUntilTheTripEndsThenANewOrder() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, "89271234567");
        // The service moves the order on one step at each poll (every 5 s).
        OrderStatusFragment status = sendOrder(tabs, form);
        TaxiRunner.waitForText(status, "Ищем машину");
        assertTrue(TaxiRunner.texts(status).contains("135"));
        TaxiRunner.waitForText(status, "Машина назначена");
        List<String> taken = TaxiRunner.texts(status);
        assertTrue(taken.toString(), taken.contains("Серый Hyundai Solaris, о456ру 163"));
        // The arrival time is the second text after the stage title and must have two digits for
        // both hours and minutes.
        assertTrue(taken.toString(), taken.get(taken.indexOf("Машина назначена") + 2).matches("Машина подъедет в \\d\\d:\\d\\d"));
        TaxiRunner.click(status, R.id.callDispatcherButton);
        TaxiRunner.waitForAlert(null);
        // The dispatcher request made during a running order carries "5001", not the empty value
        // sent from the new-order form.
        assertEquals(Collections.singletonList("5001"), server.getCallMeRequests());
        TaxiRunner.waitForText(status, "Машина ожидает вас");
        TaxiRunner.waitForText(status, "В пути");
        // After the trip ends, the taxi tab shows a new-order form again.
        TaxiRunner.waitForScreen(tabs, NewOrderFragment.class, form);
    }

    @Test
    public void arrivalInTheHourAfterMidnightShowsHour00() {
        TimeZone zone = TimeZone.getDefault();
        // The device's time zone puts the car's arrival (15 minutes after the order) at about 00:30.
        long offset = Math.floorMod(15 - System.currentTimeMillis() / 60000, 1440L);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
        try {
            TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
            OrderStatusFragment status = sendOrder(tabs, TaxiRunner.logIn(tabs, server, "89271234567"));
            TaxiRunner.waitForText(status, "Машина назначена");
            List<String> taken = TaxiRunner.texts(status);
            assertTrue(taken.toString(), taken.get(taken.indexOf("Машина назначена") + 2).startsWith("Машина подъедет в 00:"));
        } finally {
            // Restores the JVM-wide default zone even if an assertion fails, so later tests see
            // the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Same route as in NewOrderTest; waiting for 135 makes sure the price has come back before the
     * order is sent.
     */
    private static OrderStatusFragment sendOrder(TabsFragmentActivity tabs, NewOrderFragment form) {
        TaxiRunner.fromMyLocation(tabs, form);
        TaxiRunner.toByMapTap(tabs, form);
        TaxiRunner.waitForText(form, "135");
        TaxiRunner.click(form, R.id.sendOrderButton);
        return TaxiRunner.waitForScreen(tabs, OrderStatusFragment.class);
    }
}
