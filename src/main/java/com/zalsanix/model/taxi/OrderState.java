package com.zalsanix.model.taxi;

import java.math.BigDecimal;
import java.util.Date;

/**
 * State of a sent order: its status, price, the car once one is assigned, and the expected arrival
 * time of the car.
 */
public class OrderState {

    public static enum OrderStatus {
        NEW,
        TAKEN,
        WAIT_CLIENT,
        IN_PROGRESS,
        ENDED
    }

    private OrderStatus status;
    private BigDecimal price;
    private CarInfo carInfo;
    private Date arrivalTime;

    public OrderState() {
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public CarInfo getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }
}
