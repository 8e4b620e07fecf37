/*
 * Places an order on the server. getUrl packs the pickup and destination streets and houses, the
 * pickup porch and the description into an AddOrder query. doCall sends it with the session
 * headers and writes the server's new Id back into the same Order, which it returns.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.Order;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class SendOrderTask extends AuthorizedWsTask<Order> {
    private Order order;

    public SendOrderTask(final ProviderSettings providerSettings,
                         final CookieSource cookieSource,
                         final Order order) {
        super(providerSettings, cookieSource);
        // The order must be non-null. getUrl also reads its from and to addresses, and their
        // street and house objects.
        this.order = Preconditions.checkNotNull(order);
    }

    @Override
    protected Order doCall() throws Exception {
        final RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<String> response = restTemplate.exchange(getUrl(),
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class,
                Strings.nullToEmpty(order.getDescription()));

        final Result result = parseResponse(response, Result.class);

        // IsDone and IsError are not checked. The numeric Id becomes the order id string, so 105
        // gives "105".
        String id = Integer.toString(result.id);
        // The caller's Order object is changed in place, so it holds the id even if the return
        // value is ignored.
        order.setId(id);
        return order;
    }

    private String getUrl() {
        // The pickup porch is sent as flat, and a null porch becomes an empty value. isusediscount
        // is always true for new orders.
        return getServiceUrl() +
                "/api/integration/AddOrder?" +
                toArg("from", order.getFrom().getStreetObject()) + "&" +
                toArg("from_house", order.getFrom().getHouse()) + "&" +
                toArg("to", order.getTo().getStreetObject()) + "&" +
                toArg("to_house", order.getTo().getHouse()) + "&" +
                "flat=" + Strings.nullToEmpty(order.getFrom().getPorch()) + "&" +
                // The description fills {descr}, so RestTemplate encodes it into the query.
                "descr={descr}" +
                "&isusediscount=" + Boolean.toString(true);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {

        @JsonProperty("Id")
        Integer id;
    }
}
