/*
 * Coupon version of the my-tickets screen. It passes the coupons and new coupon numbers straight
 * to the base fragment and supplies coupon strings for the title, the failure header and the
 * new-coupons label.
 */
package com.zalsanix.events.purchase;

import android.annotation.SuppressLint;

import com.zalsanix.R;
import com.zalsanix.model.Ticket;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;

@SuppressLint("ValidFragment")
public class MyCouponsFragment extends AbstractMyTicketsFragment {
    public MyCouponsFragment(Collection<Ticket> coupons, Optional<List<String>> newCouponsNumbers) {
        super(coupons, newCouponsNumbers);
    }

    @Override
    protected String getFailHeaderString() {
        return String.format(getString(R.string.my_coupon_fail_header));
    }

    @Override
    protected String buildNewTicketsLabel(int newTicketsCount) {
        // The count and the three coupon count templates, for the 1, 2 and 5 forms, are handed to
        // Utils. The base class then formats the returned template with the count.
        String count1template = getString(R.string.new_my_coupon_count_1);
        String count2template = getString(R.string.new_my_coupon_count_2);
        String count5template = getString(R.string.new_my_coupon_count_5);
        return Utils.formatNumberStringByTemplate(newTicketsCount, count1template, count2template, count5template);
    }

    @Override
    protected String getEventTitle() {
        return getResources().getString(R.string.coupon_category_title);
    }
}
