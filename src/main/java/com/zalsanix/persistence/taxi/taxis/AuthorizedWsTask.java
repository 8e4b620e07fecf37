package com.zalsanix.persistence.taxi.taxis;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.google.common.base.Preconditions;

import org.springframework.http.HttpHeaders;

/**
 * Base for taxi service requests made within a session. The request headers carry the session
 * cookie taken from the cookie source at the time the headers are built, so a task resubmitted
 * after a new login sends the new cookie.
 */
public abstract class AuthorizedWsTask<T> extends PublicWsTask<T> {

    private final CookieSource cookieSource;

    public AuthorizedWsTask(ProviderSettings settings, CookieSource cookieSource) {
        super(settings);
        this.cookieSource = Preconditions.checkNotNull(cookieSource);
    }

    protected HttpHeaders createHttpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Cookie", cookieSource.getCookie());
        return headers;
    }
}
