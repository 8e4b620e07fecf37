package com.zalsanix.model;

import com.zalsanix.location.Coordinates;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * One address of a member, received inside the member's "addresses" array and stored in the
 * "member_address" table. The id is generated locally; saving reuses old ids by position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "member_address")
public class MemberAddress {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column Member's "addresses" collection is matched on. Set by the caller before storing.
     */
    @DatabaseField(foreign = true, canBeNull = false, index = true, columnName = "member_id")
    private Member member;

    /**
     * Position in the server's list, starting at 0. Member's "addresses" collection is ordered by
     * this column.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, columnName = "order_number")
    private int orderNumber;

    @JsonProperty(value = "address", required = true)
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String address;

    @JsonProperty(value = "latitude", required = true)
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC, canBeNull = false)
    private BigDecimal latitude;

    @JsonProperty(value = "longitude", required = true)
    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC, canBeNull = false)
    private BigDecimal longitude;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getAddress() {
        return address;
    }

    public Coordinates getCoordinates() {
        return new Coordinates(latitude, longitude);
    }

    /**
     * Equality uses only the id. A new address that took an old row's id equals that old row, so
     * removing the new addresses from the old list leaves only the rows to delete.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemberAddress that = (MemberAddress) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
