/*
 * Suggests house numbers on one street that match a typed prefix. doCall skips the request for a
 * blank prefix. Otherwise it calls GetFilteredHouseData without auth headers, and
 * createHousesFromResult checks the envelope and maps each returned string to a House. Streets
 * carrying the "1-yandex" id from GetAddressFromYandexTask are queried by name, and their results
 * are cut to the part after the last comma.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.PublicWsTask;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class GetHousesTask extends PublicWsTask<List<House>> {
    private final StreetObject streetObject;
    private final String prefix;

    public GetHousesTask(final ProviderSettings providerSettings,
                         final StreetObject streetObject,
                         final String prefix) {
        super(providerSettings);
        // Both arguments must be non-null. An empty or whitespace-only prefix is allowed and
        // yields an empty list.
        this.streetObject = Preconditions.checkNotNull(streetObject);
        this.prefix = Preconditions.checkNotNull(prefix);
    }

    @Override
    protected List<House> doCall() throws Exception {
        // prefix is non-null from the constructor, so only blank text reaches this branch. For
        // example "  " returns an empty list with no server call.
        if (Strings.isNullOrEmpty(prefix.trim())) {
            return new ArrayList<>();
        }

        final RestTemplate restTemplate = createRestTemplate();

        // The null request entity sends no headers, and the trimmed prefix fills {prefix}.
        ResponseEntity<String> response = restTemplate.exchange(getUrl(),
                HttpMethod.GET,
                null,
                String.class,
                prefix.trim());

        final Result result = parseResponse(response, Result.class);
        return createHousesFromResult(result);
    }

    protected String getUrl() throws Exception {
        String streetId;

        // A Yandex-built street has no server id, so its name is sent instead: street "Lenina"
        // gives parent_id "1-yandex Lenina".
        if (streetObject.getId().equals("1-yandex")) {
            streetId = "1-yandex " + streetObject.getName();
        } else {
            streetId = streetObject.getId();
        }
        return getServiceUrl() + "/api/integration/GetFilteredHouseData?query={prefix}" +
                "&parent_id=" + streetId;
    }

    private List<House> createHousesFromResult(Result result) throws UnknownServerException {
        // A failed envelope throws with the server's Message. An empty List gives an empty result.
        if (!result.isDone || result.isError) {
            throw new UnknownServerException(result.message);
        }

        List<House> housesList = new ArrayList<>();

        for (String s: result.list) {
            House house = new House();
            // "Lenina, 5" becomes "5". With no comma, lastIndexOf gives -1, so the whole string
            // is kept.
            if (streetObject.getId().equals("1-yandex")) {
                // Keep only the house number after the last ", "
                s = s.substring(s.lastIndexOf(",") + 1);
                final String name = s.trim();

                house.setId(name);
                house.setName(name);
            } else {
                // For server-known streets, each returned string serves as both the house id and
                // its display name.
                house.setId(s);
                house.setName(s);
            }
            housesList.add(house);
        }
        return housesList;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {
        @JsonProperty("List")
        List<String> list;
    }
}
