package com.zalsanix;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application as Robolectric creates it for the tests and the launcher (it takes "Test" + the manifest's class):
 * the device has no Google Play services, so binding their advertising-id service fails, as on such a device.
 */
public class TestCopApplication extends CopApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
