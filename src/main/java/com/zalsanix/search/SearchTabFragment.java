/*
 * Search tab container whose root screen is a new SearchFragment.
 */
package com.zalsanix.search;

import com.zalsanix.BackNavigationFragment;

public class SearchTabFragment extends BackNavigationFragment {

    public SearchTabFragment() {
        super(new SearchFragment());
    }
}
