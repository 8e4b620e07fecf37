/*
 * A navigation tab whose root is a MembersCategoriesFragment built from the given database helper.
 * It forwards the two category-catalog calls to that root fragment: one navigates to the root
 * first, and the other checks the root's type before delegating.
 */
package com.zalsanix.members;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;

import com.zalsanix.BackNavigationFragment;
import com.zalsanix.categories.CategoriesFragment;
import com.zalsanix.categories.ICategoriesCatalog;
import com.zalsanix.categories.ICategoriesTabFragment;
import com.zalsanix.persistence.db.DatabaseHelper;

@SuppressLint("ValidFragment")
public class MembersTabFragment extends BackNavigationFragment implements ICategoriesCatalog, ICategoriesTabFragment {
    public MembersTabFragment(DatabaseHelper dbHelper) {
        super(new MembersCategoriesFragment(dbHelper));
    }

    @Override
    public void showLuxuryCategory() {
        // The tab returns to its root before the cast, so showLuxuryCategory runs on the
        // categories root; a root that is not a CategoriesFragment throws ClassCastException.
        goToRoot(false);
        ((CategoriesFragment) getRootFragment()).showLuxuryCategory();
    }

    @Override
    public void openCategoryIfSingle() {
        Fragment rootFragment = getRootFragment();
        // Unlike showLuxuryCategory, this does not navigate to the root first, and it checks the
        // type explicitly instead of relying on the cast.
        if(rootFragment instanceof ICategoriesCatalog) {
            ((ICategoriesCatalog) rootFragment).openCategoryIfSingle();
        } else {
            throw new RuntimeException("Root of MembersTabFragment should implement ITabItemRootCatalog");
        }
    }
}
