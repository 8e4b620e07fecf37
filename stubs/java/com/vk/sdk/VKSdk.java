// Stand-in for the VK SDK's VKSdk: a sign-in service without a server. authorize signs in at once and
// gives the listener a new token (on the main thread); wakeUpSession tells whether a session was signed
// in during this process.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

public class VKSdk {

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    private VKSdk() {
    }

    public static void initialize(VKSdkListener sdkListener, String applicationId) {
        listener = sdkListener;
        appId = applicationId;
    }

    public static void authorize(String... scope) {
        final VKAccessToken token = new VKAccessToken("vk-" + appId + "-" + System.currentTimeMillis(), scope);
        accessToken = token;
        final VKSdkListener currentListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentListener.onReceiveNewToken(token);
            }
        });
    }

    public static boolean wakeUpSession() {
        return accessToken != null;
    }
}
