// Stand-in for the VK SDK's VKUIHelper: tracks the activity in front, on which the SDK's dialogs are shown.
// The stand-in signs in without an activity of its own, so there are no results to take.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity topActivity;

    private VKUIHelper() {
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    static Activity getTopActivity() {
        return topActivity;
    }
}
