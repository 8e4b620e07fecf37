package com.zalsanix.model.taxi;

/**
 * A taxi order from one address to another. The id is given by the taxi service once the order is
 * sent.
 */
public class Order {

    private String id;
    private Address from;
    private Address to;
    private String description;

    public Order() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Address getFrom() {
        return from;
    }

    public void setFrom(Address from) {
        this.from = from;
    }

    public Address getTo() {
        return to;
    }

    public void setTo(Address to) {
        this.to = to;
    }

    public String getDescription() {
        return description;
    }
}
