/*
 * Adds the web-service "no loading required" signal to the UI completion callback. The signal is
 * passed to the subclass through the inherited handler.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;

import com.zalsanix.persistence.UiCompletionCallback;

public abstract class UiWsCompletionCallback<T> extends UiCompletionCallback<T> implements WsCompletionCallback<T> {

    public UiWsCompletionCallback(final Context context) {
        super(context);
    }

    @Override
    public void loadingIsNotRequired() {
        // Posting through the handler runs the subclass hook on the thread the handler is bound
        // to, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                uiLoadingIsNotRequired();
            }
        });
    }

    protected abstract void uiLoadingIsNotRequired();

}
