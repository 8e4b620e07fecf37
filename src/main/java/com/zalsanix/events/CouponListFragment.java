/*
 * Adapts the event list to coupons. Events are sorted by their end date. Each cell's date label is
 * replaced with a from–to range built from a localized template and a fixed day.month.year
 * pattern, and the list uses the coupon category title. The template is read in onCreateView
 * before the base view is built, so cells filled afterwards can use it.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.model.Event;
import com.zalsanix.model.category.Category;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class CouponListFragment extends EventListFragment {

    /**
     * Formats each end of the range as two-digit day, month and year separated by dots. One
     * instance is shared by every cell.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy");
    private String couponsDateFormat;

    public CouponListFragment(int categoryNumber, NavigationSource parentNavigationSource) {
        super(Category.Type.COUPON, categoryNumber, parentNavigationSource);
    }

    public CouponListFragment(Category.Type category, List<Event> events, int categoryNumber, NavigationSource parentNavigationSource) {
        super(category, events, categoryNumber, parentNavigationSource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before delegating, since fillWithEvent formats with this template and would
        // receive null otherwise.
        couponsDateFormat = getResources().getString(R.string.coupon_menu_item_date_string);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected java.util.Date getEventDateForSorting(Event event) {
        // Coupons are ordered by when they expire rather than when they start.
        return event.getToDate();
    }

    @Override
    protected EventListAdapter createListAdapter(List<Event> events, Set<Integer> newEventIds) {
        return new EventListAdapter(getActivity(),events,newEventIds) {
            @Override
            protected EventCellModel createCellModel(View itemView) {
                return new EventCellModel(itemView, Event.Type.COUPON) {
                    @Override
                    public void fillWithEvent(Event event) {
                        super.fillWithEvent(event);
                        // The template receives the formatted start date first and the end date
                        // second, so its placeholders must follow that order.
                        String dateText = String.format(couponsDateFormat, dateFormatter.format(event.getFromDate()), dateFormatter.format(event.getToDate()));
                        // Runs after super.fillWithEvent so this range overwrites whatever date
                        // text the base cell set.
                        date.setText(dateText);
                    }
                };
            }
        };
    }

    @Override
    protected String getEventTitle() {
        return getResources().getString(R.string.coupon_category_title);
    }
}
