/*
 * Asks the taxi service, using the session cookies, for a dispatcher call-back, optionally about
 * one order. doCall sends a GET to the CallMe endpoint and passes the body to parseResponse, then
 * returns nothing.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.google.common.base.Strings;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SendRequestForDispatcherCallTask extends AuthorizedWsTask<Void> {
    private String orderId;

    public SendRequestForDispatcherCallTask(ProviderSettings settings, CookieSource cookieSource, String orderId) {
        super(settings, cookieSource);
        this.orderId = orderId;
    }

    @Override
    protected Void doCall() throws Exception {
        ResponseEntity<String> response;

        // A null or empty order id sends the bare endpoint. Otherwise the id fills the {orderId}
        // URI template variable, which RestTemplate URL-encodes.
        if (Strings.isNullOrEmpty(orderId)) {
            response = createRestTemplate().exchange(getServiceUrl() + "/api/integration/CallMe", HttpMethod.GET,
                    new HttpEntity<Void>(createHttpHeaders()), String.class);
        } else {
            response = createRestTemplate().exchange(getServiceUrl() + "/api/integration/CallMe?id={orderId}", HttpMethod.GET,
                    new HttpEntity<Void>(createHttpHeaders()), String.class, Strings.nullToEmpty(orderId));
        }

        // The parsed Result is not used. The call is kept so that parseResponse still handles the
        // response.
        parseResponse(response, Result.class);
        return null;
    }

    private static class Result extends BaseWsResult {}
}
