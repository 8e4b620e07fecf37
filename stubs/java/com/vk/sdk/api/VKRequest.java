// Stand-in for the VK SDK's VKRequest: a call of a VK API method. There is no VK server here: the call is
// logged and answered as done, on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VKRequest {

    private static final String TAG = "VKRequest";

    private final String methodName;
    private final VKParameters parameters;

    VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        Log.i(TAG, methodName + " " + parameters);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new VKResponse());
            }
        });
    }

    public abstract static class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
