/*
 * Drives the app from its start in Samara into the catalog's luxury category and through the card
 * activation. The flow runs the way Android would, through EventsRunner: the activate button opens
 * a "please wait" dialog and a delayed card check, which starts the next screen from the main
 * screen. The pay button starts PaymentActivity; browse follows the payment pages' redirects, and
 * returnResult hands the payment's result back to the activation screen, which then starts the
 * failure or the wait screen. The server inherited from AppTest records each payment request, and
 * the test reads them back.
 */
package com.zalsanix.events;

import static com.zalsanix.TabsFragmentActivity.CATALOG_TAG;
import static com.zalsanix.events.EventsRunner.browse;
import static com.zalsanix.events.EventsRunner.pass;
import static com.zalsanix.events.EventsRunner.returnResult;
import static com.zalsanix.events.EventsRunner.shownDialog;
import static com.zalsanix.events.EventsRunner.started;
import static com.zalsanix.events.EventsRunner.waitForRows;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static com.zalsanix.events.EventsRunner.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.luxury.ActivateLuxuryActivity;
import com.zalsanix.luxury.FailureLuxuryActivationActivity;
import com.zalsanix.luxury.WaitLuxuryActivationActivity;
import com.zalsanix.members.MembersCategoriesFragment;
import com.zalsanix.members.MembersListFragment;
import com.zalsanix.server.PaidPaymentPages;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The luxury category of a card that is not luxury, the luxury check with the card reloaded, the activation
 * with its payment (the billing stand-in answers unpaid; the paid one goes through {@link PaidPaymentPages}), the wait
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuxuryTest extends AppTest {

    /**
     * Label of the activate button, which has no id and so is found by its text with withText;
     * after a paid activation it must be gone.
     */
    private static final String ACTIVATE = "Активировать карту «Люкс»";
    /**
     * Overlay text laid over the luxury members while the card is not luxury.
     */
    private static final String INACTIVE = "Раздел доступен владельцам карты «Люкс»";

    @Test
    public void anUnpaidActivationEndsOnTheFailureScreenAndThenOnTheWaitScreen() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        MembersListFragment luxury = openLuxuryMembers(tabs);
        assertTrue(AppRunner.visibleTexts(luxury.getView()).contains(INACTIVE));

        // At this point the card is not luxury, so the check ends on the activation screen.
        ActivateLuxuryActivity activate = checkCard(tabs, luxury, ActivateLuxuryActivity.class);
        // Gives the activation screen a second to fill in its price before the price is read.
        pass(1000);
        assertEquals("1490,-", ((TextView) activate.findViewById(R.id.priceTextView)).getText().toString());
        ((EditText) activate.findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        activate.findViewById(R.id.payButton).performClick();
        // started skips any other activities started from activate and builds the first
        // PaymentActivity; this also records the start, which returnResult needs later.
        PaymentActivity payment = started(activate, PaymentActivity.class);
        browse(payment);
        // The payment's result code and intent go back to activate; without this the activation
        // screen never learns the payment ended.
        returnResult(payment);

        // The failure screen is started by the activation screen, not by the main screen, so it is
        // looked up among activate's started activities.
        FailureLuxuryActivationActivity failure = started(activate, FailureLuxuryActivationActivity.class);
        assertTrue(AppRunner.visibleTexts(failure.getWindow().getDecorView()).contains(
                "Не удалось активировать карту Luxury: оплата не прошла. Попробуйте оплатить ещё раз."));
        // The first recorded request must carry the luxury page, the card's number and the e-mail
        // typed above.
        Map<String, String> request = server.getPaymentRequests().get(0);
        assertEquals("luxury", request.get("page"));
        assertEquals("1000001", request.get("number"));
        assertEquals("ivan@example.ru", request.get("email"));

        // back in the category, a second check: the activation just asked for is still being processed
        failure.findViewById(R.id.returnButton).performClick();
        // With both screens closed, the card is checked again, and this time it must lead to the
        // wait screen.
        activate.findViewById(R.id.returnButton).performClick();
        WaitLuxuryActivationActivity wait = checkCard(tabs, luxury, WaitLuxuryActivationActivity.class);
        assertTrue(AppRunner.visibleTexts(wait.getWindow().getDecorView()).contains("Запрос на активацию карты Luxury "
                + "отправлен и обрабатывается. Карта станет Luxury после подтверждения оплаты."));
    }

    @Test
    public void aPaidActivationOpensTheLuxuryCategory() throws Exception {
        // Installed before the app starts, so that the payment which browse later follows goes
        // through the paid pages.
        PaidPaymentPages.handTo(server);
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        MembersListFragment luxury = openLuxuryMembers(tabs);
        ActivateLuxuryActivity activate = checkCard(tabs, luxury, ActivateLuxuryActivity.class);
        ((EditText) activate.findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        activate.findViewById(R.id.payButton).performClick();
        PaymentActivity payment = started(activate, PaymentActivity.class);
        browse(payment);
        returnResult(payment);

        // the card is checked again after a while: now luxury, the main screen opens the luxury category
        assertTrue(AppRunner.visibleTexts(shownDialog().getWindow().getDecorView()).contains("Пожалуйста, подождите"));
        // The card is reloaded after a delay; 6000 ms is 60 steps of 100 ms in pass, enough for
        // the reload to finish.
        pass(6000);
        // The now-luxury card makes the main screen get a new intent; deliverToRunning throws an
        // AssertionError if none was started.
        EventsRunner.deliverToRunning(tabs);
        MembersListFragment opened = waitForTop(tabs, CATALOG_TAG, MembersListFragment.class);
        // Lets the tab's transition finish drawing before the rows are awaited.
        EventsRunner.drawFrames(tabs, 1000);
        waitForRows(opened);
        List<String> texts = AppRunner.visibleTexts(opened.getView());
        // The visible texts are the failure message, so a missing member shows what the list held
        // instead.
        assertTrue(texts.toString(), texts.contains("Ресторан «Империал»"));
        assertFalse(texts.contains(INACTIVE));
        assertFalse(texts.contains(ACTIVATE));
    }

    /** The catalog's luxury category: its members, under the "inactive" overlay for a card that is not luxury. */
    private static MembersListFragment openLuxuryMembers(TabsFragmentActivity tabs) {
        EventsRunner.openTab(tabs, CATALOG_TAG);
        // The catalog tab first shows its categories; the luxury row is clicked once they have
        // rows.
        MembersCategoriesFragment categories = waitForTop(tabs, CATALOG_TAG, MembersCategoriesFragment.class);
        waitForRows(categories);
        EventsRunner.clickRow(categories, "Люкс");
        MembersListFragment luxury = waitForTop(tabs, CATALOG_TAG, MembersListFragment.class);
        // The members list slides in on drawing, so frames are drawn before its rows are read.
        EventsRunner.drawFrames(tabs, 1000);
        waitForRows(luxury);
        return luxury;
    }

    /** The activate button: "please wait" while the card is reloaded from the service after a while, then the screen. */
    private static <T extends android.app.Activity> T checkCard(TabsFragmentActivity tabs, MembersListFragment luxury,
            Class<T> next) {
        // withText returns null when the button is not shown, so this click also fails when the
        // card is already luxury.
        withText(luxury.getView(), ACTIVATE).performClick();
        // shownDialog returns null once the dialog is gone, so this line requires the wait dialog
        // to still be up right after the click.
        assertTrue(AppRunner.visibleTexts(shownDialog().getWindow().getDecorView()).contains("Пожалуйста, подождите"));
        pass(6000);
        // After the wait the dialog must be dismissed before the next screen is taken.
        assertTrue(shownDialog() == null);
        // The next screen is started from the main screen, so the lookup is on tabs; other
        // activities it started are skipped.
        return started(tabs, next);
    }
}
