/*
 * Drives a purchase from an event's details through PaymentActivity back to the tab's result
 * screen. The test itself replays the payment page and hands back the activity's result. The stub
 * server records each payment request, so the tests check both the screen reached and the fields
 * sent. The checks made before the payment page are covered too, including an event whose sale is
 * over, reached through a notification tap.
 */
package com.zalsanix.events;

import static com.zalsanix.TabsFragmentActivity.COUPONS_TAG;
import static com.zalsanix.TabsFragmentActivity.TICKETS_TAG;
import static com.zalsanix.events.EventsRunner.browse;
import static com.zalsanix.events.EventsRunner.openEvent;
import static com.zalsanix.events.EventsRunner.returnResult;
import static com.zalsanix.events.EventsRunner.shownDialog;
import static com.zalsanix.events.EventsRunner.started;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static com.zalsanix.events.TicketsAndCouponsTest.HAIRCUT;
import static com.zalsanix.events.TicketsAndCouponsTest.JAZZ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.EditText;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.MainActivity;
import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.purchase.CouponPaymentFailureFragment;
import com.zalsanix.events.purchase.MyTicketsFragment;
import com.zalsanix.events.purchase.TicketPaymentFailureFragment;
import com.zalsanix.notification.ObjectType;
import com.zalsanix.server.PaidPaymentPages;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Buying tickets and coupons on the payment page. The billing stand-in answers unpaid; the paid purchase
 * goes through the tests' own {@link PaidPaymentPages}. The test plays the browser that the WebView is not under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyTicketsTest extends AppTest {

    @Test
    public void anUnpaidPurchaseEndsOnThePaymentFailureScreen() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventDetailsFragment jazz = openEvent(tabs, TICKETS_TAG, JAZZ);
        ((EditText) jazz.getView().findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        // Only the e-mail is filled in, so one ticket is requested.
        jazz.getView().findViewById(R.id.buyButton).performClick();

        PaymentActivity payment = started(tabs, PaymentActivity.class);
        // browse and then returnResult replay the page visit and the result that would reach the
        // tabs.
        browse(payment);
        returnResult(payment);

        // With no payment recorded as paid, the tickets tab must end on its failure fragment.
        TicketPaymentFailureFragment failure = waitForTop(tabs, TICKETS_TAG, TicketPaymentFailureFragment.class);
        assertTrue(AppRunner.visibleTexts(failure.getView()).contains(
                "Оплата билетов не прошла. Деньги с вашей карты не списаны. Попробуйте оформить покупку ещё раз."));
        // The first request recorded by the stub server carries the card number, the event id, the
        // count and the e-mail, all as strings.
        Map<String, String> request = server.getPaymentRequests().get(0);
        assertEquals("ticket", request.get("page"));
        assertEquals("1000001", request.get("number"));
        assertEquals("3001", request.get("actionId"));
        // Without the plus button, the count stays at its starting value of 1.
        assertEquals("1", request.get("ticketsNumber"));
        assertEquals("ivan@example.ru", request.get("email"));

        // a coupon: the e-mail is filled in from the last purchase, the failure screen is the coupons' one
        EventDetailsFragment haircut = openEvent(tabs, COUPONS_TAG, HAIRCUT);
        assertEquals("ivan@example.ru", ((EditText) haircut.getView().findViewById(R.id.emailEditText)).getText().toString());
        haircut.getView().findViewById(R.id.buyButton).performClick();
        payment = started(tabs, PaymentActivity.class);
        browse(payment);
        returnResult(payment);
        waitForTop(tabs, COUPONS_TAG, CouponPaymentFailureFragment.class);
        // A second request is recorded, this time for the coupon event.
        assertEquals("3004", server.getPaymentRequests().get(1).get("actionId"));
    }

    @Test
    public void aPaidPurchaseShowsTheNewTickets() throws Exception {
        // Handing the server to PaidPaymentPages before the start makes this purchase come back
        // paid.
        PaidPaymentPages.handTo(server);
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventDetailsFragment jazz = openEvent(tabs, TICKETS_TAG, JAZZ);
        ((EditText) jazz.getView().findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        // One tap on plus raises the count to 2, as the recorded ticketsNumber confirms.
        jazz.getView().findViewById(R.id.ticketPlus).performClick();
        jazz.getView().findViewById(R.id.buyButton).performClick();

        PaymentActivity payment = started(tabs, PaymentActivity.class);
        browse(payment);
        returnResult(payment);

        MyTicketsFragment tickets = waitForTop(tabs, TICKETS_TAG, MyTicketsFragment.class);
        List<String> texts = AppRunner.visibleTexts(tickets.getView());
        // The visible texts serve as the failure message, so a mismatch shows what was on screen.
        assertTrue(texts.toString(), texts.contains("Оплата прошла успешно! Вы купили 2 новых билета №3001-0015, 3001-0016"));
        assertEquals("2", server.getPaymentRequests().get(0).get("ticketsNumber"));
        // Back returns to the event's details, whose ticket count must now include the purchase.
        tabs.onBackPressed();
        assertTrue(AppRunner.visibleTexts(jazz.getView()).contains("У вас 4 билета"));
    }

    @Test
    public void theEmailAndTheEventDateAreCheckedBeforeThePaymentPage() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        EventDetailsFragment jazz = openEvent(tabs, TICKETS_TAG, JAZZ);
        EditText email = (EditText) jazz.getView().findViewById(R.id.emailEditText);
        // A blank e-mail and an address like ivan@example each raise their own dialog. Each dialog
        // is dismissed before the next check.
        email.setText(" ");
        jazz.getView().findViewById(R.id.buyButton).performClick();
        assertTrue(dialogTexts().contains("Не указан e-mail"));
        shownDialog().dismiss();
        email.setText("ivan@example");
        jazz.getView().findViewById(R.id.buyButton).performClick();
        assertTrue(dialogTexts().contains("Неверный e-mail"));
        shownDialog().dismiss();

        // the tap on a notification about the beer festival, which is over: a new task with the festival's details
        PendingIntent tap = MainActivity.createPushNewObjectPendingIntent(RuntimeEnvironment.getApplication(), 3002,
                ObjectType.EVENT);
        EventsRunner.close(tabs);
        tabs = EventsRunner.launch(shadowOf(tap).getSavedIntent());
        EventDetailsFragment festival = EventsRunner.waitForDetails(tabs, TICKETS_TAG);
        ((EditText) festival.getView().findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        festival.getView().findViewById(R.id.buyButton).performClick();
        // For an event whose sale is over, the buy button only shows a dialog.
        assertTrue(dialogTexts().contains("Продажа завершена"));
        Intent started;
        // Drains every intent the tabs started until null comes back. None of them may open the
        // payment page.
        while ((started = shadowOf(tabs).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent().getClassName().equals(PaymentActivity.class.getName()));
        }
    }

    /**
     * Reads the shown dialog's decor view, so only its visible texts count.
     */
    private static List<String> dialogTexts() {
        return AppRunner.visibleTexts(shownDialog().getWindow().getDecorView());
    }
}
