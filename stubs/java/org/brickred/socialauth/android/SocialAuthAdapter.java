// Stand-in for SocialAuth's SocialAuthAdapter: a sign-in service without servers. authorize signs in to
// the provider at once and calls the DialogListener's onComplete with the provider's id; updateStatus
// logs the status and answers the listener with HTTP status 200. Callbacks run on the main thread.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class SocialAuthAdapter {

    private static final String TAG = "SocialAuthAdapter";
    private static final int HTTP_OK = 200;

    private final DialogListener dialogListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Provider currentProvider;

    public enum Provider {
        TWITTER;

        String getId() {
            return name().toLowerCase(Locale.US);
        }
    }

    public SocialAuthAdapter(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /** The stand-in shows no provider list, so the icon is not used. */
    public void addProvider(Provider provider, int iconResource) {
    }

    /** The stand-in signs in without a web page, so the callback address is not used. */
    public void addCallBack(Provider provider, String callbackUrl) {
    }

    public void authorize(Context context, final Provider provider) {
        currentProvider = provider;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("provider", provider.getId());
                dialogListener.onComplete(values);
            }
        });
    }

    public void updateStatus(String message, final SocialAuthListener<Integer> listener, boolean shareOption) {
        final String providerId = currentProvider.getId();
        Log.i(TAG, "status of " + providerId + ": " + message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExecute(providerId, HTTP_OK);
            }
        });
    }
}
