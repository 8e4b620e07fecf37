package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The data of the stand-in services: read from the JSON files and PNG images on the class path under
 * /stubs/ (stubs/data in the source tree), plus what the requests change (cards, tickets, votes, reports).
 * Dates in the files are day offsets from today (fromDay, toDay, day), so the data stays valid on any day.
 * Files: cities, changelog (entity versions), categories (subcategories nested in their composite), members,
 * offers, events, cards (cards already registered per device id, with the tickets bought with them; the
 * device ids that are blocked), taxi (providers and taxi services per city; the taxi service's streets,
 * houses, objects, cars, tariff and discount), images/{id}.png.
 */
class StubData {

    final ObjectMapper mapper = new ObjectMapper();

    final ArrayNode cities;
    final ArrayNode categories;
    final ArrayNode members;
    final ArrayNode offers;
    final ArrayNode events;
    final JsonNode taxi;

    final Map<String, Integer> versions = new LinkedHashMap<>();
    final List<Card> cards = new ArrayList<>();
    final Set<String> blockedDeviceIds = new HashSet<>();
    final List<Ticket> tickets = new ArrayList<>();
    /** member id -> numbers of the cards that voted for it */
    final Map<Integer, Set<Integer>> votes = new HashMap<>();
    final List<Map<String, String>> taxiOrderReports = new ArrayList<>();
    final List<Map<String, String>> phoneReports = new ArrayList<>();

    /** barcode and QR images made for cards and tickets */
    private final Map<Integer, byte[]> generatedImages = new HashMap<>();
    private int nextImageId = 100000;
    private int nextCardNumber;
    private int nextTicketId;
    private int nextPurchaseId;

    StubData() {
        cities = (ArrayNode) read("cities.json");
        categories = (ArrayNode) read("categories.json");
        members = (ArrayNode) read("members.json");
        offers = (ArrayNode) read("offers.json");
        events = (ArrayNode) read("events.json");
        taxi = read("taxi.json");
        for (JsonNode log : read("changelog.json")) {
            versions.put(log.get("entity").asText(), log.get("version").asInt());
        }
        JsonNode cardsFile = read("cards.json");
        for (JsonNode id : cardsFile.get("blockedDeviceIds")) {
            blockedDeviceIds.add(id.asText());
        }
        for (JsonNode c : cardsFile.get("cards")) {
            Card card = addCard(c.get("deviceId").asText(), c.get("number").asInt());
            card.luxury = c.get("luxury").asBoolean();
            card.cityId = c.has("cityId") ? c.get("cityId").asInt() : null;
        }
        for (JsonNode t : cardsFile.get("tickets")) {
            addTicket(t.get("id").asInt(), t.get("orderId").asInt(), t.get("cardNumber").asInt(), t.get("eventId").asInt(),
                    t.get("number").asText(), t.get("price").decimalValue());
        }
        nextCardNumber = 1000001;
        for (Card card : cards) {
            nextCardNumber = Math.max(nextCardNumber, card.number + 1);
        }
        nextTicketId = 1;
        nextPurchaseId = 1;
        for (Ticket ticket : tickets) {
            nextTicketId = Math.max(nextTicketId, ticket.id + 1);
            nextPurchaseId = Math.max(nextPurchaseId, ticket.orderId + 1);
        }
    }

    private JsonNode read(String name) {
        try {
            InputStream in = StubData.class.getResourceAsStream("/stubs/" + name);
            if (in == null) {
                throw new IllegalStateException("missing data file /stubs/" + name);
            }
            try {
                return mapper.readTree(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- dates ----

    LocalDate today() {
        return LocalDate.now();
    }

    /** The request's "date" (yyyy-MM-dd), today if absent. */
    LocalDate requestDate(String date) {
        return date == null || date.isEmpty() ? today() : LocalDate.parse(date);
    }

    LocalDate day(JsonNode item, String offsetField) {
        return today().plusDays(item.get(offsetField).asInt());
    }

    // ---- lookups ----

    static JsonNode byId(ArrayNode items, int id) {
        for (JsonNode item : items) {
            if (item.get("id").asInt() == id) {
                return item;
            }
        }
        return null;
    }

    JsonNode city(int id) {
        return byId(cities, id);
    }

    /** A category of the data, top-level or a subcategory (which gets cityId and type of its parent). */
    ObjectNode category(int id) {
        for (JsonNode category : categories) {
            if (category.get("id").asInt() == id) {
                return (ObjectNode) category;
            }
            if (category.has("subcategories")) {
                for (JsonNode sub : category.get("subcategories")) {
                    if (sub.get("id").asInt() == id) {
                        ObjectNode copy = ((ObjectNode) sub).deepCopy();
                        copy.put("cityId", category.get("cityId").asInt());
                        copy.put("type", category.get("type").asText());
                        copy.put("nodeType", "leaf");
                        return copy;
                    }
                }
            }
        }
        return null;
    }

    /** The category id itself and, for a composite, the ids of its subcategories. */
    Set<Integer> categoryIdsWithin(int id) {
        Set<Integer> ids = new HashSet<>();
        ids.add(id);
        JsonNode category = byId(categories, id);
        if (category != null && category.has("subcategories")) {
            for (JsonNode sub : category.get("subcategories")) {
                ids.add(sub.get("id").asInt());
            }
        }
        return ids;
    }

    static boolean inCategories(JsonNode item, Set<Integer> categoryIds) {
        for (JsonNode link : item.get("categories")) {
            if (categoryIds.contains(link.get("categoryId").asInt())) {
                return true;
            }
        }
        return false;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- change log ----

    int bumpVersion(String entity) {
        if (!versions.containsKey(entity)) {
            throw new IllegalArgumentException("no such entity in changelog.json: " + entity);
        }
        versions.put(entity, versions.get(entity) + 1);
        return versions.get(entity);
    }

    // ---- cards and tickets ----

    static class Card {
        String deviceId;
        int number;
        boolean luxury;
        Integer cityId;
        int barcodeId;
        int qrcodeId;
        String pushId;
    }

    static class Ticket {
        int id;
        /** the purchase */
        int orderId;
        int cardNumber;
        int eventId;
        String number;
        BigDecimal price;
        int qrcodeId;
    }

    Card findCard(int number) {
        for (Card card : cards) {
            if (card.number == number) {
                return card;
            }
        }
        return null;
    }

    /** The card of a device: the same device gets the same card again. */
    Card registerCard(String deviceId) {
        for (Card card : cards) {
            if (card.deviceId.equals(deviceId)) {
                return card;
            }
        }
        return addCard(deviceId, nextCardNumber++);
    }

    private Card addCard(String deviceId, int number) {
        Card card = new Card();
        card.deviceId = deviceId;
        card.number = number;
        card.barcodeId = addImage(barcodePng(Integer.toString(number)));
        card.qrcodeId = addImage(qrPng("card:" + number));
        cards.add(card);
        return card;
    }

    /** A new purchase id: the tickets bought together share it. */
    int newPurchaseId() {
        return nextPurchaseId++;
    }

    Ticket addTicket(int orderId, int cardNumber, int eventId, String number, BigDecimal price) {
        return addTicket(nextTicketId++, orderId, cardNumber, eventId, number, price);
    }

    private Ticket addTicket(int id, int orderId, int cardNumber, int eventId, String number, BigDecimal price) {
        Ticket ticket = new Ticket();
        ticket.id = id;
        ticket.orderId = orderId;
        ticket.cardNumber = cardNumber;
        ticket.eventId = eventId;
        ticket.number = number;
        ticket.price = price;
        ticket.qrcodeId = addImage(qrPng("ticket:" + number));
        tickets.add(ticket);
        return ticket;
    }

    int ticketsOfEvent(int eventId) {
        int count = 0;
        for (Ticket ticket : tickets) {
            if (ticket.eventId == eventId) {
                count++;
            }
        }
        return count;
    }

    // ---- images ----

    private int addImage(byte[] png) {
        int id = nextImageId++;
        generatedImages.put(id, png);
        return id;
    }

    /** A PNG file images/{id}.png of the data or a generated image; null if there is none. */
    byte[] image(int id) {
        if (generatedImages.containsKey(id)) {
            return generatedImages.get(id);
        }
        try {
            InputStream in = StubData.class.getResourceAsStream("/stubs/images/" + id + ".png");
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An image embedded in JSON (thumbnailImage, logo): id, contentType and the bytes in base64. */
    ObjectNode imageNode(int id) {
        byte[] png = image(id);
        if (png == null) {
            throw new IllegalStateException("no image " + id + " in stubs/data/images");
        }
        ObjectNode node = mapper.createObjectNode();
        node.put("id", id);
        node.put("contentType", "image/png");
        node.put("data", png);
        return node;
    }

    /** seven bars or gaps per digit */
    private static final String[] DIGIT_BARS = {
            "0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};

    /** Bars from the digits between two guard marks: a plain black/white pattern, not a checked barcode. */
    static byte[] barcodePng(String digits) {
        List<Boolean> modules = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            modules.add(false);
        }
        addBits(modules, "101");
        for (char c : digits.toCharArray()) {
            addBits(modules, DIGIT_BARS[c - '0']);
        }
        addBits(modules, "101");
        for (int i = 0; i < 10; i++) {
            modules.add(false);
        }
        int scale = 3;
        boolean[][] pixels = new boolean[90][modules.size() * scale];
        for (int y = 0; y < pixels.length; y++) {
            for (int x = 0; x < pixels[y].length; x++) {
                pixels[y][x] = y >= 10 && y < 80 && modules.get(x / scale);
            }
        }
        return png(pixels);
    }

    private static void addBits(List<Boolean> modules, String bits) {
        for (char bit : bits.toCharArray()) {
            modules.add(bit == '1');
        }
    }

    /** A 21x21 square pattern with three corner marks, seeded by the text: looks like a QR code, encodes nothing. */
    static byte[] qrPng(String text) {
        int size = 21;
        boolean[][] cells = new boolean[size][size];
        Random random = new Random(text.hashCode());
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                cells[y][x] = random.nextBoolean();
            }
        }
        int[][] corners = {{0, 0}, {0, size - 7}, {size - 7, 0}};
        for (int[] corner : corners) {
            for (int y = -1; y < 8; y++) {
                for (int x = -1; x < 8; x++) {
                    int cy = corner[0] + y;
                    int cx = corner[1] + x;
                    if (cy < 0 || cx < 0 || cy >= size || cx >= size) {
                        continue;
                    }
                    boolean ring = y == 0 || y == 6 || x == 0 || x == 6;
                    boolean centre = y >= 2 && y <= 4 && x >= 2 && x <= 4;
                    boolean inside = y >= 0 && y <= 6 && x >= 0 && x <= 6;
                    cells[cy][cx] = inside && (ring || centre);
                }
            }
        }
        int scale = 8;
        int border = 4;
        int pixelsSize = (size + 2 * border) * scale;
        boolean[][] pixels = new boolean[pixelsSize][pixelsSize];
        for (int y = 0; y < pixelsSize; y++) {
            for (int x = 0; x < pixelsSize; x++) {
                int cy = y / scale - border;
                int cx = x / scale - border;
                pixels[y][x] = cy >= 0 && cx >= 0 && cy < size && cx < size && cells[cy][cx];
            }
        }
        return png(pixels);
    }

    /** An 8-bit greyscale PNG: true is black. */
    static byte[] png(boolean[][] pixels) {
        try {
            int height = pixels.length;
            int width = pixels[0].length;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (boolean[] row : pixels) {
                deflater.write(0);
                for (boolean black : row) {
                    deflater.write(black ? 0 : 255);
                }
            }
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[] {8, 0, 0, 0, 0});
            writeChunk(out, "IHDR", header.toByteArray());
            writeChunk(out, "IDAT", raw.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }
}
