/*
 * Adapts a fixed list of pages to a ViewPager. instantiateItem asks the page for its view, adds it
 * to the container and returns that same view as the page's key. isViewFromObject therefore
 * compares by identity, and destroyItem removes that view.
 */
package com.zalsanix.card;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Pager of the card screen. Each page supplies its own view; getView is called every time the
 * page is instantiated.
 */
public class MyCardPageAdapter extends PagerAdapter {

    public interface Page {
        View getView();
    }

    private final List<Page> pages;

    public MyCardPageAdapter(List<Page> pages) {
        // A null list fails here with NullPointerException rather than later in getCount.
        this.pages = Preconditions.checkNotNull(pages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
