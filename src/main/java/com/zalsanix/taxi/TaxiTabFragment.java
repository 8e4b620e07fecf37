/*
 * Root of the taxi tab. It starts on a provider-loading screen and, while the tab is started,
 * reacts to city changes by pushing a fresh loading screen, which reloads the provider for the new
 * city.
 */
package com.zalsanix.taxi;

import com.zalsanix.BackNavigationFragment;
import com.zalsanix.persistence.CityChangeNotifier;

public class TaxiTabFragment extends BackNavigationFragment implements CityChangeNotifier.CityChangeListener
{
    public TaxiTabFragment()
    {
        super(new TaxiProviderLoadingFragment());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registered in onStart and removed in onStop, so city changes that happen while the tab
        // is stopped produce no new screen.
        getCityIdResolver().getCityChangeNotifier().addCityChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        getCityIdResolver().getCityChangeNotifier().removeCityChangeListener(this);
    }

    @Override
    public void onCityChanged()
    {
        addFragment(new TaxiProviderLoadingFragment(), false);
    }
}
