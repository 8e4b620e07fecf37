/*
 * Base for FragmentActivity screens. It reports each start and stop to the application object.
 */
package com.zalsanix.utils;

import android.support.v4.app.FragmentActivity;

import com.zalsanix.CopApplication;

public class BaseFragmentActivity extends FragmentActivity
{
    @Override
    protected void onStart()
    {
        super.onStart();

        getCopApplication().onActivityStarted();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        getCopApplication().onActivityStopped();
    }

    private CopApplication getCopApplication()
    {
        // The cast needs the manifest's application class to be CopApplication; otherwise it
        // throws ClassCastException.
        return (CopApplication) getApplication();
    }
}
