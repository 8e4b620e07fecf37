/*
 * Gives EventPaymentFailureFragment the ticket-specific layout and title resources for the payment
 * failure screen.
 */
package com.zalsanix.events.purchase;

import com.zalsanix.R;

public class TicketPaymentFailureFragment extends EventPaymentFailureFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_failure_pay_tickets;
    }

    @Override
    protected int getTitle() {
        return R.string.my_ticket_fail_title;
    }
}
