/*
 * Coupon payment failure screen that supplies only the coupon failure layout and title to the base
 * fragment.
 */
package com.zalsanix.events.purchase;

import com.zalsanix.R;

public class CouponPaymentFailureFragment extends EventPaymentFailureFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_failure_pay_coupons;
    }

    @Override
    protected int getTitle() {
        return R.string.my_coupon_fail_title;
    }

}
