/*
 * Fetches the current order list for the session. doCall sends an authorized GET carrying the
 * headers from createHttpHeaders, and parseResponse turns the body into Result.
 * createOrdersFromResult then checks the envelope and maps each list entry to an Order.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.Order;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetActiveOrdersTask extends AuthorizedWsTask<List<Order>> {

    public GetActiveOrdersTask(ProviderSettings providerSettings, CookieSource cookieSource) {
        super(providerSettings, cookieSource);
    }

    @Override
    protected List<Order> doCall() throws Exception {
        RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<String> response = restTemplate.exchange(getServiceUrl() +
                "/api/integration/GetCurrentOrderList",
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class);

        Result result = parseResponse(response, Result.class);
        return createOrdersFromResult(result);
    }


    private List<Order> createOrdersFromResult(final Result result) throws UnknownServerException {
        // If either flag shows the call did not succeed, the server's Message becomes the
        // exception text, and no orders are returned.
        if (!result.isDone || result.isError) {
            throw new UnknownServerException(result.message);
        }
        // An empty List from the server yields an empty result list.
        List<Order> orders = new ArrayList<>();

        for (OrderResult orderResult : result.list) {
            Order order = new Order();
            // Only the numeric Id is carried over, as a string, so Id 42 becomes "42"; every other
            // Order field is left unset.
            order.setId(orderResult.id.toString());
            orders.add(order);
        }

        return orders;
    }

    /**
     * ignoreUnknown lets the response carry extra fields without breaking parsing; apart from the
     * envelope, only List is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {
        @JsonProperty("List")
        List<OrderResult> list;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class OrderResult {

        @JsonProperty("Id")
        Integer id;

    }
}
