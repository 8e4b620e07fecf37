package com.zalsanix.server;

import com.zalsanix.server.StubServer.Reply;
import com.zalsanix.server.StubServer.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the payment pages (billing) under /rbk/: /rbk/ticket and /rbk/luxury keep the request and answer
 * "not paid", sending the browser on to their failUrl. /rbk/redirect?url= sends the browser on to url.
 */
class PaymentPages {

    private final List<Map<String, String>> requests = new ArrayList<>();

    List<Map<String, String>> getRequests() {
        return requests;
    }

    Reply handle(Request r) {
        if (r.is("GET", "rbk", "redirect")) {
            return Reply.redirect(r.param("url"));
        } else if (r.is("GET", "rbk", "ticket") || r.is("GET", "rbk", "luxury")) {
            Map<String, String> request = new LinkedHashMap<>();
            request.put("page", r.segments[1]);
            request.putAll(r.query);
            requests.add(request);
            return Reply.redirect(r.param("failUrl"));
        }
        return null;
    }
}
