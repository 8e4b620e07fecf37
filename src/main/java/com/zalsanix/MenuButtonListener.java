/*
 * Turns a click on any view it is attached to into opening the slide menu of its
 * TabsFragmentActivity.
 */
package com.zalsanix;

import android.view.View;

public class MenuButtonListener implements View.OnClickListener {

    private TabsFragmentActivity activity;

    public MenuButtonListener(TabsFragmentActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openSlideMenu();
    }
}
