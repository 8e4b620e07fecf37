package com.zalsanix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsanix.server.StubServer.Reply;
import com.zalsanix.server.StubServer.Request;

/**
 * The tests' own payment pages, for a paid purchase: the tickets are issued to the card when the event has that many
 * left, the card becomes luxury, and the browser is sent on to the successUrl. Otherwise they answer as the
 * stand-in does (not paid).
 */
public class PaidPaymentPages extends PaymentPages {

    private final StubData data;

    private PaidPaymentPages(StubData data) {
        this.data = data;
    }

    /** From now on the server's payment pages answer "paid". */
    public static void handTo(StubServer server) {
        synchronized (server.data) {
            server.paymentPages = new PaidPaymentPages(server.data);
        }
    }

    @Override
    Reply handle(Request r) {
        Reply unpaid = super.handle(r);
        boolean page = r.is("GET", "rbk", "ticket") || r.is("GET", "rbk", "luxury");
        StubData.Card card = page ? data.findCard(r.intParam("number")) : null;
        if (card != null && r.is("GET", "rbk", "luxury")) {
            card.luxury = true;
            return Reply.redirect(r.param("successUrl"));
        }
        if (card != null && r.is("GET", "rbk", "ticket")
                && issueTickets(card, r.intParam("actionId"), r.intParam("ticketsNumber"))) {
            return Reply.redirect(r.param("successUrl"));
        }
        return unpaid;
    }

    /** Issues the tickets to the card if the event has that many left; false otherwise. */
    private boolean issueTickets(StubData.Card card, int eventId, int count) {
        JsonNode event = StubData.byId(data.events, eventId);
        if (event == null || count < 1) {
            return false;
        }
        int sold = event.get("soldTicketsNumber").asInt() + data.ticketsOfEvent(eventId);
        if (sold + count > event.get("ticketsNumber").asInt()) {
            return false;
        }
        int orderId = data.newPurchaseId();
        for (int i = 1; i <= count; i++) {
            data.addTicket(orderId, card.number, eventId, String.format("%d-%04d", eventId, sold + i),
                    event.get("ticketPrice").decimalValue());
        }
        return true;
    }
}
