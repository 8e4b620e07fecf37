package com.zalsanix.persistence;

/**
 * Data sets whose version the server's change log keeps. The name must equal the change log's
 * "entity" value exactly.
 */
public enum Entity {
    CITY("city"),
    CATEGORY("category");

    private final String name;

    Entity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
