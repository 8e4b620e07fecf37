/*
 * Moves CompletionCallback results onto the UI thread. Each outcome is posted to a Handler on the
 * context's main looper and then passed to the overridable ui* methods, so subclasses can touch
 * views whatever thread the load finished on.
 */
package com.zalsanix.persistence;

import android.content.Context;
import android.os.Handler;

import com.google.common.base.Preconditions;

public abstract class UiCompletionCallback<T> implements CompletionCallback<T> {

  protected final Context context;
  protected final Handler handler;

  public UiCompletionCallback(Context context) {
    this.context = Preconditions.checkNotNull(context);
    this.handler = new Handler(context.getMainLooper());
  }

  @Override
  public final void loadingCompleted(final T result, final boolean fromServer) {
    // Posting means the UI method runs later, never inline, even when this is called on the main
    // thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        uiLoadingCompleted(result, fromServer);
      }
    });
  }

  @Override
  public final void loadingFailed(final Exception e) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        uiLoadingFailed(e);
      }
    });
  }

  /**
   * Default no-op; subclasses that ignore fromServer can override just this overload.
   */
  protected void uiLoadingCompleted(final T result) {
  }

  protected void uiLoadingCompleted(T result, boolean fromServer) {
    uiLoadingCompleted(result);
  }

  protected void uiLoadingFailed(Exception e) {
  }

}
