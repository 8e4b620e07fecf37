/*
 * Creates the settings tab by handing a new SettingsFragment to BackNavigationFragment.
 */
package com.zalsanix.settings;

import com.zalsanix.BackNavigationFragment;

public class SettingsTabFragment extends BackNavigationFragment {

    public SettingsTabFragment() {
        super(new SettingsFragment());
    }

}
