package com.zalsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalsanix.model.Card;
import com.zalsanix.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher registers the card against the replacement and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void startOpensTheMainScreenWithTheRegisteredCard() throws Exception {
        TabsFragmentActivity tabs = AppRunner.start();
        Card card = (Card) tabs.getIntent().getSerializableExtra("card");
        assertNotNull(card);
        System.out.println(AppRunner.visibleTexts(tabs.getWindow().getDecorView()));
        AppRunner.screenshot(tabs.getWindow().getDecorView(), new java.io.File("target/screenshots/start.png"));
    }
}
