/*
 * Walks through the taxi login: the promo screen, phone input with a refused short number, and the
 * PIN screen with an empty, a wrong and the right PIN. The first test then starts the app again to
 * show that the kept phone and PIN log in without a new PIN. The second logs in again from
 * Settings, with the same phone and then a new one. It checks that the web service gets one report
 * per distinct phone.
 */
package com.zalsanix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.settings.SettingsFragment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The taxi login with a PIN sent by SMS; the kept credentials; the phone reported to the web service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxiLoginTest extends AppTest {

    private static final String PHONE = "89271234567";

    @After
    public void closeActivities() {
        TaxiRunner.closeAll();
    }

    @Test
    public void firstVisitLogsInWithThePinAndTheNextVisitUsesTheKeptCredentials() {
        TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        TaxiRunner.openTaxiTab(tabs);
        // On the first visit the promo screen comes before the phone input and is closed here.
        TaxiRunner.click(TaxiRunner.waitForScreen(tabs, PromoFragment.class), R.id.closePromoButton);

        PhoneInputFragment phoneInput = TaxiRunner.waitForScreen(tabs, PhoneInputFragment.class);
        // Too few digits: the phone must be refused before any PIN is requested.
        TaxiRunner.type(phoneInput, R.id.phoneInput, "8 927 123-45");
        TaxiRunner.click(phoneInput, R.id.nextButton);
        AlertDialog refused = TaxiRunner.waitForAlert(null);
        assertEquals(alert(tabs, R.string.wrong_phone_error_message_title, R.string.wrong_phone_error_message_text),
                TaxiRunner.alertText(refused));
        // The server holds no PIN for the short number, looked up by the typed text without its
        // spaces.
        assertNull(server.getPin("8927123-45"));
        // The +7 form with brackets and dashes is accepted; the PIN is then looked up below under
        // the 8-prefixed PHONE.
        TaxiRunner.type(phoneInput, R.id.phoneInput, "+7 (927) 123-45-67");
        TaxiRunner.click(phoneInput, R.id.nextButton);

        PasswordInputFragment pinInput = TaxiRunner.waitForScreen(tabs, PasswordInputFragment.class);
        // Tapping login with an empty field gives its own alert.
        TaxiRunner.click(pinInput, R.id.loginButton);
        AlertDialog empty = TaxiRunner.waitForAlert(refused);
        assertEquals(alert(tabs, R.string.empty_password_error_message_title, R.string.empty_password_error_message_text),
                TaxiRunner.alertText(empty));
        String pin = server.getPin(PHONE);
        // Picks a PIN that surely differs from the real one: 2222 if the real one is 1111, else
        // 1111.
        TaxiRunner.type(pinInput, R.id.passwordInput, pin.equals("1111") ? "2222" : "1111");
        TaxiRunner.click(pinInput, R.id.loginButton);
        AlertDialog failed = TaxiRunner.waitForAlert(empty);
        // A wrong PIN is shown with the error title and the no-connection text, not with a
        // wrong-password message.
        assertEquals(alert(tabs, R.string.error, R.string.unavailable_internet_connection_text), TaxiRunner.alertText(failed));
        TaxiRunner.type(pinInput, R.id.passwordInput, pin);
        TaxiRunner.click(pinInput, R.id.loginButton);
        NewOrderFragment newOrder = TaxiRunner.waitForScreen(tabs, NewOrderFragment.class);
        assertTrue(TaxiRunner.texts(newOrder).contains("Ваша скидка на поездку: 10%"));
        // The phone must reach the web service once before the second visit is checked.
        waitForPhoneReports(1);

        // The next visit: the app starts again and the taxi tab logs in with the kept phone and PIN.
        int logIns = TaxiRunner.calls(server, "LogIn 200");
        TabsFragmentActivity again = TaxiRunner.start(null).get();
        TaxiRunner.openTaxiTab(again);
        TaxiRunner.waitForScreen(again, NewOrderFragment.class);
        // The restart adds exactly one login and no new PIN request, so the kept credentials were
        // used.
        assertEquals(logIns + 1, TaxiRunner.calls(server, "LogIn 200"));
        assertEquals(1, TaxiRunner.calls(server, "GetPin 200"));
        // Still a single phone report: logging in again with a known phone sends nothing.
        assertEquals(Arrays.asList(report(PHONE)), server.getPhoneReports());
    }

    @Test
    public void phoneIsSentToTheWebServiceOncePerNewPhone() {
        final TabsFragmentActivity tabs = TaxiRunner.start(TaxiRunner.SAMARA).get();
        TaxiRunner.logIn(tabs, server, PHONE);
        // The app keeps the phone once the web service has taken it.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The saved phone list holds exactly PHONE once the report is done; logging in
                // from Settings before that could report it twice.
                return tabs.getSharedPreferences("savedPhonesStorage", Context.MODE_PRIVATE)
                        .getString("savedPhones", "").equals(PHONE);
            }
        });
        // The same phone again must not be reported, the new one must be.
        logInFromSettings(tabs, PHONE);
        logInFromSettings(tabs, "89277654321");
        waitForPhoneReports(2);
        // Waits a little longer so that a third, unexpected report would be caught by the exact
        // comparison.
        AppRunner.idleFor(500);
        assertEquals(Arrays.asList(report(PHONE), report("89277654321")), server.getPhoneReports());
    }

    /** Settings, "taxi", the phone and the PIN: the login ends on the taxi tab. */
    private void logInFromSettings(TabsFragmentActivity tabs, String phone) {
        // The form shown before the login is passed to the final wait on the taxi tab.
        NewOrderFragment before = TaxiRunner.waitForScreen(tabs, NewOrderFragment.class);
        TaxiRunner.openTab(tabs, TabsFragmentActivity.SETTINGS_TAG);
        final SettingsFragment settings = TaxiRunner.waitForScreen(tabs, TabsFragmentActivity.SETTINGS_TAG, SettingsFragment.class);
        // The taxi button in Settings becomes visible only after a while, so the tap waits for it.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getView().findViewById(R.id.taxiSettingsButton).getVisibility() == View.VISIBLE;
            }
        });
        TaxiRunner.click(settings, R.id.taxiSettingsButton);
        PhoneInputFragment phoneInput = TaxiRunner.waitForScreen(tabs, TabsFragmentActivity.SETTINGS_TAG, PhoneInputFragment.class);
        TaxiRunner.type(phoneInput, R.id.phoneInput, phone);
        TaxiRunner.click(phoneInput, R.id.nextButton);
        PasswordInputFragment pinInput =
                TaxiRunner.waitForScreen(tabs, TabsFragmentActivity.SETTINGS_TAG, PasswordInputFragment.class);
        TaxiRunner.type(pinInput, R.id.passwordInput, server.getPin(phone));
        TaxiRunner.click(pinInput, R.id.loginButton);
        TaxiRunner.waitForScreen(tabs, TabsFragmentActivity.TAXI_TAG, NewOrderFragment.class, before);
    }

    /**
     * At least count reports; the exact list is compared by the callers.
     */
    private void waitForPhoneReports(final int count) {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getPhoneReports().size() >= count;
            }
        });
    }

    private static Map<String, String> report(String phone) {
        // The card number is the same for every report in these tests; only the phone differs.
        return ImmutableMap.of("card", "1000001", "phone", phone);
    }

    private static String alert(TabsFragmentActivity tabs, int title, int message) {
        // Builds the "title: message" form in which alertText renders an alert, from the app's own
        // strings.
        return tabs.getString(title) + ": " + tabs.getString(message);
    }
}
