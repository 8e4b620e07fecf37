package com.zalsanix.persistence;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.common.base.Preconditions;

/**
 * Reposts both outcomes to the main looper, like UiCompletionCallback, and hands them to the ui
 * methods only while the fragment is added to its activity. An outcome that arrives after the
 * fragment was removed is dropped.
 */
public abstract class FragmentCompletionCallback<T> implements CompletionCallback<T> {

    private final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FragmentCompletionCallback(Fragment fragment) {
        this.fragment = Preconditions.checkNotNull(fragment);
    }

    @Override
    public final void loadingCompleted(final T result, final boolean fromServer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    uiLoadingCompleted(result, fromServer);
                }
            }
        });
    }

    @Override
    public final void loadingFailed(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    uiLoadingFailed(e);
                }
            }
        });
    }

    protected abstract void uiLoadingCompleted(T result, boolean fromServer);

    protected void uiLoadingFailed(Exception e) {
    }
}
