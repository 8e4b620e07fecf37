/*
 * Receives the outcome of an asynchronous load: the result with a flag for whether it came from
 * the server, or the failure.
 */
package com.zalsanix.persistence;

public interface CompletionCallback<T> {

  void loadingCompleted(T result, boolean fromServer);

  void loadingFailed(Exception e);

}
