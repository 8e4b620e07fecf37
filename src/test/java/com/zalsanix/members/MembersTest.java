/*
 * Exercises the member catalog under Robolectric, partly through the UI and partly through the
 * data layer. The UI tests use MembersRunner to walk from the categories to a category's members
 * to one member's details. They check the texts shown, which buttons are enabled, and the intent
 * or fragment each detail button leads to. For the luxury-only member Империал, they also check
 * the gate shown to a non-luxury card. Two tests skip the UI: once city 1 is downloaded they call
 * MembersCategoriesLoadingTask and MembersLoadingTask directly with the ORMLite helper. They then
 * check the change-log versions against the server's and the member-to-category links.
 */
package com.zalsanix.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.events.TicketDetailsFragment;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.category.Category;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.WsCompletionCallback;
import com.zalsanix.persistence.ws.members.MembersCategoriesLoadingTask;
import com.zalsanix.persistence.ws.members.MembersLoadingTask;
import com.google.common.base.Optional;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Member categories, the members of a category, member details with their actions; the luxury gate; the
 * change log of the categories; the category links of the members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MembersTest extends AppTest {

    @Test
    public void categoriesMembersAndTheDetailsWithTheirActions() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        // Opens the drawer, taps the "catalog" item and returns that tab once it is visible.
        BackNavigationFragment catalog = MembersRunner.openTab(tabs, "catalog");
        MembersCategoriesFragment categories = MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        // Waiting for the last category first keeps the exact-list comparison below from running
        // on a half-filled list.
        MembersRunner.waitForText(tabs, categories.getListView(), "Люкс");
        // An exact list, so both the order and the count of the top-level categories are checked.
        assertEquals(Arrays.asList("Все партнёры", "Рестораны и кафе", "Красота и здоровье", "Автосервис", "Люкс"),
                AppRunner.visibleTexts(categories.getListView()));

        MembersRunner.clickRow(categories.getListView(), "Рестораны и кафе");
        MembersListFragment list = MembersRunner.waitForCurrent(tabs, catalog, MembersListFragment.class);
        // Империал is waited for so the list is fully loaded before its rows are read.
        MembersRunner.waitForText(tabs, list.getListView(), "Империал");
        List<String> rows = AppRunner.visibleTexts(list.getListView());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Кафе «Волжский берег»", "Ресторан «Жигули»")));

        MembersRunner.clickRow(list.getListView(), "Волжский");
        MemberDetailsFragment details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        // The address appears only once the details are bound, so the assertions below see loaded
        // content.
        MembersRunner.waitForText(tabs, details.getView(), "ул. Куйбышева, 95");
        View view = details.getView();
        List<String> texts = AppRunner.visibleTexts(view);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Рестораны и кафе", "12",
                "Скидка по карте на всё меню, кроме бизнес-ланча.")));
        // Three pages in the pager; the indicator is visible, as is each flag button.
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

        // The map is pushed onto the catalog tab's back stack, and back pops it again. The details
        // reference is re-read after each back because waitForCurrent returns whatever fragment is
        // current then.
        view.findViewById(R.id.showMapButton).performClick();
        MembersRunner.waitForCurrent(tabs, catalog, ItemMapFragment.class);
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        details.getView().findViewById(R.id.shareButton).performClick();
        MembersRunner.waitForCurrent(tabs, catalog, ShareFragment.class);
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);

        details.getView().findViewById(R.id.offerFlagButton).performClick();
        // The offer flag leads to the "offers" tab rather than the catalog, so that tab is waited
        // on by its tag.
        OfferDetailsFragment offer = MembersRunner.waitForCurrent(tabs, "offers", OfferDetailsFragment.class);
        MembersRunner.waitForText(tabs, offer.getView(), "О партнёре");
        tabs.onBackPressed();
        details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        details.getView().findViewById(R.id.eventFlagButton).performClick();
        // waitForShown searches whichever tab is visible, because the event details are not looked
        // up under any tab tag here.
        TicketDetailsFragment event = MembersRunner.waitForShown(tabs, TicketDetailsFragment.class);
        MembersRunner.waitForText(tabs, event.getView(), "Живой джаз");
    }

    @Test
    public void subcategoriesAllMembersAndTheLuxuryGateForANonLuxuryCard() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        BackNavigationFragment catalog = MembersRunner.openTab(tabs, "catalog");
        MembersCategoriesFragment categories = MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        MembersRunner.waitForText(tabs, categories.getListView(), "Красота и здоровье");
        MembersRunner.clickRow(categories.getListView(), "Красота и здоровье");
        // A category with subcategories opens another MembersCategoriesFragment rather than a
        // members list.
        MembersCategoriesFragment subcategories = MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        MembersRunner.waitForText(tabs, subcategories.getListView(), "Фитнес-клубы");
        assertEquals(Arrays.asList("Салоны красоты", "Фитнес-клубы"), AppRunner.visibleTexts(subcategories.getListView()));
        tabs.onBackPressed();
        MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        // This reuses the earlier categories reference, so the back step must bring that same
        // fragment's list onto the screen again.
        MembersRunner.clickRow(categories.getListView(), "Все партнёры");
        MembersListFragment list = MembersRunner.waitForCurrent(tabs, catalog, MembersListFragment.class);
        MembersRunner.waitForText(tabs, list.getListView(), "Волжский");
        // Names are read from the adapter rather than from the visible rows, because the ListView
        // holds child views only for rows on screen.
        MembersListAdapter adapter = (MembersListAdapter) list.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        assertTrue(adapter instanceof MixedLuxuryAndNonLuxuryMembersListAdapter);
        // Six members in all, with the luxury Империал mixed in among the others.
        assertEquals(6, names.size());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Кафе «Волжский берег»", "Ресторан «Жигули»",
                "Салон красоты «Афродита»", "Фитнес-клуб «Атлет»", "Автосервис «Мотор»", "Ресторан «Империал»")));

        MembersRunner.clickRow(list.getListView(), "Империал");
        MemberDetailsFragment details = MembersRunner.waitForCurrent(tabs, catalog, MemberDetailsFragment.class);
        // On the non-luxury card, Империал's details show the gate text and activation prompt, and
        // each of the seven action buttons below is disabled.
        MembersRunner.waitForText(tabs, details.getView(), "Раздел доступен владельцам карты «Люкс»");
        MembersRunner.waitForText(tabs, details.getView(), "Активировать карту «Люкс»");
        for (int id : new int[] {R.id.voteButton, R.id.offerFlagButton, R.id.showMapButton, R.id.callButton,
                R.id.openWebsiteButton, R.id.complainButton, R.id.shareButton}) {
            assertFalse(details.getView().findViewById(id).isEnabled());
        }
    }

    @Test
    public void aMemberWithOnlyALuxuryDiscountShowsNoSmallBadgeOnANonLuxuryCard() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        BackNavigationFragment catalog = MembersRunner.openTab(tabs, "catalog");
        MembersCategoriesFragment categories = MembersRunner.waitForCurrent(tabs, catalog, MembersCategoriesFragment.class);
        MembersRunner.waitForText(tabs, categories.getListView(), "Все партнёры");
        MembersRunner.clickRow(categories.getListView(), "Все партнёры");
        MembersListFragment list = MembersRunner.waitForCurrent(tabs, catalog, MembersListFragment.class);
        // waitForText returns the matching TextView; the loop climbs to the row view directly
        // under the ListView so findViewById searches that whole row.
        View row = MembersRunner.waitForText(tabs, list.getListView(), "Империал");
        while (row.getParent() != list.getListView()) {
            row = (View) row.getParent();
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.discountFrame).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.smallDiscountFrame).getVisibility());
    }

    @Test
    public void changeLogDecidesWhetherCategoriesReload() throws Exception {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        // Once the city is downloaded, the category change log of city 1 holds version 1.
        DatabaseHelper helper = waitUntilCityDownloaded(tabs);
        assertEquals(1, helper.getChangeLogDao().queryForId("category:1").getVersion());

        // The local version equals the server's, so the task reports that no loading is needed.
        assertEquals("not required", loadCategories(tabs, helper));
        // After the server's version is bumped, the task reloads, passes the categories to
        // loadingCompleted, and stores version 2.
        server.bumpVersion("category");
        assertEquals("reloaded: Все партнёры, Рестораны и кафе, Красота и здоровье, Автосервис, Люкс",
                loadCategories(tabs, helper));
        assertEquals(2, helper.getChangeLogDao().queryForId("category:1").getVersion());
        // With versions equal again, no reload happens.
        assertEquals("not required", loadCategories(tabs, helper));
        // With the server's category version removed, the task fails with NoSuchElementException,
        // which reaches loadingFailed.
        server.removeVersion("category");
        assertEquals("failed: NoSuchElementException", loadCategories(tabs, helper));
        // Pairs with the getHelper call in waitUntilCityDownloaded.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void categoryLinksStayOnePerCategoryAfterReloads() throws Exception {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        DatabaseHelper helper = waitUntilCityDownloaded(tabs);
        // Loads repeat category 11 and then overlap with 16 and -1. After every load, member 106
        // must still link to exactly 11 and 16 and member 101 only to 11, so reloads add no
        // duplicate links.
        for (int categoryId : new int[] {11, 11, 16, -1}) {
            new MembersLoadingTask(tabs, helper, categoryId, 1, 1000001).call();
            assertEquals(Arrays.asList(11, 16), linkedCategoryIds(helper, 106));
            assertEquals(Arrays.asList(11), linkedCategoryIds(helper, 101));
        }
        OpenHelperManager.releaseHelper();
    }

    private static DatabaseHelper waitUntilCityDownloaded(TabsFragmentActivity tabs) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(tabs, DatabaseHelper.class);
        MembersRunner.waitFor(tabs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the city row each frame until the app's background download marks it
                // downloaded.
                return helper.getCityDao().queryForId(1).isDownloaded();
            }
        });
        return helper;
    }

    /** Runs the categories task of Самара as the app's loader does when its data may be stale. */
    private static String loadCategories(Context context, DatabaseHelper helper) {
        // Collects exactly one of the three callback outcomes as text; it stays empty if no
        // callback fires.
        final StringBuilder outcome = new StringBuilder();
        try {
            new MembersCategoriesLoadingTask(context, helper, 1, Optional.<List<Integer>>absent())
                .addCompletionCallback(new WsCompletionCallback<List<Category>>() {
                    @Override
                    public void loadingCompleted(List<Category> categories, boolean fromServer) {
                        outcome.append("reloaded:");
                        for (Category category : categories) {
                            // "reloaded:" is 9 characters, so the first name gets a space and each
                            // later name a comma. For example, this gives "reloaded: Все партнёры,
                            // Рестораны и кафе".
                            outcome.append(outcome.length() > 9 ? ", " : " ").append(category.getName());
                        }
                    }

                    @Override
                    public void loadingIsNotRequired() {
                        outcome.append("not required");
                    }

                    @Override
                    public void loadingFailed(Exception e) {
                        outcome.append("failed: ").append(e.getClass().getSimpleName());
                    }
                }).call();
        } catch (Exception e) {
            // the task has given it to its callback (on the app's executor it goes no further)
        }
        return outcome.toString();
    }

    private static List<Integer> linkedCategoryIds(DatabaseHelper helper, int memberId) {
        List<Integer> ids = new ArrayList<Integer>();
        // Rows are selected by the "memberId" column, one row per link.
        for (MemberToCategory link : helper.getMemberToCategoryDao().queryForEq("memberId", memberId)) {
            ids.add(link.getCategoryId());
        }
        // Sorted so the assertions do not depend on the order of the rows in the database.
        Collections.sort(ids);
        return ids;
    }
}
