/*
 * Builds the current state of one order from up to two authorized requests. UpdateOrderInfo
 * supplies the status code, price, car id and arrival data. UpdateCarInfo supplies the car's
 * status and description, but it is called only when CarId is positive. getOrderStatus combines
 * both into an OrderStatus, and doCall adds the price and an arrival time worked out from
 * DateArrive and TimeToMeetId. Both requests share one RestTemplate, and the order request must
 * come first because the car request needs its CarId.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.CarInfo;
import com.zalsanix.model.taxi.OrderState;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.AuthorizedWsTask;
import com.zalsanix.persistence.taxi.taxis.CookieSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetOrderStateTask extends AuthorizedWsTask<OrderState> {
    /**
     * Not null-checked; it fills {orderId} in the UpdateOrderInfo query.
     */
    private final String orderId;

    public GetOrderStateTask(final ProviderSettings providerSettings,
                             final CookieSource cookieSource,
                             final String orderId) {
        super(providerSettings, cookieSource);
        this.orderId = orderId;
    }

    @Override
    protected OrderState doCall() throws Exception {
        final RestTemplate restTemplate = createRestTemplate();
        final OrderInfoResult orderInfoResult = getOrderInfo(restTemplate);

        final CarInfoResult carInfoResult;
        final CarInfo carInfo;
        // CarId is a primitive int, so a missing CarId parses as 0. That skips the car request and
        // leaves carInfo and carInfoResult null.
        if (orderInfoResult.order.carId > 0) {
            carInfoResult = getCarInfo(restTemplate, Integer.toString(orderInfoResult.order.carId));
            carInfo = new CarInfo();
            carInfo.setId(Integer.toString(orderInfoResult.order.carId));
            // The description is the Message field of the car response. Neither response's IsDone
            // or IsError is checked in this task.
            carInfo.setDescription(carInfoResult.message);
        } else {
            carInfoResult = null;
            carInfo = null;
        }

        final OrderState orderState = new OrderState();

        orderState.setCarInfo(carInfo);
        // carInfoResult may be null here, and getOrderStatus allows for that when the state is 1.
        orderState.setStatus(getOrderStatus(orderInfoResult, carInfoResult));
        // Sum is copied as parsed, with no rounding or checks.
        orderState.setPrice(orderInfoResult.order.price);
        // The arrival time stays unset when TimeToMeetId is missing, 0 or below, or when DateArrive
        // was missing or unparseable. TimeToMeetId 3 adds 15 minutes to DateArrive.
        if (orderInfoResult.order.timeToMeetId != null && orderInfoResult.order.timeToMeetId > 0
                && orderInfoResult.order.creationDate != null) {
            // Each TimeToMeetId step counts as five minutes
            orderState.setArrivalTime(DateUtils.addMinutes(
                    orderInfoResult.order.creationDate,
                    orderInfoResult.order.timeToMeetId * 5));
        }

        return orderState;
    }

    /**
     * Returns the parsed envelope, whose order fields sit under its Order property.
     */
    private GetOrderStateTask.OrderInfoResult getOrderInfo(RestTemplate restTemplate)
            throws IOException {
        ResponseEntity<String> response = restTemplate.exchange(
                getServiceUrl() + "/api/integration/UpdateOrderInfo?id={orderId}",
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class,
                orderId);

        return parseResponse(response, GetOrderStateTask.OrderInfoResult.class);
    }

    /**
     * carId fills {id} in the query. The result is read for StatusInt and Message.
     */
    private GetOrderStateTask.CarInfoResult getCarInfo(RestTemplate restTemplate, String carId)
            throws IOException {
        ResponseEntity<String> response = restTemplate.exchange(
                getServiceUrl() + "/api/integration/UpdateCarInfo?carId={id}",
                HttpMethod.GET,
                new HttpEntity<Object>(createHttpHeaders()),
                String.class,
                carId);

        return parseResponse(response, GetOrderStateTask.CarInfoResult.class);
    }

    private OrderState.OrderStatus getOrderStatus(GetOrderStateTask.OrderInfoResult orderResult,
                                                  GetOrderStateTask.CarInfoResult carResult) {
        OrderState.OrderStatus orderStatus;
        // StateInt decides the status. Only state 1 also looks at the car response.
        switch (orderResult.order.state) {
            case 0:
                orderStatus = OrderState.OrderStatus.NEW;
                break;
            case 1:
                // While the order is taken, car StatusInt 7 is reported as WAIT_CLIENT. With no car
                // yet the order stays TAKEN.
                if (carResult != null && carResult.carStatus == 7) {
                    orderStatus = OrderState.OrderStatus.WAIT_CLIENT;
                } else {
                    orderStatus = OrderState.OrderStatus.TAKEN;
                }
                break;
            case 2:
                orderStatus = OrderState.OrderStatus.IN_PROGRESS;
                break;
            case 3:
                orderStatus = OrderState.OrderStatus.ENDED;
                break;
            default:
                // Any code outside 0 to 3 throws, so an unexpected server state fails the whole
                // call instead of falling back to a default.
                throw new RuntimeException("unknown order status");
        }
        return orderStatus;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class OrderInfoResult extends BaseWsResult {
        @JsonProperty("Order")
        Order order;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class CarInfoResult extends BaseWsResult {
        @JsonProperty("StatusInt")
        Integer carStatus;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Order {
        @JsonProperty("Id")
        Integer id;

        /**
         * The custom deserializer below turns an unparseable DateArrive into null instead of
         * failing the whole response.
         */
        @JsonProperty("DateArrive")
        @JsonDeserialize(using = CustomJsonDateDeserializer.class)
        Date creationDate;

        @JsonProperty("CarId")
        int carId;

        @JsonProperty("StateInt")
        Integer state;

        @JsonProperty("Sum")
        BigDecimal price;

        @JsonProperty("TimeToMeetId")
        Integer timeToMeetId;
    }

    /**
     * Parses DateArrive text with the pattern yyyy-MM-dd kk:mm, in the device's default time zone.
     */
    private static class CustomJsonDateDeserializer extends JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonParser jsonparser,
                                DeserializationContext deserializationcontext)
                throws IOException {
            // A new formatter is made for each call, so the non-thread-safe SimpleDateFormat is
            // never shared. kk reads the hour as 1 to 24.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm");
            String date = jsonparser.getText();
            try {
                // parse reads only as much text as the pattern needs, so anything after the
                // minutes is ignored.
                return format.parse(date);
            } catch (Exception e) {
                // Any parse failure yields null, and doCall then sets no arrival time.
                return null;
            }
        }

    }


}
