package com.zalsanix;

/**
 * Base interface for tab fragments which needs to be aware if it currently visible.
 */
public interface TabFragmentVisibilityAware {
    /**
     * When user switch between tab, this method will be called on involved fragments
     *
     * @param hidden {@code true} if fragment must be hidden, {@code false} if fragment must be visible.
     */
    public void onTabFragmentHiddenChanged(boolean hidden);
}
