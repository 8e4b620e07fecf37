/*
 * A completion callback that can also be told no loading is needed.
 */
package com.zalsanix.persistence.ws;

import com.zalsanix.persistence.CompletionCallback;

public interface WsCompletionCallback<T> extends CompletionCallback<T> {

    public void loadingIsNotRequired();

}
