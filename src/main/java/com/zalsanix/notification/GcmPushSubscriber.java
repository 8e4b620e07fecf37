package com.zalsanix.notification;

import android.content.Context;
import android.util.Log;

import com.zalsanix.R;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.ws.WsCompletionCallback;
import com.zalsanix.utils.Utils;

/**
 * Subscribes the card to push notifications: the device is registered with GCM under the app's
 * sender id and the registration id is sent to the server for the card.
 */
public class GcmPushSubscriber {

    private static final String TAG = "GcmPushSubscriber";

    private final Context context;
    private final IDataLoader dataLoader;

    public GcmPushSubscriber(Context context, IDataLoader dataLoader) {
        this.context = context;
        this.dataLoader = dataLoader;
    }

    public void subscribe() {
        dataLoader.registerAndSendGcmPushRegistrationId(Utils.getCardNumber(context),
                context.getString(R.string.gcm_sender_id), new WsCompletionCallback<String>() {
                    @Override
                    public void loadingIsNotRequired() {
                        // nothing to do
                    }

                    @Override
                    public void loadingCompleted(String registrationId, boolean fromServer) {
                        Log.d(TAG, "subscribed to push notifications: " + registrationId);
                    }

                    @Override
                    public void loadingFailed(Exception e) {
                        Log.w(TAG, "subscription to push notifications failed", e);
                    }
                });
    }
}
