/*
 * Lets components subscribe to and unsubscribe from notices that the current city has changed.
 */
package com.zalsanix.persistence;

public interface CityChangeNotifier {

  void addCityChangeListener(CityChangeListener cityChangeListener);

  void removeCityChangeListener(CityChangeListener cityChangeListener);

  public static interface CityChangeListener {

    void onCityChanged();

  }

}
