/*
 * Base for taxis web-service tasks. It builds query arguments from street and house objects and
 * turns an HTTP response into a typed result, mapping 401 and server-reported failures to the
 * exceptions TaxisSession reacts to.
 */
package com.zalsanix.persistence.taxi.taxis;

import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.AbstractLoadingTask;
import com.zalsanix.persistence.taxi.taxis.exception.AuthorizationFailedException;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;
import com.zalsanix.persistence.taxi.taxis.ws.BaseWsResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public abstract class BaseWsTask<T> extends AbstractLoadingTask<T> {

    public BaseWsTask() {
        super(null, true);
    }

    protected String toArg(String pref, StreetObject object) {
        String id = object.getId();
        // A street with the id 1-yandex also carries its name, so pref street with name Lenina
        // gives street=1-yandex>Lenina. The object and its id must be non-null.
        if (id.equals("1-yandex")) {
            id = "1-yandex>" + object.getName();
        }
        return pref + "=" + id;
    }

    protected String toArg(String pref, House house) {
        // A null house or null id gives an empty value, as in pref=.
        return (house != null) ? pref + "=" + Strings.nullToEmpty(house.getId()) : pref + "=";
    }

    protected <E extends BaseWsResult> E parseResponse(ResponseEntity<String> response, Class<E> success) throws IOException {
        if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            throw new AuthorizationFailedException("Authorization failed!");
        } else {
            ObjectMapper objectMapper = new ObjectMapper();
            E res = objectMapper.readValue(response.getBody(), success);
            // The result must be both done and not an error; the server message becomes the
            // exception text.
            if (!res.isDone() || res.isError()) {
                throw new UnknownServerException(res.getMessage());
            }
            return res;
        }
    }
}
