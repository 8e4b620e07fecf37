/*
 * Wraps one private SharedPreferences file in typed reads and writes, and exposes just the
 * monitored geofence id list and the last city id sent to the server. Numbers use -1 as the
 * missing marker and come back as Optional, as do strings. Lists and maps are stored as JSON
 * strings through JsonUtils and read back through a Jackson TypeReference. Every write opens its
 * own editor and ends with apply, which updates the in-memory values at once and writes to disk in
 * the background.
 */
package com.zalsanix;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsanix.utils.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;

public class Preferences {

    private static final String APP_PREFERENCES = "privileges_settings";

    /**
     * These serve as the getter defaults and mean "absent", so a stored -1 can't be told apart
     * from a missing key.
     */
    private static final long MISSING_LONG_VALUE = -1;
    private static final int MISSING_INT_VALUE = -1;

    private static final String MONITORING_GEOFENCES_LIST = "monitoring_geofences_list";
    private static final String LAST_CITY_ID_SENT_TO_SERVER = "last_city_id_sent_to_server";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Optional<Integer> getIntValue(String propertyName) {
        Integer value = prefs.getInt(propertyName, MISSING_INT_VALUE);
        // For example, setLastCityIdSentToServer(-1) followed by getLastCityIdSentToServer()
        // returns absent, not -1.
        if (value == MISSING_INT_VALUE) {
            return Optional.absent();
        }
        return Optional.of(value);
    }

    private void setIntValue(int value, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(propertyName, value);
        editor.apply();
    }

    private void setLongValue(long value, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(propertyName, value);
        editor.apply();
    }

    private Optional<Long> getLongValue(String propertyName) {
        Long value = prefs.getLong(propertyName, MISSING_LONG_VALUE);
        if (value == MISSING_LONG_VALUE) {
            return Optional.absent();
        }
        return Optional.of(value);
    }

    private void setStringValue(String value, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(propertyName, value);
        editor.apply();
    }

    private Optional<String> getStringValue(String propertyName) {
        // The null default turns a missing key into Optional.absent().
        return Optional.fromNullable(prefs.getString(propertyName, null));
    }

    private void setBooleanValue(Boolean value, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(propertyName, value);
        editor.apply();
    }

    private boolean getBooleanValue(String propertyName, boolean defaultValue) {
        return prefs.getBoolean(propertyName, defaultValue);
    }

    private <K, V> void setHashMapValue(HashMap<K, V> map, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        // The map is stored as one JSON string, so reading it back needs the matching
        // TypeReference.
        editor.putString(propertyName, JsonUtils.toJson(map));
        editor.apply();
    }

    private <K, V> HashMap<K, V> getHashMapValue(String propertyName, TypeReference<HashMap<K, V>> mapClass) {
        String jsonMap = prefs.getString(propertyName, null);

        HashMap<K, V> value = null;
        if (jsonMap != null)
            value = JsonUtils.fromJson(jsonMap, mapClass);
        // If the key is missing or fromJson returns null, the caller gets an empty map instead of
        // null.
        if (value == null)
            value = new HashMap<K, V>();

        return value;
    }

    private <T> void setArrayListValue(ArrayList<T> arrayList, String propertyName) {
        SharedPreferences.Editor editor = prefs.edit();
        // Lists are saved as a JSON string and read back by getArrayListValue.
        editor.putString(propertyName, JsonUtils.toJson(arrayList));
        editor.apply();
    }

    private <T> ArrayList<T> getArrayListValue(String propertyName, TypeReference<ArrayList<T>> arrayListType) {
        String jsonMap = prefs.getString(propertyName, null);

        ArrayList<T> value = null;
        if (jsonMap != null)
            value = JsonUtils.fromJson(jsonMap, arrayListType);
        // As with maps, a missing key or a null parse result gives an empty list, never null.
        if (value == null)
            value = new ArrayList<T>();

        return value;
    }

    public void setMonitoringGeofenceIdsList(ArrayList<String> monitoringGeofencesIds) {
        setArrayListValue(monitoringGeofencesIds, MONITORING_GEOFENCES_LIST);
    }

    public ArrayList<String> getMonitoringGeofenceIdsList() {
        // The anonymous subclass keeps the ArrayList<String> type at runtime, so Jackson builds
        // String elements.
        return getArrayListValue(MONITORING_GEOFENCES_LIST, new TypeReference<ArrayList<String>>() {
        });
    }

    /**
     * A city id of -1 reads back as absent.
     */
    public void setLastCityIdSentToServer(int cityId) {
        setIntValue(cityId, LAST_CITY_ID_SENT_TO_SERVER);
    }

    public Optional<Integer> getLastCityIdSentToServer() {
        return getIntValue(LAST_CITY_ID_SENT_TO_SERVER);
    }
}
