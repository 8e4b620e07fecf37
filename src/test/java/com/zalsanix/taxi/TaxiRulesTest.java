/*
 * Holds the rules of the taxi calls, each against the test server. With the session expired, a
 * call gets a 401, logs in again and repeats once; a call-back request is answered with exactly
 * one alert. A failing reply is retried once: one failure is hidden, two show an alert. A
 * logged-in session keeps its login, cookie and discount when the activity is recreated.
 */
package com.zalsanix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.persistence.taxi.taxis.TaxisSession;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The rules the taxi orders rest on: re-login after a 401, one retry of an error reply, the session kept on re-creation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxiRulesTest extends AppTest {

    private static final String PHONE = "89271234567";

    @After
    public void closeActivities() {
        TaxiRunner.closeAll();
    }

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheCallOnce() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, PHONE);
        TaxiRunner.fromMyLocation(tabs, form);
        TaxiRunner.toByMapTap(tabs, form);
        TaxiRunner.waitForText(form, "135");
        // Logins so far, so only the re-login caused by the 401 is counted.
        int logIns = TaxiRunner.calls(server, "LogIn 200");

        // Every session the server has issued is now expired, so the next taxi call gets a 401.
        server.expireTaxiSessions();
        TaxiRunner.click(form, R.id.sendOrderButton);
        TaxiRunner.waitForScreen(tabs, OrderStatusFragment.class);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getTaxiOrderReports().size() > 0;
            }
        });
        // Gives any extra repeat time to arrive before the exact counts below.
        AppRunner.idleFor(1000);
        assertEquals(1, TaxiRunner.calls(server, "AddOrder 401"));
        assertEquals(1, TaxiRunner.calls(server, "AddOrder 200"));
        // One 401, one success, one extra login and a single order report: the call was repeated
        // exactly once.
        assertEquals(logIns + 1, TaxiRunner.calls(server, "LogIn 200"));
        assertEquals(1, server.getTaxiOrderReports().size());
    }

    @Test
    public void expiredSessionAnswersTheCallOnce() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        NewOrderFragment form = TaxiRunner.logIn(tabs, server, PHONE);
        server.expireTaxiSessions();
        TaxiRunner.click(form, R.id.callDispatcherButton);
        AlertDialog confirm = TaxiRunner.waitForAlert(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TaxiRunner.waitForAlert(confirm);
        AppRunner.idleFor(1000);
        int sent = 0;
        // Counts every shown "sent" alert, because a doubled reply would open a second one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && TaxiRunner.alertText((AlertDialog) dialog).startsWith("Запрос отправлен")) {
                sent++;
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void errorReplyIsRetriedOnceThenFails() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        TaxiRunner.openTaxiTab(tabs);
        TaxiRunner.click(TaxiRunner.waitForScreen(tabs, PromoFragment.class), R.id.closePromoButton);
        PhoneInputFragment phoneInput = TaxiRunner.waitForScreen(tabs, PhoneInputFragment.class);
        TaxiRunner.type(phoneInput, R.id.phoneInput, PHONE);
        // The next two GetPin replies fail, so the first try and its retry both fail.
        server.failTaxiCalls("GetPin", 2);
        TaxiRunner.click(phoneInput, R.id.nextButton);
        AlertDialog pinFailed = TaxiRunner.waitForAlert(null);
        assertEquals("Ошибка: Сервис временно недоступен", TaxiRunner.alertText(pinFailed));
        // Failed replies are also counted under "GetPin 200": two tries, then the error alert.
        assertEquals(2, TaxiRunner.calls(server, "GetPin 200"));
        server.failTaxiCalls("GetPin", 1);
        TaxiRunner.click(phoneInput, R.id.nextButton);
        PasswordInputFragment pinInput = TaxiRunner.waitForScreen(tabs, PasswordInputFragment.class);
        // One failure is absorbed by the retry: two more tries, 4 in all, and the PIN screen
        // opens.
        assertEquals(4, TaxiRunner.calls(server, "GetPin 200"));

        TaxiRunner.type(pinInput, R.id.passwordInput, server.getPin(PHONE));
        TaxiRunner.click(pinInput, R.id.loginButton);
        NewOrderFragment form = TaxiRunner.waitForScreen(tabs, NewOrderFragment.class);
        TaxiRunner.fromMyLocation(tabs, form);
        server.failTaxiCalls("GetPrice", 1);
        TaxiRunner.toByMapTap(tabs, form);
        TaxiRunner.waitForText(form, "135");
        // The total of 3 includes the failed try and its retry.
        assertEquals(3, TaxiRunner.calls(server, "GetPrice 200"));

        // Two failures exhaust the single retry: two more tries make 5, the alert is shown and the
        // price is reset to "-".
        server.failTaxiCalls("GetPrice", 2);
        TaxiRunner.toByMapTap(tabs, form);
        AlertDialog priceFailed = TaxiRunner.waitForAlert(pinFailed);
        assertEquals("Стоимость не рассчитана: Не удалось рассчитать стоимость поездки. Проверьте адреса и попробуйте ещё раз.",
                TaxiRunner.alertText(priceFailed));
        assertEquals("-", ((TextView) form.getView().findViewById(R.id.priceTextView)).getText().toString());
        assertEquals(5, TaxiRunner.calls(server, "GetPrice 200"));
    }

    @Test
    public void sessionSurvivesTheActivityRecreation() {
        ActivityController<TabsFragmentActivity> controller = TaxiRunner.start(TaxiRunner.SAMARA);
        TaxiRunner.logIn(controller.get(), server, PHONE);
        // Session before recreation, to be compared field by field after it.
        TaxisSession before = (TaxisSession) controller.get().getTaxiSession();

        controller.recreate();
        TaxisSession after = (TaxisSession) controller.get().getTaxiSession();
        assertNotNull(after);
        assertEquals(PHONE, after.getLogin());
        // The same cookie means the recreated activity did not log in again.
        assertEquals(before.getCookie(), after.getCookie());
        // compareTo ignores scale, so a discount held as 10.00 still matches 10, where equals
        // would not.
        assertEquals(0, new BigDecimal(10).compareTo(after.getDiscount()));
    }
}
