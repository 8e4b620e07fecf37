/*
 * Drives the new-order form from login to sending, with the test's server standing in for the taxi
 * service. Each test starts the app in Samara and logs in with a phone number; the price, the
 * discount line and the reports the server received are then checked. The first test reaches the
 * destination through the street and house search screens. The third uses a client without a
 * discount and asks the dispatcher to call back. The second only checks the typeface of the street
 * search rows.
 */
package com.zalsanix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A new taxi order: the addresses, the price, sending it; asking the dispatcher to call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewOrderTest extends AppTest {

    /**
     * Runs after every test, so a failing test still closes the screens it opened.
     */
    @After
    public void closeActivities() {
        TaxiRunner.closeAll();
    }

    @Test
    public void orderFromMyLocationToASearchedAddressWithTheDiscount() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        // This number carries a 10 % discount in these tests, which gives the 135 checked below.
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, "89271234567");
        TaxiRunner.fromMyLocation(tabs, form);

        TaxiRunner.click(form, R.id.toContainer);
        EditAddressFragment to = TaxiRunner.waitForScreen(tabs, EditAddressFragment.class);
        TaxiRunner.click(to, R.id.streetContainer);
        // "куйб" is typed into the street search and the row "улица Куйбышева" is picked; the
        // house search below works the same way.
        TaxiRunner.search(TaxiRunner.waitForScreen(tabs, SelectStreetObjectFragment.class), "куйб", "улица Куйбышева");
        TaxiRunner.click(TaxiRunner.waitForScreen(tabs, EditAddressFragment.class), R.id.houseContainer);
        SelectHouseFragment house = TaxiRunner.waitForScreen(tabs, SelectHouseFragment.class);
        TaxiRunner.search(house, "1", "131");
        to = TaxiRunner.waitForScreen(tabs, EditAddressFragment.class);
        // The destination screen lists the street, the house and its done button, in that order.
        assertEquals(Arrays.asList("улица Куйбышева", "131", "Готово"), TaxiRunner.texts(to));
        TaxiRunner.click(to, R.id.doneButton);

        // 1.6 km: the tariff's minimum, 150, and 135 with the discount of 10 %.
        form = TaxiRunner.waitForScreen(tabs, NewOrderFragment.class);
        // Waiting for the discounted price first means the list below is read only after the price
        // reply has been shown.
        TaxiRunner.waitForText(form, "135");
        assertEquals(Arrays.asList("улица Ленинградская, 45", "улица Куйбышева, 131", "150", "Р", "135", "Р",
                "Ваша скидка на поездку: 10%", "Заказать такси"), TaxiRunner.texts(form).subList(0, 8));
        TaxiRunner.click(form, R.id.sendOrderButton);
        TaxiRunner.waitForScreen(tabs, OrderStatusFragment.class);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getTaxiOrderReports().size() == 1;
            }
        });
        // The server must record the discounted 135, not the 150 shown as the full price, together
        // with the card and the login phone.
        assertEquals(ImmutableMap.of("card", "1000001", "phone", "89271234567", "price", "135"),
                server.getTaxiOrderReports().get(0));
        // Exactly one successful AddOrder call, so sending the order was not repeated.
        assertEquals(1, TaxiRunner.calls(server, "AddOrder 200"));
    }

    @Test
    public void searchRowsShowTheRegularFont() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, "89271234567");
        TaxiRunner.click(form, R.id.toContainer);
        TaxiRunner.click(TaxiRunner.waitForScreen(tabs, EditAddressFragment.class), R.id.streetContainer);
        SelectStreetObjectFragment streets = TaxiRunner.waitForScreen(tabs, SelectStreetObjectFragment.class);
        TaxiRunner.type(streets, R.id.filter, "улица");
        // Lets 400 ms pass after typing, before the list is polled for rows.
        TaxiRunner.passTime(400);
        final ListView list = (ListView) streets.getView().findViewById(R.id.list);
        // Waits for at least one row, because the first child is read right after.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        TextView filter = (TextView) streets.getView().findViewById(R.id.filter);
        // The result row must use the same typeface as the filter field it was typed into.
        assertEquals(filter.getTypeface(), ((TextView) list.getChildAt(0)).getTypeface());
    }

    @Test
    public void mapTapAddressPriceWithoutDiscountAndTheDispatcherCall() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        // This client of the taxi service has no discount.
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, "89270000000");
        // The discount line is shown with 0 % as soon as this client has logged in.
        assertTrue(TaxiRunner.texts(form).contains("Ваша скидка на поездку: 0%"));
        TaxiRunner.fromMyLocation(tabs, form);
        TaxiRunner.toByMapTap(tabs, form);
        TaxiRunner.waitForText(form, "Скидка на эту поездку недоступна");
        // Without a discount the crossed-out full price is INVISIBLE: it keeps its place in the
        // layout but is not drawn.
        assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.priceWithoutDiscountContainer).getVisibility());
        // The price shown is the tariff minimum, 150, with no discount taken off.
        assertEquals("150", ((TextView) form.getView().findViewById(R.id.priceTextView)).getText().toString());

        TaxiRunner.click(form, R.id.callDispatcherButton);
        // null is given because no alert is showing yet; the later wait is given the confirmation
        // instead.
        AlertDialog confirm = TaxiRunner.waitForAlert(null);
        assertEquals("Внимание: Попросить диспетчера перезвонить вам?", TaxiRunner.alertText(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog sent = TaxiRunner.waitForAlert(confirm);
        assertEquals("Запрос отправлен: Диспетчер перезвонит вам в ближайшее время.", TaxiRunner.alertText(sent));
        // From the new-order form the call-back request carries an empty value, unlike the call
        // from the status screen in OrderStatusTest, which carries "5001".
        assertEquals(Collections.singletonList(""), server.getCallMeRequests());
    }
}
