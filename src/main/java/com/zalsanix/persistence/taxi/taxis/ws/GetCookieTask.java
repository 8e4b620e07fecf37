/*
 * Logs in with a phone number and code and returns the session cookie the server sets. doCall
 * sends a GET to LogIn with fixed browser-like headers. It then returns the first Set-Cookie
 * header value, or throws AuthorizationFailedException when the response has none.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import android.util.Log;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.PublicWsTask;
import com.zalsanix.persistence.taxi.taxis.exception.AuthorizationFailedException;
import com.google.common.base.Preconditions;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetCookieTask extends PublicWsTask<String> {
    private static final String TAG = "GetCookieTask";

    private static final String RESPONSE_HEADER_COOKIE = "Set-Cookie";
    private final String login;
    private final String password;

    public GetCookieTask(final ProviderSettings providerSettings,
                         final String login,
                         final String password) {
        super(providerSettings);
        // Both credentials must be non-null. checkNotNull throws NullPointerException at
        // construction, before any request is sent.
        this.login = Preconditions.checkNotNull(login);
        this.password = Preconditions.checkNotNull(password);
    }

    @Override
    protected String doCall() throws Exception {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/40.0.2214.115 Safari/537.36");
        requestHeaders.set("Content-Type", "text/plain; charset=utf-8");

        HttpEntity<?> dataEntity = new HttpEntity<Object>(requestHeaders);

        final RestTemplate restTemplate = createRestTemplate();
        // login and password fill {login} and {password} as URI variables, so RestTemplate expands
        // and encodes them into the query.
        ResponseEntity<String> response = restTemplate.exchange(
                getServiceUrl() + "/api/integration/LogIn?phone={login}&code={password}",
                HttpMethod.GET,
                dataEntity,
                String.class,
                login,
                password);

        final HttpHeaders headers = response.getHeaders();
        if (headers.containsKey(RESPONSE_HEADER_COOKIE)) {
            Log.v(TAG, "Taxis: cookie loaded successfully");
            // When the server sends several Set-Cookie values, only the first is returned.
            return headers.get(RESPONSE_HEADER_COOKIE).get(0);
        }
        // Reached only when the response has no Set-Cookie header at all.
        throw new AuthorizationFailedException("Set-Cookie not found in response header");
    }
}
