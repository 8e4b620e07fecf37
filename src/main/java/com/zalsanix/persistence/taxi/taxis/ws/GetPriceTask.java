/*
 * Quotes a trip between two addresses. doCall asks GetPrice twice, first with isusediscount=false
 * and then with true, and stores the results as the plain price and the discounted price. Each
 * request builds its own RestTemplate and authorized headers. The from and to street and house
 * values go into the query through the inherited toArg.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.PriceObject;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetPriceTask extends AuthorizedWsTask<PriceObject> {

    private final Address from;

    private final Address to;

    public GetPriceTask(final ProviderSettings providerSettings,
                        final CookieSource cookieSource,
                        final Address from,
                        final Address to) {
        super(providerSettings, cookieSource);
        // Both addresses must be non-null, and getUrl reads their street and house objects.
        this.from = Preconditions.checkNotNull(from);
        this.to = Preconditions.checkNotNull(to);
    }

    @Override
    protected PriceObject doCall() throws Exception {
        PriceObject priceObject = new PriceObject();
        // The two requests run one after the other, so if the first throws, the discounted price
        // is never requested.
        priceObject.setPrice(getPrice(false));
        priceObject.setPriceWithDiscount(getPrice(true));

        return priceObject;
    }

    private BigDecimal getPrice(boolean isUseDiscount) throws IOException {

        final RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<String> response = restTemplate.exchange(getUrl(isUseDiscount),
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class);

        // Only Price is read. IsDone and IsError are not checked, so the value returned is
        // whatever Price parsed to.
        final Result result = parseResponse(response, Result.class);
        return result.price;
    }

    private String getUrl(boolean isUseDiscount) throws UnsupportedEncodingException {
        // The four address arguments are joined with "&" and the flag comes last, for example
        // ending in isusediscount=true for the discounted quote.
        return getServiceUrl() +
                "/api/integration/GetPrice?" +
                toArg("from", from.getStreetObject()) + "&" +
                toArg("from_house", from.getHouse()) + "&" +
                toArg("to", to.getStreetObject()) + "&" +
                toArg("to_house", to.getHouse()) + "&" +
                "isusediscount=" + Boolean.toString(isUseDiscount);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {

        @JsonProperty("Price")
        BigDecimal price;

    }
}
