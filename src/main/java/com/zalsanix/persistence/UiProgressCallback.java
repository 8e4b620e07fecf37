/*
 * Sends progress values from any thread to the activity's UI thread, where the subclass's
 * uiOnProgressChanged handles them.
 */
package com.zalsanix.persistence;

import android.app.Activity;

import com.google.common.base.Preconditions;

public abstract class UiProgressCallback {

  protected final Activity activity;

  protected UiProgressCallback(Activity activity) {
    this.activity = Preconditions.checkNotNull(activity);
  }

  public final void onProgressChanged(final int progress) {
    // If the caller is already on the UI thread, runOnUiThread runs the update at once instead of
    // posting it.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        uiOnProgressChanged(progress);
      }
    });
  }

  protected abstract void uiOnProgressChanged(int progress);

}
