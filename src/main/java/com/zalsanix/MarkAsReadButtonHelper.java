/*
 * Adds a "mark all as read" button bar, hidden at first, beneath a list and switches it on and
 * off. inflateView must be called first, because it inflates the bar into the given root and finds
 * the bar and the android.R.id.list view there; setVisible then uses both. Showing the bar
 * increases the list's bottom padding by the bar height, and hiding it restores the original
 * padding. Clicks on the bar go to the listener passed to the constructor.
 */
package com.zalsanix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.utils.UIAttributesFactory;

public class MarkAsReadButtonHelper {

    private final View.OnClickListener listener;
    private View frameView;
    private ListView listView;
    /**
     * Horizontal and vertical list paddings that show and hide build on; they are kept so hide can
     * restore them exactly.
     */
    private final int listPaddingH;
    private final int listPaddingV;

    public MarkAsReadButtonHelper(int listPaddingH, int listPaddingV, View.OnClickListener listener) {
        this.listPaddingH = listPaddingH;
        this.listPaddingV = listPaddingV;
        this.listener = listener;
    }

    public void inflateView(Context ctx, ViewGroup rootView) {

        LayoutInflater.from(ctx).inflate(R.layout.mark_all_as_read, rootView);

        frameView = rootView.findViewById(R.id.mark_as_read_frame);
        // Starts gone; only setVisible(true) reveals it.
        frameView.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        ImageView iconImageView = (ImageView) frameView.findViewById(R.id.icon);
        iconImageView.setImageDrawable(
                createIconDrawable(ctx.getResources()));

        TextView titleTextView = (TextView) frameView.findViewById(R.id.title);
        titleTextView.setTypeface(new UIAttributesFactory(ctx).createBoldFont());

        frameView.setOnClickListener(listener);
    }

    public void setVisible(boolean visible) {
        if (visible) {
            show();
        } else {
            hide();
        }
    }

    private void show() {

        // getDimension returns pixels, and the cast truncates any fraction.
        int btnHeight = (int) frameView.getResources().getDimension(R.dimen.mark_as_read_btn_height);
        // Bottom padding grows by the bar height so the last rows can scroll clear of the bar. For
        // example, vertical padding 8 and bar height 48 give a bottom padding of 56.
        listView.setPadding(listPaddingH, listPaddingV, listPaddingH, listPaddingV + btnHeight);

        frameView.setVisibility(View.VISIBLE);

    }

    private void hide() {
        listView.setPadding(listPaddingH, listPaddingV, listPaddingH, listPaddingV);
        frameView.setVisibility(View.GONE);
    }

    /**
     * StateListDrawable takes the first state that matches, so the wildcard entry must come last.
     * Pressed or selected shows the highlighted image; every other state shows the normal image,
     * tinted with the content color through SRC_ATOP.
     */
    private Drawable createIconDrawable(Resources res) {

        Drawable normalDrawable = res.getDrawable(R.drawable.mark_all_as_read);
        normalDrawable.setColorFilter(
                res.getColor(R.color.mark_as_read_content_color), PorterDuff.Mode.SRC_ATOP);

        Drawable highlightedDrawable = res.getDrawable(R.drawable.mark_all_as_read_highlighted);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(
                new int[]{android.R.attr.state_pressed}, highlightedDrawable);
        stateListDrawable.addState(
                new int[]{android.R.attr.state_selected}, highlightedDrawable);
        stateListDrawable.addState(
                StateSet.WILD_CARD, normalDrawable);

        return stateListDrawable;
    }
}
