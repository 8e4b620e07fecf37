package com.zalsanix.persistence.taxi.taxis;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.google.common.base.Preconditions;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Base for taxi service requests that need no session. Replies are read as text and parsed by
 * parseResponse.
 */
public abstract class PublicWsTask<T> extends BaseWsTask<T> {

    private final ProviderSettings settings;

    public PublicWsTask(ProviderSettings settings) {
        this.settings = Preconditions.checkNotNull(settings);
    }

    protected RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(settings.getConnectTimeoutMs());
        requestFactory.setReadTimeout(settings.getReadTimeoutMs());

        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A 401 is returned as a response instead of thrown, so parseResponse can turn it into
        // AuthorizationFailedException and the session logs in again. Other 4xx and 5xx still
        // throw.
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            protected boolean hasError(HttpStatus statusCode) {
                return statusCode != HttpStatus.UNAUTHORIZED && super.hasError(statusCode);
            }
        });
        return restTemplate;
    }

    protected String getServiceUrl() {
        return settings.getTaxiServiceUrl();
    }
}
