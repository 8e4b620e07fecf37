/*
 * A vertical LinearLayout that creates a view for every row of a ListAdapter at once and adds them
 * all as children. This lets a list sit inside a ScrollView, because the layout has no scrolling
 * or view recycling of its own.
 */
package com.zalsanix.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.common.base.Preconditions;

/**
 * LinearLayout container with embedded ListAdapter.
 * To be used when ListView is placed in ScrollView.
 */
public class ScrollableListVew extends LinearLayout {
    private ListAdapter adapter;

    /**
     * Both constructors set vertical orientation after super has applied attributes, so an
     * orientation given in XML is overridden.
     */
    public ScrollableListVew(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public ScrollableListVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = Preconditions.checkNotNull(adapter);
        // Removes the rows of any earlier adapter, so repeated calls replace the rows instead of
        // adding more.
        removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so every row is a new view; later changes to the adapter's
            // data show only after setAdapter is called again.
            View view = adapter.getView(i, null, this);
            addView(view);
        }
    }

    public ListAdapter getAdapter() {
        return adapter;
    }
}
