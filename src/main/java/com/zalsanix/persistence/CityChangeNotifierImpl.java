/*
 * Keeps city-change listeners in a copy-on-write list and calls each one when currentCityChanged()
 * is invoked. Listeners may therefore be added or removed from other threads, or during a
 * notification, without breaking the loop.
 */
package com.zalsanix.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CityChangeNotifierImpl implements CityChangeNotifier {

  private final List<CityChangeListener> cityChangeListeners = new CopyOnWriteArrayList<CityChangeListener>();

  /**
   * Listeners run synchronously on the caller's thread, in the order they were added.
   */
  public void currentCityChanged() {
    for (CityChangeListener cityChangeListener : cityChangeListeners) {
      cityChangeListener.onCityChanged();
    }
  }

  @Override
  public void addCityChangeListener(CityChangeListener cityChangeListener) {
    cityChangeListeners.add(cityChangeListener);
  }

  @Override
  public void removeCityChangeListener(CityChangeListener cityChangeListener) {
    cityChangeListeners.remove(cityChangeListener);
  }

}
