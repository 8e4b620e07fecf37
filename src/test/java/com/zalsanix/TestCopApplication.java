package com.zalsanix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;

/**
 * The application as Robolectric creates it for the tests and the launcher (it takes "Test" + the manifest's class):
 * the device has no Google Play services, so binding their advertising-id service fails, as on such a device.
 * On a device the app's external files folder is external storage/Android/data/package/files (made by
 * getExternalFilesDir, which the app calls at its start); Robolectric keeps that folder elsewhere, so it is made here.
 */
public class TestCopApplication extends CopApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files").mkdirs();
        super.onCreate();
    }
}
