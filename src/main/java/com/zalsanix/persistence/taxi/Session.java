/*
 * Contract for a logged-in taxi session: login and discount are read directly, while every other
 * operation returns nothing and delivers its result or error later through the given
 * CompletionCallback.
 */
package com.zalsanix.persistence.taxi;

import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.Order;
import com.zalsanix.model.taxi.OrderState;
import com.zalsanix.model.taxi.PriceObject;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.CompletionCallback;
import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.util.List;

import ru.yandex.yandexmapkit.map.GeoCode;

public interface Session {
    String getLogin();

    /**
     * In TaxisSession this is null until the discount has been set.
     */
    BigDecimal getDiscount();

    void getAddress(CompletionCallback<Optional<Address>> callback, GeoCode geoCode);

    void getStreetObjects(CompletionCallback<List<StreetObject>> callback, String prefix);

    void getHouses(CompletionCallback<List<House>> callback, StreetObject streetObject, String prefix);

    void getActiveOrders(CompletionCallback<List<Order>> callback);

    void sendOrder(CompletionCallback<Order> callback, Order order);

    void getOrderState(CompletionCallback<OrderState> callback, String orderId);

    void getPrice(CompletionCallback<PriceObject> callback, Address from, Address to);

    /**
     * Void results carry no value; only completion or failure matters.
     */
    void sendRequestForDispatcherCall(CompletionCallback<Void> callback, String orderId);
}
