/*
 * Drives the search tab end to end in Robolectric: each test opens the tab, types a query into the
 * title bar's edit field, lets frames pass so the search fires, then checks the result list or the
 * empty and start blocks. The first test starts without a located city, so the typed query can
 * only produce rows after AppRunner.locate supplies a position and the city's data reach the
 * database. The ORMLite helper is read before and after to see the city's downloaded flag change.
 * The other tests cover visibility switching between the blocks and a search that fails because no
 * city is active on the test server.
 */
package com.zalsanix.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsanix.AppRunner;
import com.zalsanix.AppTest;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.R;
import com.zalsanix.SearchTitleBar;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.search.SearchFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Member search in the local database, the city's data downloaded first; an empty result and query. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {

    @Test
    public void aSearchWaitsForTheCityAndItsDataThenOpensTheFoundMember() {
        TabsFragmentActivity tabs = AppRunner.start();
        // OpenHelperManager counts references to the helper; the releaseHelper call once the city
        // checks are done balances this getHelper.
        DatabaseHelper helper = OpenHelperManager.getHelper(tabs, DatabaseHelper.class);
        SearchFragment search = openSearch(tabs);
        // Precondition: city 1 is not yet downloaded, so the download seen later is caused by the
        // pending search.
        assertFalse(helper.getCityDao().queryForId(1).isDownloaded());

        type(tabs, search, "кафе");
        // the search waits for the city, whose data are then downloaded before the database is searched
        AppRunner.locate(tabs, 53.195878, 50.100202);
        ListView results = (ListView) search.getView().findViewById(R.id.search_results_list_view);
        MembersRunner.waitForText(tabs, results, "Кафе «Волжский берег»");
        // Exactly one row must match this query once the city's data are in.
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(helper.getCityDao().queryForId(1).isDownloaded());
        OpenHelperManager.releaseHelper();

        MembersRunner.clickRow(results, "Волжский");
        // waitForCurrent is given the search tab's tag, so the details screen is expected inside
        // that tab rather than in another one.
        MemberDetailsFragment details = MembersRunner.waitForCurrent(tabs, "search", MemberDetailsFragment.class);
        MembersRunner.waitForText(tabs, details.getView(), "Рестораны и кафе");
    }

    @Test
    public void anEmptyResultAndAnEmptyQuery() {
        TabsFragmentActivity tabs = MembersRunner.startInSamara();
        SearchFragment search = openSearch(tabs);
        View view = search.getView();

        // A query that matches nothing, so the empty-result block must show its text.
        type(tabs, search, "зззз");
        MembersRunner.waitForText(tabs, view.findViewById(R.id.empty_search_result_block), "Ничего не найдено");
        // The list is hidden rather than left visible and empty.
        assertEquals(View.GONE, view.findViewById(R.id.search_results_list_view).getVisibility());

        // Clearing the query brings back the start block, and the empty-result block must hide
        // again.
        type(tabs, search, "");
        MembersRunner.waitForText(tabs, view.findViewById(R.id.start_searching_block), "Введите название партнёра");
        assertEquals(View.GONE, view.findViewById(R.id.empty_search_result_block).getVisibility());
    }

    @Test
    public void withNoCityTheSearchEndsInItsErrorAndAnEmptyResult() {
        // Cities 1 and 2 are marked inactive on the test server, so the app has no city to search
        // in.
        server.setCityActive(1, false);
        server.setCityActive(2, false);
        TabsFragmentActivity tabs = AppRunner.start();
        SearchFragment search = openSearch(tabs);
        type(tabs, search, "кафе");
        MembersRunner.waitForText(tabs, search.getView().findViewById(R.id.empty_search_result_block), "Ничего не найдено");
        // The progress indicator must not be left visible after the failed search.
        assertEquals(View.GONE, search.getView().findViewById(android.R.id.progress).getVisibility());
    }

    /**
     * Opens the tab through the menu and waits until its current fragment is the SearchFragment,
     * which is returned.
     */
    private static SearchFragment openSearch(TabsFragmentActivity tabs) {
        BackNavigationFragment tab = MembersRunner.openTab(tabs, "search");
        return MembersRunner.waitForCurrent(tabs, tab, SearchFragment.class);
    }

    /** The user types the text; the search starts once typing pauses. */
    private static void type(TabsFragmentActivity tabs, SearchFragment search, String text) {
        EditText edit = ((SearchTitleBar) search.getView().findViewById(R.id.titleBarContainer)).getSearchPatternEdit();
        edit.setText(text);
        // The 600 ms of frames advance the main looper's clock, so this relies on the app's typing
        // pause being shorter than that.
        MembersRunner.frames(tabs, 600);
    }
}
