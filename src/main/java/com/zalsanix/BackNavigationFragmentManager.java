/*
 * Navigation over a stack of fragments: pushes add on top, goBack and goToRoot pop, replaceCurrent
 * swaps the top, and addFragment starts a new stack.
 */
package com.zalsanix;

import android.support.v4.app.Fragment;

public interface BackNavigationFragmentManager {

    Fragment getRootFragment();
    Fragment getCurrentFragment();
    void goToRoot(boolean animated);
    void goBack();
    void replaceCurrent(Fragment fragment);
    boolean hasEmptyBackStack();
    boolean canGoBack();
    void pushFragment(Fragment fragment, Fragment sender, boolean animated);
    void pushFragment(Fragment fragment, boolean animated);
    void pushFragment(Fragment fragment, boolean animated, boolean clearTop);
    void addFragment(Fragment fragment, boolean animated);
}
