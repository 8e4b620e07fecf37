package com.zalsanix.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.TicketDetailsFragment;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.server.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: member categories, the members of a category, member details with their actions; the luxury gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MembersTest {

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
    public void membersJob() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        BackNavigationFragment catalog = MembersRunner.openTab(tabs, "catalog");
        MembersCategoriesFragment categories = MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        MembersRunner.waitForText(tabs, categories.getListView(), "Люкс");
        assertEquals(Arrays.asList("Все партнёры", "Рестораны и кафе", "Красота и здоровье", "Автосервис", "Люкс"),
                AppRunner.visibleTexts(categories.getListView()));

        MembersRunner.clickRow(categories.getListView(), "Рестораны и кафе");
        MembersListFragment list = MembersRunner.waitForCurrent(tabs, catalog, MembersListFragment.class);
        MembersRunner.waitForText(tabs, list.getListView(), "Империал");
        List<String> rows = AppRunner.visibleTexts(list.getListView());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Кафе «Волжский берег»", "Ресторан «Жигули»")));

        MembersRunner.clickRow(list.getListView(), "Волжский");
        MemberDetailsFragment details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        MembersRunner.waitForText(tabs, details.getView(), "ул. Куйбышева, 95");
        View view = details.getView();
        List<String> texts = AppRunner.visibleTexts(view);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Рестораны и кафе", "12",
                "Скидка по карте на всё меню, кроме бизнес-ланча.")));
        assertEquals(3, ((ViewPager) view.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewPageIndicator).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.offerFlagButton).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.eventFlagButton).getVisibility());

        view.findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+78462001001", call.getDataString());
        view.findViewById(R.id.openWebsiteButton).performClick();
        Intent website = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://volzhsky-bereg.example.ru", website.getDataString());

        view.findViewById(R.id.showMapButton).performClick();
        MembersRunner.waitForCurrent(tabs, catalog, ItemMapFragment.class);
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        details.getView().findViewById(R.id.shareButton).performClick();
        MembersRunner.waitForCurrent(tabs, catalog, ShareFragment.class);
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);

        details.getView().findViewById(R.id.offerFlagButton).performClick();
        OfferDetailsFragment offer = MembersRunner.waitForCurrent(tabs, "offers", OfferDetailsFragment.class);
        MembersRunner.waitForText(tabs, offer.getView(), "О партнёре");
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        details.getView().findViewById(R.id.eventFlagButton).performClick();
        MembersRunner.frames(tabs, 2000);
        System.out.println("DEBUG dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        for (String t : new String[] {"catalog", "offers", "coupons", "tickets"}) {
            BackNavigationFragment f = (BackNavigationFragment) tabs.getSupportFragmentManager().findFragmentByTag(t);
            System.out.println("DEBUG tab " + t + " " + f + (f == null ? "" : " visible " + f.isVisible() + " empty " + f.hasEmptyBackStack() + (f.hasEmptyBackStack() ? "" : " current " + f.getCurrentFragment())));
        }
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) System.out.println("DEBUG dialog texts " + AppRunner.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        TicketDetailsFragment event = MembersRunner.waitForCurrent(tabs, "coupons", TicketDetailsFragment.class);
        MembersRunner.waitForText(tabs, event.getView(), "Живой джаз");
    }
}
