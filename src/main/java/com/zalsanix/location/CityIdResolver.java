/*
 * Contract for finding the current city id: resolveCityId answers later through Callback, while
 * getCityId and setCityId read and store the id directly.
 */
package com.zalsanix.location;

import com.zalsanix.persistence.CityChangeNotifier;
import com.google.common.base.Optional;

/**
 * Класс, определяющий идентификатор текущего города
 */
public interface CityIdResolver {

    void resolveCityId(Callback callback);

    Optional<Integer> getCityId();

    void setCityId(Integer cityId);

    CityChangeNotifier getCityChangeNotifier();

    interface Callback {

        void onCityIdResolved(Integer cityId);

        void onCityIdResolvingFailed();
    }
}
