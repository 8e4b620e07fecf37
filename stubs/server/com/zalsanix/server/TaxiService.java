package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsanix.server.StubServer.Reply;
import com.zalsanix.server.StubServer.Request;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A stand-in for the taxi service (R.string.taxis_service_url, paths /api/integration/...): PIN by "SMS"
 * (written to System.out), log-in with a session cookie, the client's discount (none for the phones in
 * phonesWithoutDiscount), street and house search, price, orders that move through their states as they are
 * polled, the car, and the call-back request. Replies carry the service's envelope IsError / IsDone / Message.
 * For tests: the calls made, sessions that expire, replies that fail.
 */
class TaxiService {

    private static final String SESSION_COOKIE = "session";

    /** The order's steps (NEW, TAKEN, WAIT_CLIENT, IN_PROGRESS, ENDED); each UpdateOrderInfo poll after the first moves it one step on. */
    private static final int NEW = 0;
    private static final int WAIT_CLIENT = 2;
    private static final int ENDED = 4;

    private final StubData data;
    private final Random random = new Random();
    /** phone -> the last PIN sent */
    private final Map<String, String> pins = new HashMap<>();
    /** session token -> phone */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<String> callMeRequests = new ArrayList<>();
    private int nextOrderId = 5001;
    /** the order of the last UpdateOrderInfo: UpdateCarInfo follows it in the same poll */
    private Order lastPolled;
    /** call name -> how many of its next replies are errors (set by tests) */
    private final Map<String, Integer> failures = new HashMap<>();
    /** "CallName status" of each request, in order */
    private final List<String> calls = new ArrayList<>();

    private static class Order {
        int id;
        String phone;
        BigDecimal price;
        Date created;
        int step = NEW;
        boolean polled;
        JsonNode car;
    }

    TaxiService(StubData data) {
        this.data = data;
    }

    String getPin(String phone) {
        return pins.get(phone);
    }

    List<String> getCallMeRequests() {
        return new ArrayList<>(callMeRequests);
    }

    List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** The service forgets its sessions (their cookies expire); the PINs stay valid. */
    void expireSessions() {
        sessions.clear();
    }

    /** The next replies to the call are errors (IsError true, IsDone false). */
    void failCalls(String name, int times) {
        failures.put(name, times);
    }

    Reply handle(Request r) {
        String name = r.segments.length == 3 && r.method.equals("GET") ? r.segments[2] : "";
        Integer failing = failures.get(name);
        Reply reply;
        if (failing != null && failing > 0) {
            failures.put(name, failing - 1);
            reply = Reply.json(envelope(false, "Сервис временно недоступен"));
        } else {
            reply = answer(name, r);
        }
        calls.add(name + " " + (reply == null ? 404 : reply.status));
        return reply;
    }

    private Reply answer(String name, Request r) {
        if (name.equals("GetPin")) {
            return getPin(r);
        } else if (name.equals("LogIn")) {
            return logIn(r);
        } else if (name.equals("GetFilteredAddressData")) {
            return streets(r.param("query"));
        } else if (name.equals("GetFilteredHouseData")) {
            return houses(r.param("query"), r.param("parent_id"));
        }
        String phone = sessions.get(r.cookie(SESSION_COOKIE));
        boolean authorized = name.equals("GetDiscount") || name.equals("GetCurrentOrderList") || name.equals("GetPrice")
                || name.equals("AddOrder") || name.equals("UpdateOrderInfo") || name.equals("UpdateCarInfo")
                || name.equals("CallMe");
        if (!authorized) {
            return null;
        } else if (phone == null) {
            return Reply.json(401, envelope(false, "Требуется авторизация"));
        } else if (name.equals("GetDiscount")) {
            ObjectNode reply = envelope(true, "");
            reply.put("Type", 1);
            reply.put("Value", discountValue(phone));
            return Reply.json(reply);
        } else if (name.equals("GetCurrentOrderList")) {
            return currentOrders(phone);
        } else if (name.equals("GetPrice")) {
            return price(r, phone);
        } else if (name.equals("AddOrder")) {
            return addOrder(r, phone);
        } else if (name.equals("UpdateOrderInfo")) {
            return orderInfo(r.intParam("id"));
        } else if (name.equals("UpdateCarInfo")) {
            return carInfo(r.intParam("carId"));
        } else {
            callMeRequests.add(r.param("id") == null ? "" : r.param("id"));
            System.out.println("[taxi service] call back requested by " + phone
                    + (r.param("id") == null ? "" : " about order " + r.param("id")));
            return Reply.json(envelope(true, "Диспетчер перезвонит вам"));
        }
    }

    private ObjectNode envelope(boolean done, String message) {
        ObjectNode node = data.mapper.createObjectNode();
        node.put("IsError", !done);
        node.put("IsDone", done);
        node.put("Message", message);
        return node;
    }

    // ---- PIN and session ----

    private Reply getPin(Request r) {
        String phone = r.param("phoneNumber");
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        System.out.println("[taxi service] SMS to " + phone + ": код для входа " + pin);
        return Reply.json(envelope(true, "Код отправлен по SMS"));
    }

    private Reply logIn(Request r) {
        String phone = r.param("phone");
        String code = r.param("code");
        if (code == null || !code.equals(pins.get(phone))) {
            return Reply.json(envelope(false, "Неверный код"));
        }
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(token, phone);
        Reply reply = Reply.json(envelope(true, ""));
        reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; path=/; HttpOnly");
        return reply;
    }

    // ---- streets, houses, price ----

    /** Streets ("1-..." ids) and objects whose name contains the text, case aside. */
    private Reply streets(String query) {
        String text = query.trim().toLowerCase();
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode street : data.taxi.get("streets")) {
            if (street.get("name").asText().toLowerCase().contains(text)) {
                list.addObject().put("Id", street.get("id").asText()).put("Name", street.get("name").asText());
            }
        }
        for (JsonNode object : data.taxi.get("objects")) {
            if (object.get("name").asText().toLowerCase().contains(text)) {
                list.addObject().put("Id", object.get("id").asText()).put("Name", object.get("name").asText());
            }
        }
        ObjectNode reply = envelope(true, "");
        reply.set("List", list);
        return Reply.json(reply);
    }

    /**
     * The street's house numbers that start with the text. The parent is a street id, or "1-yandex NAME" for a
     * street that the map's geocoder found: then the houses come as "NAME, NUMBER".
     */
    private Reply houses(String query, String parentId) {
        boolean geocoded = parentId.startsWith("1-yandex ");
        JsonNode street = geocoded ? streetByName(parentId.substring("1-yandex ".length())) : streetById(parentId);
        if (street == null) {
            return Reply.json(envelope(false, "Улица не найдена"));
        }
        String text = query.trim().toLowerCase();
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode house : street.get("houses")) {
            String number = house.get("number").asText();
            if (number.toLowerCase().startsWith(text)) {
                list.add(geocoded ? street.get("name").asText() + ", " + number : number);
            }
        }
        ObjectNode reply = envelope(true, "");
        reply.set("List", list);
        return Reply.json(reply);
    }

    private JsonNode streetById(String id) {
        for (JsonNode street : data.taxi.get("streets")) {
            if (street.get("id").asText().equals(id)) {
                return street;
            }
        }
        return null;
    }

    private JsonNode streetByName(String name) {
        for (JsonNode street : data.taxi.get("streets")) {
            if (street.get("name").asText().equalsIgnoreCase(name.trim())) {
                return street;
            }
        }
        return null;
    }

    /**
     * The point of an address: an object's own, or the street's house (the street's first house if the house is
     * not given or not known); null if the street or object is unknown. Streets of the geocoder come as
     * "1-yandex>NAME".
     */
    private double[] point(String streetOrObject, String houseNumber) {
        if (streetOrObject == null) {
            return null;
        }
        for (JsonNode object : data.taxi.get("objects")) {
            if (object.get("id").asText().equals(streetOrObject)) {
                return new double[] {object.get("latitude").asDouble(), object.get("longitude").asDouble()};
            }
        }
        JsonNode street = streetOrObject.startsWith("1-yandex>")
                ? streetByName(streetOrObject.substring("1-yandex>".length()))
                : streetById(streetOrObject);
        if (street == null) {
            return null;
        }
        JsonNode found = street.get("houses").get(0);
        for (JsonNode house : street.get("houses")) {
            if (house.get("number").asText().equalsIgnoreCase(houseNumber == null ? "" : houseNumber.trim())) {
                found = house;
            }
        }
        return new double[] {found.get("latitude").asDouble(), found.get("longitude").asDouble()};
    }

    /** The client's price factor: 1 (no discount) for the phones in phonesWithoutDiscount, else discountValue. */
    private BigDecimal discountValue(String phone) {
        for (JsonNode without : data.taxi.path("phonesWithoutDiscount")) {
            if (without.asText().equals(phone)) {
                return BigDecimal.ONE;
            }
        }
        return data.taxi.get("discountValue").decimalValue();
    }

    /** The tariff on the straight-line distance; with the client's discount if isusediscount=true. Null if an address is unknown. */
    private BigDecimal computePrice(Request r, String phone) {
        double[] from = point(r.param("from"), r.param("from_house"));
        double[] to = point(r.param("to"), r.param("to_house"));
        if (from == null || to == null) {
            return null;
        }
        JsonNode tariff = data.taxi.get("tariff");
        double km = StubData.distanceKm(from[0], from[1], to[0], to[1]);
        BigDecimal price = BigDecimal.valueOf(Math.max(tariff.get("minimum").asDouble(),
                tariff.get("baseFare").asDouble() + tariff.get("perKm").asDouble() * km));
        if ("true".equals(r.param("isusediscount"))) {
            price = price.multiply(discountValue(phone));
        }
        return price.setScale(0, RoundingMode.HALF_UP);
    }

    private Reply price(Request r, String phone) {
        BigDecimal price = computePrice(r, phone);
        if (price == null) {
            return Reply.json(envelope(false, "Адрес не найден"));
        }
        ObjectNode reply = envelope(true, "");
        reply.put("Price", price);
        return Reply.json(reply);
    }

    // ---- orders ----

    private Reply addOrder(Request r, String phone) {
        BigDecimal price = computePrice(r, phone);
        if (price == null) {
            return Reply.json(envelope(false, "Адрес не найден"));
        }
        Order order = new Order();
        order.id = nextOrderId++;
        order.phone = phone;
        order.price = price;
        order.created = new Date();
        JsonNode cars = data.taxi.get("cars");
        order.car = cars.get(order.id % cars.size());
        orders.put(order.id, order);
        System.out.println("[taxi service] order " + order.id + " from " + r.param("from") + " " + r.param("from_house")
                + " to " + r.param("to") + " " + r.param("to_house") + ", " + price + " руб.");
        ObjectNode reply = envelope(true, "Заказ принят");
        reply.put("Id", order.id);
        return Reply.json(reply);
    }

    private Reply currentOrders(String phone) {
        ArrayNode list = data.mapper.createArrayNode();
        for (Order order : orders.values()) {
            if (order.phone.equals(phone) && order.step != ENDED) {
                list.addObject().put("Id", order.id);
            }
        }
        ObjectNode reply = envelope(true, "");
        reply.set("List", list);
        return Reply.json(reply);
    }

    /** The order's state: NEW on the first poll, then one step further on each poll until ENDED. */
    private Reply orderInfo(int id) {
        Order order = orders.get(id);
        if (order == null) {
            return Reply.json(envelope(false, "Заказ не найден"));
        }
        if (order.polled && order.step < ENDED) {
            order.step++;
        }
        order.polled = true;
        lastPolled = order;
        int[] stateInt = {0, 1, 1, 2, 3};
        ObjectNode info = data.mapper.createObjectNode();
        info.put("Id", order.id);
        info.put("DateArrive", new SimpleDateFormat("yyyy-MM-dd kk:mm").format(order.created));
        info.put("CarId", order.step == NEW ? 0 : order.car.get("id").asInt());
        info.put("StateInt", stateInt[order.step]);
        info.put("Sum", order.price);
        info.put("TimeToMeetId", order.step == NEW ? 0 : order.car.get("timeToMeetId").asInt());
        ObjectNode reply = envelope(true, "");
        reply.set("Order", info);
        return Reply.json(reply);
    }

    /** The car's description (as Message) and status: 7 while it waits for the client. */
    private Reply carInfo(int carId) {
        for (JsonNode car : data.taxi.get("cars")) {
            if (car.get("id").asInt() == carId) {
                boolean waiting = lastPolled != null && lastPolled.car == car && lastPolled.step == WAIT_CLIENT;
                ObjectNode reply = envelope(true, car.get("description").asText());
                reply.put("StatusInt", waiting ? 7 : 1);
                return Reply.json(reply);
            }
        }
        return Reply.json(envelope(false, "Машина не найдена"));
    }
}
