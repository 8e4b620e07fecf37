/*
 * Tab fragment contract that adds a request to show the luxury category.
 */
package com.zalsanix.categories;

import com.zalsanix.ICopProvider;

public interface ICategoriesTabFragment extends ICopProvider {
	public void showLuxuryCategory();
}
