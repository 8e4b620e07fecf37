/*
 * List adapter for a side menu whose entries are keyed by string tags. Entries are added in order
 * and never removed; setItemVisibility only hides them. getCount, getItem, getView and
 * getTagByPosition therefore map a list position to the n-th visible entry. The selected tag swaps
 * an entry's icon for its selected version, and a non-empty badge string shows a red badge on the
 * icon. Each state change calls notifyDataSetChanged so the list redraws.
 */
package com.zalsanix;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuAdapter extends BaseAdapter {

    private final Context context;
    private final UIAttributesFactory uiAttributesFactory;

    private String currentTag;
    private List<Item> items;

    public SlideMenuAdapter(Context context, UIAttributesFactory uiAttributesFactory) {
        this.context = Preconditions.checkNotNull(context);
        this.uiAttributesFactory = Preconditions.checkNotNull(uiAttributesFactory);
        // Starts non-null so setSelection and getView can call equals on it.
        this.currentTag = "";
        this.items = new ArrayList<>();
    }

    public void add(String tag, int imageResId, int selectedImageResId, int textResId) {
        items.add(new Item(tag, imageResId, selectedImageResId, textResId));
    }

    public void setSelection(String tag) {
        // A repeat of the current tag skips the redraw.
        if (!currentTag.equals(tag)) {
            currentTag = tag;
            notifyDataSetChanged();
        }
    }

    public String getSelection() {
        return currentTag;
    }

    public void showBadge(String tag, String badge) {
        Item item = getItemByTag(tag);
        // Unknown tags are ignored.
        if (item != null) {
            item.badge = badge;
            notifyDataSetChanged();
        }
    }

    public void hideBadge(String tag) {
        Item item = getItemByTag(tag);
        if (item != null) {
            item.badge = null;
            notifyDataSetChanged();
        }
    }

    public void setItemVisibility(String tag, boolean visible) {
        Item item = getItemByTag(tag);
        // Redraws only when the flag really changes.
        if (item.visible != visible) {
            item.visible = visible;
            notifyDataSetChanged();
        }
    }

    public String getTagByPosition(int position) {
        // The position counts visible entries only.
        Item item = getVisibleItemByIndex(position);
        return item.tag;
    }

    @Override
    public int getCount() {
        return getVisibleItemsCount();
    }

    @Override
    public Object getItem(int i) {
        return getVisibleItemByIndex(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the visible position, so it shifts when an earlier entry is hidden or shown.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Item item = getVisibleItemByIndex(i);

        // A recycled row is reused as is; every view state below is set again, so no state from
        // its old entry carries over.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_menu_item, viewGroup, false);
        }

        ImageView menuImage = (ImageView) view.findViewById(R.id.menuImage);
        // The selected icon is chosen by tag, so it follows the entry even after visibility
        // changes move its position.
        if (item.tag.equals(currentTag)) {
            menuImage.setImageDrawable(context.getResources().getDrawable(item.selectedResId));
        } else {
            menuImage.setImageDrawable(context.getResources().getDrawable(item.imageResId));
        }

        BadgeView badge = getBadgeView(menuImage);
        // A null or empty badge hides the badge view.
        if (!Strings.isNullOrEmpty(item.badge)) {
            badge.setText(item.badge);
            badge.show();
        } else {
            badge.hide();
        }

        TextView menuText = (TextView) view.findViewById(R.id.menuText);
        menuText.setTypeface(uiAttributesFactory.createRegularFont());
        menuText.setText(item.textResId);

        return view;
    }

    // The badge is cached in the image view's tag
    private BadgeView getBadgeView(ImageView parentImageView) {
        BadgeView badge;
        // A row's image view gets its badge on first use, and later reuse of the row finds that
        // badge again, so each inflated row holds one BadgeView.
        if (parentImageView.getTag() == null) {
            badge = createBadgeViewForTarget(parentImageView);
            parentImageView.setTag(badge);
        } else {
            badge = (BadgeView) parentImageView.getTag();
        }
        return badge;
    }

    private BadgeView createBadgeViewForTarget(View target) {
        BadgeView badgeView = new BadgeView(context, target);
        badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badgeView.setBadgeMargin(0, 0);
        badgeView.setBadgeBackgroundColor(Color.RED);
        return badgeView;
    }

    private int getVisibleItemsCount() {
        int count = 0;
        for (Item item : items) {
            if (item.visible) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only visible entries: with A visible, B hidden and C visible, index 1 returns C and
     * index 2 returns null.
     */
    private Item getVisibleItemByIndex(int index) {
        int i = 0;
        for (Item item : items) {
            if (!item.visible) {
                continue;
            }
            if (i++ == index) {
                return item;
            }
        }
        return null;
    }

    /**
     * With duplicate tags, the first added entry wins.
     */
    private Item getItemByTag(String tag) {
        for (Item item : items) {
            if (item.tag.equals(tag)) {
                return item;
            }
        }
        return null;
    }

    /**
     * tag and the resource ids are fixed; badge and visible change at runtime, and new entries
     * start visible.
     */
    private class Item {
        final String tag;
        final int imageResId;
        final int selectedResId;
        final int textResId;
        String badge;
        boolean visible;

        private Item(String tag, int imageResId, int selectedImageResId, int textResId) {
            this.tag = tag;
            this.imageResId = imageResId;
            this.selectedResId = selectedImageResId;
            this.textResId = textResId;
            this.visible = true;
        }
    }

}
