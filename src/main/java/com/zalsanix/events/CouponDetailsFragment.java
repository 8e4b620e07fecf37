/*
 * Adapts the event details screen to coupons. It hides the address, words ticket counts as coupon
 * counts, uses the coupon category title, always shows the payment block and reports COUPON as the
 * parent navigation source. Validity is judged by whole calendar days against the event's end
 * date, and purchased tickets open in a coupon list.
 */
package com.zalsanix.events;

import android.annotation.SuppressLint;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.events.purchase.AbstractMyTicketsFragment;
import com.zalsanix.events.purchase.MyCouponsFragment;
import com.zalsanix.model.Event;
import com.google.common.base.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

@SuppressLint("ValidFragment")
public class CouponDetailsFragment extends EventDetailsFragment {

    public CouponDetailsFragment(Event event, NavigationSource navigationSource) {
        super(event, navigationSource);
    }

    @Override
    protected boolean isAddressVisible() {
        return false;
    }

    @Override
    protected String getTicketString(int ticketCount) {
        // Passes the count with three coupon wording templates; formatNumberStringByTemplate picks
        // one of them from the number.
        return formatNumberStringByTemplate(ticketCount, R.string.coupon_count_1, R.string.coupon_count_2, R.string.coupon_count_5);
    }

    @Override
    protected boolean isValidEventDate() {
        Date toDate = DateUtils.truncate(getEvent().getToDate(), Calendar.DATE);
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        // Both dates were cut to midnight, so the time of day is ignored: a coupon ending today at
        // 09:00 still counts as valid at 18:00, and stops counting only from the next day.
        return !today.after(toDate);
    }

    @Override
    public AbstractMyTicketsFragment createMyTicketsFragment(Optional<List<String>> newTickets) {
        // Hands the event's tickets and the optional newTickets list to the coupon list screen.
        return new MyCouponsFragment(getEvent().getTickets(), newTickets);
    }

    @Override
    protected String getEventTitle() {
        return getResources().getString(R.string.coupon_category_title);
    }

    @Override
    protected boolean hasVisiblePaymentBlock() {
        return true;
    }

    @Override
    protected NavigationSource getParentNavigationSource() {
        return NavigationSource.COUPON;
    }
}
