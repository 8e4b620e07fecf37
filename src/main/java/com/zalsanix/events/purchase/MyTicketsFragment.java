/*
 * Supplies the ticket wording to AbstractMyTicketsFragment: the failure header, the label for the
 * count of new tickets and the screen title. The ticket collection and the optional new ticket
 * numbers go straight to the superclass.
 */
package com.zalsanix.events.purchase;

import android.annotation.SuppressLint;

import com.zalsanix.R;
import com.zalsanix.model.Ticket;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;

/**
 * Lint's ValidFragment check is suppressed because this fragment takes its data through a
 * constructor with arguments.
 */
@SuppressLint("ValidFragment")
public class MyTicketsFragment extends AbstractMyTicketsFragment {

    public MyTicketsFragment(Collection<Ticket> tickets, Optional<List<String>> newTicketsNumbers) {
        super(tickets, newTicketsNumbers);
    }

    @Override
    protected String getFailHeaderString() {
        return String.format(getString(R.string.my_ticket_fail_header));
    }

    @Override
    protected String buildNewTicketsLabel(int newTicketsCount) {
        final String count1Template = getString(R.string.new_my_ticket_count_1);
        final String count2Template = getString(R.string.new_my_ticket_count_2);
        final String count5Template = getString(R.string.new_my_ticket_count_5);
        // The count and the three templates go to Utils.formatNumberStringByTemplate, which picks
        // the wording that fits that count.
        return Utils.formatNumberStringByTemplate(newTicketsCount, count1Template, count2Template, count5Template);
    }

    @Override
    protected String getEventTitle() {
        return getResources().getString(R.string.ticket_category_title);
    }

}
