package com.zalsanix.members;

import android.widget.EditText;

import com.zalsanix.AppRunner;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.SearchTitleBar;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.R;
import com.zalsanix.search.SearchFragment;
import com.zalsanix.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreSearchTest {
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
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TabsFragmentActivity tabs = AppRunner.start();
        BackNavigationFragment tab = MembersRunner.openTab(tabs, "search");
        SearchFragment search = MembersRunner.waitForCurrent(tabs, tab, SearchFragment.class);
        MembersRunner.screenshot(tabs, "search0");
        System.out.println("EXPLORE texts " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        EditText edit = ((SearchTitleBar) search.getView().findViewById(R.id.titleBarContainer)).getSearchPatternEdit();
        edit.setText("кафе");
        MembersRunner.frames(tabs, 600);
        System.out.println("EXPLORE texts " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        MembersRunner.deliverLocationUntilCityKnown(tabs);
        MembersRunner.frames(tabs, 5000);
        System.out.println("EXPLORE texts " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        MembersRunner.screenshot(tabs, "search1");
        edit.setText("зззз");
        MembersRunner.frames(tabs, 1000);
        System.out.println("EXPLORE texts " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        MembersRunner.screenshot(tabs, "search2");
        edit.setText("");
        MembersRunner.frames(tabs, 1000);
        System.out.println("EXPLORE texts " + AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        MembersRunner.screenshot(tabs, "search3");
    }
}
