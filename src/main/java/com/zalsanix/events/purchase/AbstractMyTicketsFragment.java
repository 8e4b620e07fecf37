/*
 * Shows the user's tickets in a list under a title bar, with an optional header that reports the
 * result of a purchase that has just finished. The constructor freezes the tickets and the
 * optional list of new ticket numbers. onCreateView then inflates the layout, sets up the title
 * bar and builds the list. The header depends on the new numbers: if they are absent it is a blank
 * spacer, if the list is empty it is the subclass's failure text, and otherwise it is a success
 * text built from the count and the numbers. Subclasses supply the title, the failure text and the
 * count label.
 */
package com.zalsanix.events.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.model.Ticket;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public abstract class AbstractMyTicketsFragment extends Fragment {
    private TitleBar titleBar;
    private ListView myTicketsListView;
    private final List<Ticket> tickets;
    private final Optional<List<String>> newTicketsNumbers;

    /**
     * Both collections are copied into immutable lists, so later changes by the caller do not
     * reach this screen, and a null ticket or number makes the copy throw. The transform runs only
     * when newTicketsNumbers is present.
     */
    public AbstractMyTicketsFragment(Collection<Ticket> tickets, Optional<List<String>> newTicketsNumbers) {
        this.tickets = ImmutableList.copyOf(tickets);
        this.newTicketsNumbers = newTicketsNumbers.transform(new Function<Collection<String>, List<String>>() {
            @Override
            public List<String> apply(Collection<String> input) {
                return ImmutableList.copyOf(input);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_tickets, container, false);
        titleBar = (TitleBar) rootView.findViewById(R.id.titleBarContainer);
        myTicketsListView = (ListView) rootView.findViewById(R.id.myTicketList);

        titleBar.getTitleView().setTypeface(new UIAttributesFactory(getActivity()).createRegularFont());
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener (getActivity()));
        titleBar.getTitleView().setText(getEventTitle());

        configureListView();

        return rootView;
    }

    /**
     * The header and footer are added before setAdapter, as older Android releases require. Both
     * are marked not selectable, so taps on them are ignored.
     */
    private void configureListView() {
        myTicketsListView.addHeaderView(createListViewHeader(), null, false);
        myTicketsListView.addFooterView(createEmptyView(), null, false);
        myTicketsListView.setAdapter(new MyTicketsAdapter(getActivity(), tickets));
    }

    private View createListViewHeader() {
        View view;
        if (newTicketsNumbers.isPresent()) {
            UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_my_tickets_header, null);

            TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
            headerTextView.setTypeface(uiAttributesFactory.createRegularFont());
            headerTextView.setText(newTicketsNumbers.get().isEmpty()
                    ? getFailHeaderString()
                    : getSuccessHeaderString());
        } else {
            view = createEmptyView();
        }
        return view;
    }

    private View createEmptyView() {
        View emptySpace = new View(getActivity());
        int width = AbsListView.LayoutParams.MATCH_PARENT;
        int height = (int) getResources().getDimension(R.dimen.default_margin_to_screen);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
        emptySpace.setLayoutParams(layoutParams);
        return emptySpace;
    }

    private String getSuccessHeaderString() {
        return String.format(getString(R.string.my_ticket_success_header_template),
                getNewTicketsString());
    }

    private String getNewTicketsString() {
        List<String> numbers = newTicketsNumbers.get();
        int newTicketsCount = numbers.size();
        String numbersString = " "  + "\u2116" + numbers.get(0);
        for (int i = 1 ; i < numbers.size() ; i++) {
            numbersString += ", " + numbers.get(i);
        }

        String template = buildNewTicketsLabel(newTicketsCount);
        return String.format(template, newTicketsCount) + numbersString;
    }

    /**
     * Must return a format template that takes the count as its one argument, because the result
     * is passed to String.format with the count.
     */
    protected abstract String buildNewTicketsLabel(int newTicketsCount);

    protected abstract String getEventTitle();

    protected abstract String getFailHeaderString();

}
