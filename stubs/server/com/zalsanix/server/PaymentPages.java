package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsanix.server.StubServer.Reply;
import com.zalsanix.server.StubServer.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the payment pages (billing) under /rbk/: /rbk/ticket and /rbk/luxury answer "not paid" and send
 * the browser on to their failUrl. Only a test can make them answer "paid" (StubServer.setPaid): then the tickets
 * are issued to the card, or the card becomes luxury, and the browser is sent on to the successUrl.
 * /rbk/redirect?url= sends the browser on to url.
 */
class PaymentPages {

    private final StubData data;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private boolean paid;

    PaymentPages(StubData data) {
        this.data = data;
    }

    void setPaid(boolean paid) {
        this.paid = paid;
    }

    List<Map<String, String>> getRequests() {
        return requests;
    }

    Reply handle(Request r) {
        if (r.is("GET", "rbk", "redirect")) {
            return Reply.redirect(r.param("url"));
        } else if (r.is("GET", "rbk", "ticket")) {
            keep("ticket", r);
            boolean issued = paid && issueTickets(r.intParam("number"), r.intParam("actionId"), r.intParam("ticketsNumber"));
            return Reply.redirect(issued ? r.param("successUrl") : r.param("failUrl"));
        } else if (r.is("GET", "rbk", "luxury")) {
            keep("luxury", r);
            StubData.Card card = data.findCard(r.intParam("number"));
            if (paid && card != null) {
                card.luxury = true;
                return Reply.redirect(r.param("successUrl"));
            }
            return Reply.redirect(r.param("failUrl"));
        }
        return null;
    }

    private void keep(String page, Request r) {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("page", page);
        request.putAll(r.query);
        requests.add(request);
    }

    /** Issues the tickets to the card if the event has that many left; false otherwise. */
    private boolean issueTickets(int cardNumber, int eventId, int count) {
        JsonNode event = StubData.byId(data.events, eventId);
        if (event == null || data.findCard(cardNumber) == null || count < 1) {
            return false;
        }
        int sold = event.get("soldTicketsNumber").asInt() + data.ticketsOfEvent(eventId);
        if (sold + count > event.get("ticketsNumber").asInt()) {
            return false;
        }
        int orderId = data.newPurchaseId();
        for (int i = 1; i <= count; i++) {
            data.addTicket(orderId, cardNumber, eventId, String.format("%d-%04d", eventId, sold + i), event.get("ticketPrice").decimalValue());
        }
        return true;
    }
}
