/*
 * Reads the session's discount from GetDiscount. doCall returns 100 minus Value times 100, so a
 * Value of 0.9 gives 10.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetDiscountTask extends AuthorizedWsTask<BigDecimal> {
    public GetDiscountTask(final ProviderSettings providerSettings,
                           final CookieSource cookieSource) {
        super(providerSettings, cookieSource);
    }


    @Override
    protected BigDecimal doCall() throws Exception {
        final RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<String> response = restTemplate.exchange(getUrl(),
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class);

        final Result result = parseResponse(response, Result.class);
        // Only Type 1 is understood, and any other type throws instead of returning a number.
        // IsDone and IsError are not checked here.
        if (result.type != 1) throw new RuntimeException("Unknown discount type");
        BigDecimal hundred = new BigDecimal(100);
        // Example: Value 0.85 gives 100 - 85.00 = 15.00, and Value 1 gives 0. BigDecimal keeps the
        // arithmetic exact.
        return hundred.subtract(result.value.multiply(hundred));
    }

    private String getUrl() {
        return getServiceUrl() +
                "/api/integration/GetDiscount";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {
        @JsonProperty("Type")
        Integer type;

        @JsonProperty("Value")
        BigDecimal value;
    }
}
