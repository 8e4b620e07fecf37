// Stand-in for Google Play services' GoogleCloudMessaging: register answers a registration id made from
// the package name and the sender ids, the same for the same arguments.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return "gcm-" + context.getPackageName() + "-" + TextUtils.join("-", senderIds);
    }
}
