/*
 * Tab container whose root is an OffersCategoriesFragment built with the database helper, passing
 * category-catalog requests on to that root fragment.
 */
package com.zalsanix.offers;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.zalsanix.BackNavigationFragment;
import com.zalsanix.categories.CategoriesFragment;
import com.zalsanix.categories.ICategoriesCatalog;
import com.zalsanix.categories.ICategoriesTabFragment;
import com.zalsanix.persistence.db.DatabaseHelper;

@SuppressLint("ValidFragment")
public class OffersTabFragment extends BackNavigationFragment implements ICategoriesCatalog, ICategoriesTabFragment{


	public OffersTabFragment(DatabaseHelper dbHelper) {
		super(new OffersCategoriesFragment(dbHelper));
	}

	@Override
	public void showLuxuryCategory() {
		// Returns to the root first so the luxury category is opened from the categories screen.
		goToRoot(false);
		((CategoriesFragment)getRootFragment()).showLuxuryCategory();
	}


	@Override
	public void openCategoryIfSingle() {
		Fragment rootFragment = getRootFragment();
		// A root that is not a catalog makes this throw a RuntimeException.
		if(!(rootFragment instanceof ICategoriesCatalog)){
			throw new RuntimeException("Root of MembersTabFragment should implement ITabItemRootCatalog");
		}
		((ICategoriesCatalog)rootFragment).openCategoryIfSingle();
	}
	
}
