package com.zalsanix;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsanix.server.StubServer;

import org.junit.After;
import org.junit.Before;

/**
 * A test of the app on a new device against a new web-service replacement: each test starts with the device's own,
 * empty database (ORMLite keeps its helper in a static field, which Robolectric keeps between the tests of a class)
 * and with the server's state read anew from its data files.
 */
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        OpenHelperManager.setHelper(null);
        server = StubServer.start(AppRunner.servicePort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
