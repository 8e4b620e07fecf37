// Stand-in for the downloader of Yandex MapKit's MapController, for its reverse geocoding only:
// getGeoCode answers (on the main thread) with the house nearest to the point, from the street data of
// the taxi web-service replacement (/stubs/taxi.json on the class path: streets[].name and
// streets[].houses[].number/latitude/longitude) - kind "house", title "street, house" and a subtitle
// with the name of the nearest city of /stubs/cities.json (name/latitude/longitude) and the country.
// Without that data it answers null (no result).
package ru.yandex.yandexmapkit;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Downloader {

    private static final String STREETS_RESOURCE = "/stubs/taxi.json";
    private static final String CITIES_RESOURCE = "/stubs/cities.json";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Downloader() {
    }

    public void getGeoCode(final GeoCodeListener listener, GeoPoint geoPoint) {
        final GeoCode geoCode = findNearestHouse(geoPoint);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinishGeoCode(geoCode);
            }
        });
    }

    private GeoCode findNearestHouse(GeoPoint geoPoint) {
        JsonNode streetData = readResource(STREETS_RESOURCE);
        JsonNode cities = readResource(CITIES_RESOURCE);
        if (streetData == null || cities == null) {
            return null;
        }
        JsonNode nearestStreet = null;
        JsonNode nearestHouse = null;
        for (JsonNode street : streetData.path("streets")) {
            for (JsonNode house : street.path("houses")) {
                if (nearestHouse == null || distance(geoPoint, house) < distance(geoPoint, nearestHouse)) {
                    nearestStreet = street;
                    nearestHouse = house;
                }
            }
        }
        if (nearestHouse == null) {
            return null;
        }
        JsonNode nearestCity = null;
        for (JsonNode city : cities) {
            if (nearestCity == null || distance(geoPoint, city) < distance(geoPoint, nearestCity)) {
                nearestCity = city;
            }
        }
        String title = nearestStreet.path("name").asText() + ", " + nearestHouse.path("number").asText();
        return new GeoCode("house", title, nearestCity.path("name").asText() + ", Россия");
    }

    /** Squared distance in degrees of latitude, longitudes scaled to the latitude. */
    private static double distance(GeoPoint geoPoint, JsonNode place) {
        double dLat = place.path("latitude").asDouble() - geoPoint.getLat();
        double dLon = (place.path("longitude").asDouble() - geoPoint.getLon()) * Math.cos(Math.toRadians(geoPoint.getLat()));
        return dLat * dLat + dLon * dLon;
    }

    private static JsonNode readResource(String name) {
        InputStream in = Downloader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            try {
                return new ObjectMapper().readTree(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }
}
