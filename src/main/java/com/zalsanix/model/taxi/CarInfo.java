package com.zalsanix.model.taxi;

/**
 * The car assigned to an order. The description is the text the taxi service gives for it.
 */
public class CarInfo {

    private String id;
    private String description;

    public CarInfo() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
