/*
 * Tab fragment that hands a new InfoFragment to its back-navigation base class.
 */
package com.zalsanix.info;

import com.zalsanix.BackNavigationFragment;

public class InfoTabFragment extends BackNavigationFragment {

    public InfoTabFragment() {
        super(new InfoFragment());
    }

}
