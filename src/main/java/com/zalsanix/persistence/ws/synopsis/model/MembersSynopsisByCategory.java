/*
 * Jackson-bound group that puts MemberSynopsis entries under a numeric category id;
 * ObjectsSynopsis holds a list of these groups.
 */
package com.zalsanix.persistence.ws.synopsis.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MembersSynopsisByCategory {

    /**
     * Primitive int, so a missing JSON property leaves it at 0 rather than null.
     */
    @JsonProperty
    private int categoryId;

    @JsonProperty
    private List<MemberSynopsis> members;

    public MembersSynopsisByCategory() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public List<MemberSynopsis> getMembers() {
        return members;
    }

    public void setMembers(List<MemberSynopsis> members) {
        this.members = members;
    }
}
