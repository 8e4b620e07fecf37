package com.zalsanix.events;

import static com.zalsanix.TabsFragmentActivity.CATALOG_TAG;
import static com.zalsanix.events.EventsRunner.browse;
import static com.zalsanix.events.EventsRunner.returnResult;
import static com.zalsanix.events.EventsRunner.rows;
import static com.zalsanix.events.EventsRunner.shot;
import static com.zalsanix.events.EventsRunner.shownDialog;
import static com.zalsanix.events.EventsRunner.started;
import static com.zalsanix.events.EventsRunner.waitForRows;
import static com.zalsanix.events.EventsRunner.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalsanix.AppRunner;
import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.luxury.ActivateLuxuryActivity;
import com.zalsanix.luxury.FailureLuxuryActivationActivity;
import com.zalsanix.luxury.WaitLuxuryActivationActivity;
import com.zalsanix.members.MembersCategoriesFragment;
import com.zalsanix.members.MembersListFragment;
import com.zalsanix.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 13: the luxury category of a card that is not luxury, the activation with its payment, the wait screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuxuryTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(AppRunner.servicePort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anUnpaidActivationEndsOnTheFailureScreenThenTheWaitScreen() throws Exception {
        TabsFragmentActivity tabs = EventsRunner.startInSamara();
        MembersListFragment luxury = openLuxuryMembers(tabs);
        System.out.println("TEXTS " + AppRunner.visibleTexts(luxury.getView()));
        shot(luxury, "luxury-offers");
        EventsRunner.withText(luxury.getView(), "Активировать карту «Люкс»").performClick();
        System.out.println("DIALOG " + AppRunner.visibleTexts(shownDialog().getWindow().getDecorView()));
        EventsRunner.pass(6000);

        ActivateLuxuryActivity activate = started(tabs, ActivateLuxuryActivity.class);
        EventsRunner.pass(2000);
        System.out.println("TEXTS " + AppRunner.visibleTexts(activate.getWindow().getDecorView()));
        shot(activate, "activate-luxury");
        ((EditText) activate.findViewById(R.id.emailEditText)).setText("ivan@example.ru");
        activate.findViewById(R.id.payButton).performClick();
        PaymentActivity payment = started(activate, PaymentActivity.class);
        browse(payment);
        returnResult(payment);
        FailureLuxuryActivationActivity failure = started(activate, FailureLuxuryActivationActivity.class);
        System.out.println("TEXTS " + AppRunner.visibleTexts(failure.getWindow().getDecorView()));
        shot(failure, "luxury-failure");
        System.out.println("REQ " + server.getPaymentRequests());

        failure.findViewById(R.id.returnButton).performClick();
        activate.findViewById(R.id.returnButton).performClick();
        EventsRunner.withText(luxury.getView(), "Активировать карту «Люкс»").performClick();
        EventsRunner.pass(6000);
        WaitLuxuryActivationActivity wait = started(tabs, WaitLuxuryActivationActivity.class);
        System.out.println("TEXTS " + AppRunner.visibleTexts(wait.getWindow().getDecorView()));
        shot(wait, "luxury-wait");
    }

    /** The catalog's luxury category: its members, under the "inactive" overlay for a card that is not luxury. */
    static MembersListFragment openLuxuryMembers(TabsFragmentActivity tabs) {
        EventsRunner.openTab(tabs, CATALOG_TAG);
        MembersCategoriesFragment categories = waitForTop(tabs, CATALOG_TAG, MembersCategoriesFragment.class);
        waitForRows(categories);
        EventsRunner.clickRow(categories, "Люкс");
        MembersListFragment luxury = waitForTop(tabs, CATALOG_TAG, MembersListFragment.class);
        EventsRunner.drawFrames(tabs, 1000);
        waitForRows(luxury);
        return luxury;
    }
}
