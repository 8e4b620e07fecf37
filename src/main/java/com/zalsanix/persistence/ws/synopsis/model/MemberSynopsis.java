/*
 * Deserialization target for one member: GeoNotifiable data plus the MemberAddress collection read
 * from the "addresses" JSON property, which is marked required; other unknown properties are
 * skipped.
 */
package com.zalsanix.persistence.ws.synopsis.model;

import com.zalsanix.model.GeoNotifiable;
import com.zalsanix.model.MemberAddress;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MemberSynopsis extends GeoNotifiable {

    @JsonProperty(value = "addresses", required = true)
    private Collection<MemberAddress> addresses;

    public MemberSynopsis() {
    }

    public Collection<MemberAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<MemberAddress> addresses) {
        this.addresses = addresses;
    }
}
