/*
 * Turns a Yandex map geocode result into an Address, and doCall sends no request. A title of kind
 * "house" is split into street and house. A title of kind "street" becomes the street with an
 * empty house. Any other kind yields absent.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.taxis.PublicWsTask;
import com.google.common.base.Optional;

import ru.yandex.yandexmapkit.map.GeoCode;

public class GetAddressFromYandexTask extends PublicWsTask<Optional<Address>> {

    private GeoCode geoCode;

    public GetAddressFromYandexTask(final ProviderSettings providerSettings,
                                    final GeoCode geoCode) {
        super(providerSettings);
        this.geoCode = geoCode;
    }

    @Override
    protected Optional<Address> doCall() throws Exception {
        final Address address = new Address();
        address.setStreetObject(new StreetObject());
        address.setHouse(new House());

        String fcTitle = geoCode.getTitle();
        if (geoCode.getKind().equals("house")) {
            // Title is "<street>, <house>"
            int divPos = fcTitle.indexOf(",");
            address.getStreetObject().setType(StreetObject.Type.HOUSE);
            // The marker id "1-yandex" makes GetHousesTask query by street name instead of id. It
            // also starts with "1-", the prefix that GetStreetsTask maps to HOUSE.
            address.getStreetObject().setId("1-yandex");
            address.getStreetObject().setName(fcTitle.substring(0, divPos));
            // divPos + 2 skips the comma and the following space, so "Lenina, 5" gives house "5".
            // A title without a comma makes indexOf return -1, and the substring calls then throw.
            address.getHouse().setId(fcTitle.substring(divPos + 2));
            address.getHouse().setName(fcTitle.substring(divPos + 2));
        } else if (geoCode.getKind().equals("street")) {
            // A street-only result still gets type HOUSE and the marker id, but with an empty
            // house id and name.
            address.getStreetObject().setType(StreetObject.Type.HOUSE);
            address.getStreetObject().setId("1-yandex");
            address.getStreetObject().setName(fcTitle);
            address.getHouse().setId("");
            address.getHouse().setName("");
        } else {
            // Any kind other than house or street gives the caller no address.
            return Optional.absent();
        }

        return Optional.of(address);
    }
}
