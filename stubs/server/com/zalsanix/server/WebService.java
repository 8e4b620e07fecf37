package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsanix.server.StubServer.Reply;
import com.zalsanix.server.StubServer.Request;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the app's own web service (R.string.service_url): cities, the card, categories, members,
 * offers, events (called "actions" there) with their tickets, images, the objects synopsis, the change log,
 * the luxury price, taxi providers and services, and the reports the app sends (city, phone, push id, taxi order).
 */
class WebService {

    private static final String[] GEO_FIELDS = {
            "id", "geofenceMonitoringEnable", "geofenceMessage", "geofenceRadiusMeters", "latitude", "longitude"};

    private final StubData data;

    WebService(StubData data) {
        this.data = data;
    }

    Reply handle(Request r) {
        if (r.is("GET", "changelog", "list")) {
            return changeLog();
        } else if (r.is("GET", "city", "list")) {
            return cities();
        } else if (r.is("GET", "city", "search")) {
            return searchCities(Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude")));
        } else if (r.is("GET", "card", "register")) {
            return registerCard(r.param("deviceId") == null ? "" : r.param("deviceId"));
        } else if (r.is("POST", "card", "*", "city")) {
            return setCardCity(Integer.parseInt(r.segments[1]), r.intParam("cityId"));
        } else if (r.is("POST", "card", "*", "phone", "*")) {
            return reportPhone(Integer.parseInt(r.segments[1]), r.segments[3]);
        } else if (r.is("PUT", "card", "*", "push")) {
            return setPushId(Integer.parseInt(r.segments[1]), r.form.get("value"));
        } else if (r.is("GET", "category", "list")) {
            return categories(r.intParam("cityId"), r.param("type"), "true".equals(r.param("includeLuxury")));
        } else if (r.is("GET", "member", "list")) {
            return members(r);
        } else if (r.is("GET", "member", "objects-synopsis")) {
            return synopsis(r.intParam("cityId"), data.requestDate(r.param("date")));
        } else if (r.is("GET", "member", "*")) {
            return member(Integer.parseInt(r.segments[1]), cardNumber(r), data.requestDate(r.param("date")));
        } else if (r.is("GET", "member", "*", "vote") || r.is("GET", "member", "*", "unvote")) {
            return vote(Integer.parseInt(r.segments[1]), r.intParam("cardNumber"), r.segments[2].equals("vote"));
        } else if (r.is("GET", "offer", "list")) {
            return offers(r);
        } else if (r.is("GET", "offer", "list-by-member-ids")) {
            return offersOfMembers(ids(r.param("ids")), data.requestDate(r.param("date")));
        } else if (r.is("GET", "offer", "*")) {
            return offer(Integer.parseInt(r.segments[1]));
        } else if (r.is("GET", "action", "list")) {
            return events(r);
        } else if (r.is("GET", "action", "list-by-member-ids")) {
            return eventsOfMembers(ids(r.param("ids")), cardNumber(r), data.requestDate(r.param("date")));
        } else if (r.is("GET", "action", "*")) {
            return event(Integer.parseInt(r.segments[1]), cardNumber(r));
        } else if (r.is("GET", "image", "*")) {
            byte[] png = data.image(Integer.parseInt(r.segments[1]));
            return png == null ? null : Reply.png(png);
        } else if (r.is("GET", "luxury", "price")) {
            return luxuryPrice(r.intParam("card"));
        } else if (r.is("GET", "taxi", "provider")) {
            return taxiProvider(r.intParam("city"));
        } else if (r.is("GET", "taxi")) {
            return taxiServices(r.intParam("city"));
        } else if (r.is("POST", "taxi", "order")) {
            return reportTaxiOrder(r.form);
        }
        return null;
    }

    private static Integer cardNumber(Request r) {
        String number = r.param("cardNumber");
        return number == null || number.isEmpty() ? null : Integer.valueOf(number);
    }

    private static List<Integer> ids(String commaSeparated) {
        List<Integer> ids = new ArrayList<>();
        for (String id : commaSeparated.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids;
    }

    // ---- change log, cities, card ----

    private Reply changeLog() {
        ArrayNode list = data.mapper.createArrayNode();
        for (Map.Entry<String, Integer> version : data.versions.entrySet()) {
            list.addObject().put("entity", version.getKey()).put("version", version.getValue());
        }
        return Reply.json(list);
    }

    private Reply cities() {
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode city : data.cities) {
            list.add(cityJson(city));
        }
        return Reply.json(list);
    }

    /** The cities within 100 km of the point, nearest first (inactive ones too: the app picks an active one). */
    private Reply searchCities(final double latitude, final double longitude) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode city : data.cities) {
            if (distanceTo(city, latitude, longitude) < 100) {
                found.add(city);
            }
        }
        Collections.sort(found, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return Double.compare(distanceTo(a, latitude, longitude), distanceTo(b, latitude, longitude));
            }
        });
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode city : found) {
            list.add(cityJson(city));
        }
        return Reply.json(list);
    }

    private static double distanceTo(JsonNode city, double latitude, double longitude) {
        return StubData.distanceKm(city.get("latitude").asDouble(), city.get("longitude").asDouble(), latitude, longitude);
    }

    private ObjectNode cityJson(JsonNode city) {
        ObjectNode node = data.mapper.createObjectNode();
        node.set("id", city.get("id"));
        node.set("name", city.get("name"));
        node.set("latitude", city.get("latitude"));
        node.set("longitude", city.get("longitude"));
        node.set("active", city.get("active"));
        return node;
    }

    private Reply registerCard(String deviceId) {
        StubData.Card card = data.registerCard(deviceId);
        ObjectNode node = data.mapper.createObjectNode();
        node.put("number", card.number);
        node.put("deviceid", card.deviceId);
        node.put("blocked", data.blockedDeviceIds.contains(card.deviceId));
        node.put("barcodeId", card.barcodeId);
        node.put("qrcodeId", card.qrcodeId);
        node.put("luxury", card.luxury);
        return Reply.json(node);
    }

    private Reply setCardCity(int cardNumber, int cityId) {
        StubData.Card card = data.findCard(cardNumber);
        if (card == null || data.city(cityId) == null) {
            return null;
        }
        card.cityId = cityId;
        return Reply.text(200, "true");
    }

    private Reply reportPhone(int cardNumber, String phone) {
        if (data.findCard(cardNumber) == null) {
            return null;
        }
        Map<String, String> report = new LinkedHashMap<>();
        report.put("card", Integer.toString(cardNumber));
        report.put("phone", phone);
        data.phoneReports.add(report);
        return Reply.text(200, "true");
    }

    private Reply setPushId(int cardNumber, String pushId) {
        StubData.Card card = data.findCard(cardNumber);
        if (card == null) {
            return null;
        }
        card.pushId = pushId;
        return Reply.text(200, "true");
    }

    // ---- categories ----

    private Reply categories(int cityId, String type, boolean includeLuxury) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode category : data.categories) {
            if (category.get("cityId").asInt() == cityId && category.get("type").asText().equalsIgnoreCase(type)
                    && (includeLuxury || !category.path("luxury").asBoolean())) {
                found.add(category);
            }
        }
        sortByInt(found, "orderno", false);
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode category : found) {
            ObjectNode node = categoryJson(category, category.get("type").asText());
            if (category.has("subcategories")) {
                ArrayNode subcategories = node.putArray("subcategories");
                for (JsonNode sub : category.get("subcategories")) {
                    if (includeLuxury || !sub.get("luxury").asBoolean()) {
                        subcategories.add(categoryJson(sub, category.get("type").asText()));
                    }
                }
            }
            list.add(node);
        }
        return Reply.json(list);
    }

    private ObjectNode categoryJson(JsonNode category, String type) {
        ObjectNode node = data.mapper.createObjectNode();
        node.put("nodeType", category.has("subcategories") ? "composite" : "leaf");
        node.set("id", category.get("id"));
        node.set("name", category.get("name"));
        node.set("orderno", category.get("orderno"));
        node.put("type", type);
        node.set("thumbnailImage", data.imageNode(category.get("imageId").asInt()));
        if (!category.has("subcategories")) {
            node.set("luxury", category.get("luxury"));
        }
        return node;
    }

    // ---- members ----

    private Reply members(Request r) {
        Integer cardNumber = cardNumber(r);
        LocalDate date = data.requestDate(r.param("date"));
        List<JsonNode> found = new ArrayList<>();
        if (r.param("categoryId") != null) {
            Set<Integer> categoryIds = data.categoryIdsWithin(r.intParam("categoryId"));
            for (JsonNode member : data.members) {
                if (StubData.inCategories(member, categoryIds)) {
                    found.add(member);
                }
            }
        } else {
            int cityId = r.intParam("cityId");
            for (JsonNode member : data.members) {
                if (member.get("cityId").asInt() == cityId) {
                    found.add(member);
                }
            }
        }
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode member : found) {
            list.add(memberJson(member, cardNumber, date));
        }
        return Reply.json(list);
    }

    private Reply member(int id, Integer cardNumber, LocalDate date) {
        JsonNode member = StubData.byId(data.members, id);
        return member == null ? null : Reply.json(memberJson(member, cardNumber, date));
    }

    private ObjectNode memberJson(JsonNode member, Integer cardNumber, LocalDate date) {
        int id = member.get("id").asInt();
        ObjectNode node = geoJson(member);
        copy(member, node, "logoId", "categories", "imageIds", "cityId", "name", "description", "conditions",
                "discount", "luxuryDiscount", "website", "phone", "luxury");
        node.set("thumbnailImage", data.imageNode(member.get("thumbnailImageId").asInt()));
        boolean hasActions = false;
        for (JsonNode event : data.events) {
            hasActions |= event.get("memberId").asInt() == id && isCurrentEvent(event, date);
        }
        boolean hasOffers = false;
        for (JsonNode offer : data.offers) {
            hasOffers |= offer.get("memberId").asInt() == id && isCurrentOffer(offer, date);
        }
        node.put("hasActions", hasActions);
        node.put("hasOffers", hasOffers);
        Set<Integer> voters = votersOf(id);
        node.put("votesCount", member.get("votes").asInt() + voters.size());
        node.put("voted", cardNumber != null && voters.contains(cardNumber));
        node.set("addresses", addressesJson(member));
        return node;
    }

    private ArrayNode addressesJson(JsonNode member) {
        ArrayNode addresses = data.mapper.createArrayNode();
        for (JsonNode address : member.get("addresses")) {
            addresses.add(address.deepCopy());
        }
        return addresses;
    }

    private Set<Integer> votersOf(int memberId) {
        if (!data.votes.containsKey(memberId)) {
            data.votes.put(memberId, new HashSet<Integer>());
        }
        return data.votes.get(memberId);
    }

    /** Counted per card: "true" if this card's vote changed, "false" if it already was so. */
    private Reply vote(int memberId, int cardNumber, boolean vote) {
        if (StubData.byId(data.members, memberId) == null || data.findCard(cardNumber) == null) {
            return null;
        }
        Set<Integer> voters = votersOf(memberId);
        boolean changed = vote ? voters.add(cardNumber) : voters.remove(cardNumber);
        return Reply.text(200, Boolean.toString(changed));
    }

    // ---- offers ----

    private boolean isCurrentOffer(JsonNode offer, LocalDate date) {
        return !data.day(offer, "fromDay").isAfter(date) && !data.day(offer, "toDay").isBefore(date);
    }

    private Reply offers(Request r) {
        LocalDate date = data.requestDate(r.param("date"));
        boolean includeLuxury = "true".equals(r.param("includeLuxury"));
        Set<Integer> categoryIds = r.param("categoryId") == null ? null : data.categoryIdsWithin(r.intParam("categoryId"));
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode offer : data.offers) {
            boolean inList = categoryIds == null
                    ? offer.get("cityId").asInt() == r.intParam("cityId")
                    : StubData.inCategories(offer, categoryIds);
            if (inList && isCurrentOffer(offer, date) && (includeLuxury || !offer.get("luxury").asBoolean())) {
                found.add(offer);
            }
        }
        sortByInt(found, "orderno", true);
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode offer : found) {
            list.add(offerJson(offer));
        }
        return Reply.json(list);
    }

    private Reply offer(int id) {
        JsonNode offer = StubData.byId(data.offers, id);
        return offer == null ? null : Reply.json(offerJson(offer));
    }

    private Reply offersOfMembers(List<Integer> memberIds, LocalDate date) {
        ArrayNode list = data.mapper.createArrayNode();
        for (int memberId : memberIds) {
            ObjectNode entry = list.addObject();
            entry.put("memberId", memberId);
            ArrayNode offers = entry.putArray("offers");
            for (JsonNode offer : data.offers) {
                if (offer.get("memberId").asInt() == memberId && isCurrentOffer(offer, date)) {
                    offers.add(offerJson(offer));
                }
            }
        }
        return Reply.json(list);
    }

    private ObjectNode offerJson(JsonNode offer) {
        ObjectNode node = geoJson(offer);
        copy(offer, node, "memberId", "cityId", "categories", "discount", "description", "orderno", "luxury",
                "imageId", "website");
        node.put("from", data.day(offer, "fromDay").toString());
        node.put("to", data.day(offer, "toDay").toString());
        node.set("thumbnailImage", data.imageNode(offer.get("thumbnailImageId").asInt()));
        return node;
    }

    // ---- events ----

    /** Coupons: valid on the date; tickets and posters: the event day is the date or later. */
    private boolean isCurrentEvent(JsonNode event, LocalDate date) {
        if (event.get("type").asText().equals("coupon")) {
            return !data.day(event, "fromDay").isAfter(date) && !data.day(event, "toDay").isBefore(date);
        }
        return !data.day(event, "day").isBefore(date);
    }

    private Reply events(Request r) {
        LocalDate date = data.requestDate(r.param("date"));
        Set<String> types = new HashSet<>();
        types.add(r.param("type"));
        if ("ticket".equals(r.param("type")) && "true".equals(r.param("loadTicketsWithPosters"))) {
            types.add("poster");
        }
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode event : data.events) {
            if (event.get("cityId").asInt() == r.intParam("cityId") && types.contains(event.get("type").asText())
                    && isCurrentEvent(event, date)) {
                list.add(eventJson(event, cardNumber(r)));
            }
        }
        return Reply.json(list);
    }

    private Reply eventsOfMembers(List<Integer> memberIds, Integer cardNumber, LocalDate date) {
        ArrayNode list = data.mapper.createArrayNode();
        for (int memberId : memberIds) {
            ObjectNode entry = list.addObject();
            entry.put("memberId", memberId);
            ArrayNode actions = entry.putArray("actions");
            for (JsonNode event : data.events) {
                if (event.get("memberId").asInt() == memberId && isCurrentEvent(event, date)) {
                    actions.add(eventJson(event, cardNumber));
                }
            }
        }
        return Reply.json(list);
    }

    private Reply event(int id, Integer cardNumber) {
        JsonNode event = StubData.byId(data.events, id);
        return event == null ? null : Reply.json(eventJson(event, cardNumber));
    }

    /** An event with the tickets bought with this card. */
    private ObjectNode eventJson(JsonNode event, Integer cardNumber) {
        int id = event.get("id").asInt();
        ObjectNode node = geoJson(event);
        copy(event, node, "cityId", "name", "description", "ticketsNumber", "ticketPrice", "imageId", "memberId",
                "type", "address", "phone");
        node.put("soldTicketsNumber", event.get("soldTicketsNumber").asInt() + data.ticketsOfEvent(id));
        if (event.has("day")) {
            node.put("actionDatetime", data.day(event, "day") + " " + event.get("time").asText());
        }
        node.put("from", data.day(event, "fromDay").toString());
        node.put("to", data.day(event, "toDay").toString());
        node.set("thumbnailImage", data.imageNode(event.get("thumbnailImageId").asInt()));
        ArrayNode tickets = node.putArray("tickets");
        for (StubData.Ticket ticket : data.tickets) {
            if (ticket.eventId == id && cardNumber != null && ticket.cardNumber == cardNumber) {
                ObjectNode t = tickets.addObject();
                t.put("id", ticket.id);
                t.put("orderId", ticket.orderId);
                t.put("number", ticket.number);
                t.put("price", ticket.price);
                t.put("qrcodeId", ticket.qrcodeId);
            }
        }
        return node;
    }

    // ---- objects synopsis ----

    /** Members by category, current offers by category, current events by type; no empty groups. */
    private Reply synopsis(int cityId, LocalDate date) {
        Map<Integer, ArrayNode> membersByCategory = new LinkedHashMap<>();
        for (JsonNode member : data.members) {
            if (member.get("cityId").asInt() == cityId) {
                ObjectNode synopsis = geoJson(member);
                synopsis.set("addresses", addressesJson(member));
                for (JsonNode link : member.get("categories")) {
                    group(membersByCategory, link.get("categoryId").asInt()).add(synopsis);
                }
            }
        }
        Map<Integer, ArrayNode> offersByCategory = new LinkedHashMap<>();
        for (JsonNode offer : data.offers) {
            if (offer.get("cityId").asInt() == cityId && isCurrentOffer(offer, date)) {
                for (JsonNode link : offer.get("categories")) {
                    group(offersByCategory, link.get("categoryId").asInt()).add(geoJson(offer));
                }
            }
        }
        Map<String, ArrayNode> eventsByType = new LinkedHashMap<>();
        for (JsonNode event : data.events) {
            if (event.get("cityId").asInt() == cityId && isCurrentEvent(event, date)) {
                group(eventsByType, event.get("type").asText()).add(geoJson(event));
            }
        }
        ObjectNode node = data.mapper.createObjectNode();
        ArrayNode members = node.putArray("members");
        for (Map.Entry<Integer, ArrayNode> group : membersByCategory.entrySet()) {
            members.addObject().put("categoryId", group.getKey()).set("members", group.getValue());
        }
        ArrayNode offers = node.putArray("offers");
        for (Map.Entry<Integer, ArrayNode> group : offersByCategory.entrySet()) {
            offers.addObject().put("categoryId", group.getKey()).set("offers", group.getValue());
        }
        ArrayNode actions = node.putArray("actions");
        for (Map.Entry<String, ArrayNode> group : eventsByType.entrySet()) {
            actions.addObject().put("category", group.getKey()).set("actions", group.getValue());
        }
        return Reply.json(node);
    }

    private <K> ArrayNode group(Map<K, ArrayNode> groups, K key) {
        if (!groups.containsKey(key)) {
            groups.put(key, data.mapper.createArrayNode());
        }
        return groups.get(key);
    }

    // ---- luxury, taxi ----

    /** The luxury price of the card's city (the first city if the card has sent none). */
    private Reply luxuryPrice(int cardNumber) {
        StubData.Card card = data.findCard(cardNumber);
        if (card == null) {
            return null;
        }
        JsonNode city = card.cityId == null ? data.cities.get(0) : data.city(card.cityId);
        ObjectNode node = data.mapper.createObjectNode();
        node.put("price", city.get("luxuryPrice").floatValue());
        return Reply.json(node);
    }

    /** The city's taxi provider, or 204 (no body) if it has none. */
    private Reply taxiProvider(int cityId) {
        for (JsonNode provider : data.taxi.get("providers")) {
            if (provider.get("cityId").asInt() == cityId) {
                ObjectNode node = data.mapper.createObjectNode();
                node.set("codeName", provider.get("codeName"));
                node.set("discount", provider.get("discount"));
                node.set("logo", data.imageNode(provider.get("logoImageId").asInt()));
                return Reply.json(node);
            }
        }
        return Reply.empty(204);
    }

    private Reply taxiServices(int cityId) {
        ArrayNode list = data.mapper.createArrayNode();
        for (JsonNode service : data.taxi.get("services")) {
            if (service.get("cityId").asInt() == cityId) {
                ObjectNode node = list.addObject();
                copy(service, node, "id", "name", "phone");
            }
        }
        return Reply.json(list);
    }

    private Reply reportTaxiOrder(Map<String, String> form) {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("card", form.get("card"));
        report.put("phone", form.get("phone"));
        report.put("price", form.get("price"));
        data.taxiOrderReports.add(report);
        return Reply.text(200, "true");
    }

    // ---- JSON helpers ----

    private ObjectNode geoJson(JsonNode item) {
        ObjectNode node = data.mapper.createObjectNode();
        copy(item, node, GEO_FIELDS);
        return node;
    }

    private static void copy(JsonNode from, ObjectNode to, String... fields) {
        for (String field : fields) {
            if (from.has(field)) {
                to.set(field, from.get(field).deepCopy());
            }
        }
    }

    private static void sortByInt(List<JsonNode> items, final String field, final boolean descending) {
        Collections.sort(items, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                int result = Integer.compare(a.get(field).asInt(), b.get(field).asInt());
                return descending ? -result : result;
            }
        });
    }
}
