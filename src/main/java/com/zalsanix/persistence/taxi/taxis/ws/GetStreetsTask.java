/*
 * Suggests streets and other address objects that match a typed prefix. doCall skips the server
 * for a blank prefix. Otherwise it calls GetFilteredAddressData without auth headers, and
 * createStreetsFromResult checks the envelope and builds one StreetObject per entry.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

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

public class GetStreetsTask extends PublicWsTask<List<StreetObject>> {
    private final String prefix;

    public GetStreetsTask(final ProviderSettings providerSettings,
                          final String prefix) {
        super(providerSettings);
        // The prefix must be non-null. Blank text is allowed and gives an empty list.
        this.prefix = Preconditions.checkNotNull(prefix);
    }

    @Override
    protected List<StreetObject> doCall() throws Exception {
        // Because of trim, "  " counts as blank and returns an empty list without a request.
        if (Strings.isNullOrEmpty(prefix.trim())) {
            return new ArrayList<>();
        }

        final RestTemplate restTemplate = createRestTemplate();

        // The trimmed prefix fills {prefix}, so RestTemplate encodes it, and the null entity sends
        // no headers.
        ResponseEntity<String> response = restTemplate.exchange(
                getServiceUrl() + "/api/integration/GetFilteredAddressData?query={prefix}",
                HttpMethod.GET,
                null,
                String.class,
                prefix.trim());

        final Result result = parseResponse(response, Result.class);
        return createStreetsFromResult(result);
    }

    private List<StreetObject> createStreetsFromResult(Result result) throws UnknownServerException {
        // A failed envelope throws with the server's Message. An empty List gives an empty result.
        if (!result.isDone || result.isError) {
            throw new UnknownServerException(result.message);
        }

        List<StreetObject> streetObjectsList = new ArrayList<>();

        for (StreetResult sr: result.list) {
            StreetObject streetObject = new StreetObject();
            // Ids starting with "1-", such as "1-42", become HOUSE entries, and all others become
            // OBJECT. The "1-yandex" marker set by GetAddressFromYandexTask shares this prefix.
            streetObject.setType(sr.id.startsWith("1-")
                    ? StreetObject.Type.HOUSE
                    : StreetObject.Type.OBJECT);
            streetObject.setId(sr.id);
            streetObject.setName(sr.name);
            streetObjectsList.add(streetObject);
        }

        return streetObjectsList;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Result extends BaseWsResult {
        @JsonProperty("List")
        List<StreetResult> list;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class StreetResult {
        @JsonProperty("Id")
        String id;

        @JsonProperty("Name")
        String name;
    }
}
