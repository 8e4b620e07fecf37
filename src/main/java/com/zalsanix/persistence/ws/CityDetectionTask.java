/*
 * Asks the web service which cities match the stored coordinates and picks the id of the first
 * city that is active. The service returns a list of cities, which is filtered and reduced to an
 * optional id. No data is saved, so the task only reads from the server.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.location.Coordinates;
import com.zalsanix.model.City;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

public class CityDetectionTask extends AbstractWsLoadingTask<Optional<Integer>> {

    private static final String TAG = "CityDetectionTask";

    private final Coordinates coordinates;

    public CityDetectionTask(final Context context, final DatabaseHelper dbHelper, final Coordinates coordinates) {
        super(context, dbHelper, TAG);
        // Failing here, at construction, means a missing location is caught before any request is
        // made rather than inside doCall.
        this.coordinates = Preconditions.checkNotNull(coordinates);
    }

    @Override
    public Optional<Integer> doCall() throws Exception {
        Log.d(TAG, "detecting current city");
        Log.d(TAG, "city detection request for coordinates: " + coordinates);
        // Latitude and longitude are filled into the URI template in order, so the argument order
        // must match the placeholders.
        final List<City> cities = createTemplate()
                .getForObject(getServiceUrl() + "/city/search?latitude={latitude}&longitude={longitude}",
                        CitiesList.class, coordinates.getLatitude(), coordinates.getLongitude());

        Log.d(TAG, "current city detection response : " + cities);
        // First active city wins. For example, [id 3 inactive, id 7 active, id 9 active] gives
        // Optional.of(7). An empty list, or one with no active city, gives getFirst's default of
        // null, which fromNullable turns into absent.
        return Optional.fromNullable(
                Iterables.getFirst(Iterables.filter(cities, new Predicate<City>() {
                    @Override
                    public boolean apply(final City city) {
                        return city.isActive();
                    }
                }), null)
        ).transform(new Function<City, Integer>() {
            @Override
            public Integer apply(final City city) {
                return city.getId();
            }
        });
    }

}
