/*
 * Asks the taxi service, without a session, to send a PIN to a phone number. doCall sends a GET to
 * GetPin with the login as phoneNumber. It returns true once parseResponse has handled the body
 * without throwing.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.PublicWsTask;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Preconditions;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SendRequestForPasswordTask extends PublicWsTask<Boolean> {
    private String login;

    public SendRequestForPasswordTask(ProviderSettings settings, String login) {
        super(settings);
        // A null login fails here with NullPointerException, not later when the request is built.
        this.login = Preconditions.checkNotNull(login);
    }

    @Override
    protected Boolean doCall() throws Exception {
        ResponseEntity<String> response = createRestTemplate().exchange(getServiceUrl() + "/api/integration/GetPin?phoneNumber={login}",
                HttpMethod.GET, new HttpEntity<Void>(new HttpHeaders()), String.class, login);

        parseResponse(response, Result.class);
        return true;
    }

    /**
     * Unknown JSON fields are ignored, so extra fields in the reply do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {}
}
