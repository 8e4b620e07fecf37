package com.zalsanix;

import android.app.Activity;
import android.view.View;

/**
 * Title-bar Back button: every click goes back in the given activity, as the hardware Back button
 * does.
 */
public class BackButtonListener implements View.OnClickListener {

    private final Activity activity;

    public BackButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
