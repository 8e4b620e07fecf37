/*
 * Abstract base for taxi service backends: it holds the settings, and subclasses log in
 * asynchronously, request a password, and save or restore a session through an Android Bundle.
 */
package com.zalsanix.persistence.taxi;

import android.os.Bundle;

import com.zalsanix.persistence.CompletionCallback;
import com.google.common.base.Preconditions;

public abstract class Provider {
    private final ProviderSettings settings;

    public Provider(ProviderSettings settings) {
        // Null settings throw NullPointerException here.
        this.settings = Preconditions.checkNotNull(settings);
    }

    public ProviderSettings getSettings() {
        return settings;
    }

    public abstract void startSession(CompletionCallback<Session> callback, String login, String password);

    public abstract void sendRequestForPassword(CompletionCallback<Boolean> callback, String login);

    public abstract void saveSession(Bundle bundle, Session session);

    public abstract Session restoreSession(Bundle bundle);
}
