/*
 * Base fragment that reaches shared services through the hosting activity's CopApplication,
 * creates a database helper and an image helper on first use, and releases the database helper in
 * onDestroy. Each helper goes through getActivity(), so it needs an attached activity.
 */
package com.zalsanix;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zalsanix.location.CityIdResolver;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.db.ImageHelper;
import com.zalsanix.utils.Utils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BaseCopFragment extends Fragment {

    private DatabaseHelper databaseHelper;
    private ImageHelper imageHelper;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores whatever Utils.closeDatabaseHelper returns, and getDbHelper fetches a new helper
        // if that result is null.
        databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
    }

    protected IDataLoader getDataLoader() {
        return getApplication().getDataLoader();
    }

    protected CityIdResolver getCityIdResolver() {
        return getApplication().getCityIdResolver();
    }

    protected CopApplication getApplication() {
        return (CopApplication) getActivity().getApplication();
    }


    protected DatabaseHelper getDbHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    protected ImageHelper getImageHelper() {
        if (imageHelper == null) {
            imageHelper = new ImageHelper(getActivity());
        }
        return imageHelper;
    }

    protected BackNavigationFragment getTabFragment() {
        // Assumes this fragment is a child of a BackNavigationFragment, since the cast fails for
        // any other parent.
        return (BackNavigationFragment) getParentFragment();
    }

    protected void openKeyboard(final EditText editText) {
        View view = getView();
        if (view != null) {
            // Posting defers the keyboard request until the view's message queue runs it; the
            // activity is checked again because the fragment may have detached by then.
            view.post(new Runnable() {
                @Override
                public void run() {
                    TabsFragmentActivity activity = (TabsFragmentActivity) getActivity();
                    if (activity != null) {
                        activity.openKeyboardForFragment(BaseCopFragment.this, editText);
                    }
                }
            });
        }
    }
}
