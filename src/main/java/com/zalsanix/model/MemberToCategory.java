package com.zalsanix.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a member and one of its categories, with the member's order number in that category.
 * Built locally from the member's "categories"; it never comes from JSON.
 */
@DatabaseTable(tableName = "member_to_category")
public class MemberToCategory {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, index = true)
    private int memberId;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, index = true)
    private int categoryId;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int orderno;

    public int getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }
}
