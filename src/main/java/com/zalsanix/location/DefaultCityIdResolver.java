/*
 * Decides which city the app works with and keeps its id in SharedPreferences under one key.
 * resolveCityId answers at once when the stored city exists and is active. Otherwise it queues the
 * callback and starts one detection run: a location fix, then a CityDetectionTask on the executor,
 * then, if that yields nothing, a pick from the active cities in the database, by dialog when
 * there are several. A run ends through onCityDetected or onDetectionFailed, which answer all
 * queued callbacks and clear the in-progress flag, and a chosen id is submitted to the server
 * through CitySendingTask when it differs from the last one sent.
 */
package com.zalsanix.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalsanix.Preferences;
import com.zalsanix.R;
import com.zalsanix.model.City;
import com.zalsanix.persistence.CityChangeNotifier;
import com.zalsanix.persistence.CityChangeNotifierImpl;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.CityDetectionTask;
import com.zalsanix.persistence.ws.CitySendingTask;
import com.zalsanix.persistence.ws.UiWsCompletionCallback;
import com.zalsanix.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Класс для определения текущего города.
 * <p/>
 * Позволяет получить идентификатор текущего города.<br>
 * Если город не подтвержден, пытается определить город
 * или предоставляет пользователю список городов.
 * <p/>
 * Используемый ID выбранного города в настоящий
 * момент хранится в preferences.
 * <p/>
 * Результат определения города передается в колбэки,
 * переданные в resolveCityId.
 */
public class DefaultCityIdResolver implements CityIdResolver {

    private final static String TAG = "DefaultCityIdResolver";

    private static final String CITY_ID_PREFERENCE_KEY = "cityId";

    private final Context context;
    private final ExecutorService executorService;
    private final SharedPreferences preferences;
    private final DatabaseHelper dbHelper;

    /**
     * Callbacks waiting on the current detection run; filled by resolveCityId and emptied when the
     * run ends either way.
     */
    private final List<Callback> cityDetectionCallbacks = Lists.newArrayList();
    private final CityChangeNotifierImpl cityChangeNotifier = new CityChangeNotifierImpl();

    /**
     * True from the start of a detection run until onCityDetected or onDetectionFailed; while set,
     * further resolveCityId calls only join the queue.
     */
    private boolean cityDetectionInProgress = false;

    public DefaultCityIdResolver(Context context, ExecutorService executorService,
                                 SharedPreferences preferences, DatabaseHelper dbHelper) {
        this.context = Preconditions.checkNotNull(context);
        this.executorService = Preconditions.checkNotNull(executorService);
        this.preferences = Preconditions.checkNotNull(preferences);
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
    }

    @Override
    public void resolveCityId(final Callback callback) {
        // The Optional holds at most one id, so this loop runs zero or one times; a stored id
        // whose city is missing or inactive is cleared and detection follows.
        for (Integer cityId : getCityId().asSet()) {
            City city = dbHelper.getCityDao().queryForId(cityId);
            if (city != null && city.isActive()) {
                Log.d(TAG, "current city is present, detection is not required");
                sendCityIdToServerIfRequired(cityId);
                callback.onCityIdResolved(cityId);
                return;
            } else {
                internalSetCityId(null);
            }
        }

        // The callback is queued before the flag is checked, so a caller arriving mid-run is
        // answered by that run's result.
        cityDetectionCallbacks.add(callback);
        if (!cityDetectionInProgress) {
            Log.d(TAG, "current city is not present, starting detection");
            cityDetectionInProgress = true;

            CurrentLocationDetector locationDetector = new CurrentLocationDetector(context);
            locationDetector.requestCurrentLocation(new CurrentLocationDetector.LocationDetectionCallback() {

                @Override
                public void onLocationDetected(Coordinates location) {
                    Log.d(TAG, "current location detected: " + location);

                    // With the executor shut down, the city-list fallback is skipped and all
                    // waiting callbacks get failure directly.
                    if (!executorService.isShutdown()) {
                        executorService.submit(new CityDetectionTask(context, dbHelper, location)
                                .addCompletionCallback(new UiWsCompletionCallback<Optional<Integer>>(context) {
                                    @Override
                                    protected void uiLoadingCompleted(Optional<Integer> cityIdOrNone) {
                                        if (cityIdOrNone.isPresent()) {
                                            Integer cityId = cityIdOrNone.get();
                                            Log.d(TAG, "city was detected: " + cityId);
                                            onCityDetected(cityId);
                                        } else {
                                            Log.d(TAG, "city was not detected");
                                            onAutomaticDetectionFailed();
                                        }
                                    }

                                    @Override
                                    protected void uiLoadingIsNotRequired() {
                                    }

                                    @Override
                                    protected void uiLoadingFailed(Exception e) {
                                        onAutomaticDetectionFailed();
                                    }
                                }));
                    } else {
                        Log.d(TAG, "executor service is shut down, city detection can't be started");
                        onDetectionFailed();
                    }
                }

                @Override
                public void onLocationDetectionFailed() {
                    Log.w(TAG, "detection of current location failed");
                    onAutomaticDetectionFailed();
                }
            });
        }
    }

    private void onAutomaticDetectionFailed() {
        Log.d(TAG, "city was not detected automatically");
        // Any exception from the query or from building the dialog ends the run as a failure
        // rather than leaving callbacks queued.
        try {
            Optional<List<City>> citiesOrNot = getCities();
            // An empty active-city list leaves nothing to choose from, so the run fails.
            if (!citiesOrNot.isPresent() || citiesOrNot.get().isEmpty()) {
                onDetectionFailed();
            } else {
                final List<City> cities = citiesOrNot.get();
                if (cities.size() > 1) {
                    //запрашиваем город у пользователя, только если в базе более одного города
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    // The dialog cannot be dismissed, so the run ends only when a city is tapped;
                    // the tapped index maps into cities because the names array keeps the list
                    // order.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setTitle(context.getResources().getString(R.string.selecting_city_dialog_title));
                    dialogBuilder.setItems(getCitiesNames(cities), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            City selectedCity = cities.get(which);
                            onCityDetected(selectedCity.getId());
                        }
                    });
                    dialogBuilder.create().show();
                } else {
                    // With exactly one active city it is taken without asking the user.
                    City selectedCity = cities.get(0);
                    onCityDetected(selectedCity.getId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to handle automatic city detection failure", e);
            onDetectionFailed();
        }
    }

    /**
     * Stores the id, sends it to the server if needed, answers every queued callback, then clears
     * the queue and the flag so the next resolveCityId can start a new run.
     */
    private void onCityDetected(int cityId) {
        internalSetCityId(cityId);
        sendCityIdToServerIfRequired(cityId);
        for (Callback callback : cityDetectionCallbacks) {
            callback.onCityIdResolved(cityId);
        }
        cityDetectionCallbacks.clear();
        cityDetectionInProgress = false;
    }

    private void onDetectionFailed() {
        for (Callback callback : cityDetectionCallbacks) {
            callback.onCityIdResolvingFailed();
        }
        cityDetectionCallbacks.clear();
        cityDetectionInProgress = false;
    }

    private String[] getCitiesNames(List<City> cities) {
        return Iterables.toArray(Iterables.transform(cities, new Function<City, String>() {
            @Override
            public String apply(City city) {
                return city.getName();
            }
        }), String.class);
    }

    private Optional<List<City>> getCities() {
        // Selects cities whose active column is true, the same condition resolveCityId requires of
        // a stored city.
        return Optional.of(dbHelper.getCityDao().queryForEq("active", true));
    }

    @Override
    public Optional<Integer> getCityId() {
        return getIntegerValue(CITY_ID_PREFERENCE_KEY);
    }

    @Override
    public void setCityId(Integer cityId) {
        internalSetCityId(cityId);
        if (cityId != null) {
            sendCityIdToServerIfRequired(cityId);
        }
        cityChangeNotifier.currentCityChanged();
    }

    private void internalSetCityId(Integer cityId) {
        setIntegerValue(CITY_ID_PREFERENCE_KEY, Optional.fromNullable(cityId));
        Log.d(TAG, "city id was saved to preferences: " + cityId);
    }

    private void sendCityIdToServerIfRequired(int cityId) {
        Optional<Integer> lastCityIdSentToServer = new Preferences(context).getLastCityIdSentToServer();
        // Sends only when nothing is recorded as sent or the recorded id differs, e.g. with 3 last
        // sent, a new id of 5 submits a task and 3 again does nothing; the Integer is unboxed for
        // the comparison.
        if (!lastCityIdSentToServer.isPresent() || lastCityIdSentToServer.get() != cityId) {
            int cardNumber = Utils.getCardNumber(context);
            // A card number of -1 or below means none is available, so the send is skipped and an
            // error is logged.
            if (cardNumber > -1) {
                executorService.submit(new CitySendingTask(context, dbHelper, cityId, cardNumber));
            } else {
                Log.e(TAG, "failed to send cityId: card number isn't present");
            }
        }
    }

    private void setIntegerValue(String key, Optional<Integer> value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value.isPresent()) {
            editor.putInt(key, value.get());
        } else {
            editor.remove(key);
        }
        // commit writes to storage before returning, so a following getCityId sees the new value.
        editor.commit();
    }

    private Optional<Integer> getIntegerValue(String key) {
        // -1 stands for no stored id: a missing key yields -1 and so absent, while a stored 7
        // yields Optional.of(7).
        int value = preferences.getInt(key, -1);
        return value != -1 ? Optional.of(value) : Optional.<Integer>absent();
    }

    @Override
    public CityChangeNotifier getCityChangeNotifier() {
        return cityChangeNotifier;
    }
}
