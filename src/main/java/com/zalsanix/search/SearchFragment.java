/*
 * Member search screen inside the search tab. Each edit of the title bar's search field schedules
 * a delayed search, and only the latest scheduled one runs. A run resolves the city id through the
 * parent tab, then asks its data loader for members matching the pattern. Four views share one
 * spot: the start hint, the progress bar, the result list and the empty block. Every show method
 * hides all four first, so exactly one is visible. Tapping a result pushes that member's details
 * fragment onto the parent tab.
 */
package com.zalsanix.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.BaseCopFragment;
import com.zalsanix.MenuButtonListener;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.SearchTitleBar;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TextChangedListener;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.members.MembersListAdapter;
import com.zalsanix.members.MixedLuxuryAndNonLuxuryMembersListAdapter;
import com.zalsanix.model.Member;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;

import java.util.List;

public class SearchFragment extends BaseCopFragment {

    private static final String TAG = "SearchFragment";

    /**
     * A trimmed pattern shorter than this, such as "a", shows the start hint instead of searching;
     * "ab" starts a search.
     */
    private static final int START_SEARCHING_SYMBOLS_COUNT = 2;
    /**
     * Debounce delay: a search fires only if no further edit comes within this many milliseconds.
     */
    private static final int START_SEARCH_DELAY_MILLIS = 400;

    private SearchTitleBar titleBar;
    private View startSearchingBlock;
    private View emptySearchResultBlock;
    private ProgressBar progressBar;
    private ListView searchResultListView;

    /**
     * Marks the newest scheduled search. Older runnables still fire but compare themselves with it
     * and do nothing.
     */
    private Runnable lastSearchRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_search, container, false);

        titleBar = (SearchTitleBar) parent.findViewById(R.id.titleBarContainer);
        startSearchingBlock = parent.findViewById(R.id.start_searching_block);
        emptySearchResultBlock = parent.findViewById(R.id.empty_search_result_block);
        progressBar = (ProgressBar) parent.findViewById(android.R.id.progress);
        searchResultListView = (ListView) parent.findViewById(R.id.search_results_list_view);

        // Taps outside the search field hide the keyboard for this whole layout.
        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(parent);

        configureUi();

        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard opens only when the fragment is actually shown, not when it resumes hidden
        // behind another tab.
        if (isVisible()) {
            openKeyboard(titleBar.getSearchPatternEdit());
        }
    }

    private void configureUi() {
        setupFonts();

        // Casts the host activity, so this fragment requires a TabsFragmentActivity host.
        titleBar.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity) getActivity()));
        titleBar.getSearchPatternEdit().addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(final Editable s) {
                startSearchDelayed(s);
            }

            // Example: typing "ab" then "abc" within 400 ms posts two runnables. When the first
            // fires it is no longer lastSearchRunnable, so only the second searches. The Editable
            // is read when the runnable runs, so the search uses the text at that moment.
            private void startSearchDelayed(final Editable s) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only the most recently scheduled search runs; earlier ones are superseded
                        if (lastSearchRunnable == this) {
                            searchByPattern(s.toString().trim());
                        }
                    }
                };
                lastSearchRunnable = runnable;
                // A Handler created here is bound to the UI thread's looper, so the search also
                // starts on the UI thread. Nothing is removed from the queue; superseded runnables
                // are just skipped.
                new Handler().postDelayed(runnable, START_SEARCH_DELAY_MILLIS);
            }
        });

        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Relies on the adapter set after a successful search being a MembersListAdapter.
                MembersListAdapter adapter = (MembersListAdapter) searchResultListView.getAdapter();
                Member member = adapter.getItem(position);

                openMemberDetailsFragment(member);
            }
        });
    }

    private void setupFonts() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        titleBar.getSearchPatternEdit().setTypeface(uiAttributesFactory.createRegularFont());

        TextView startSearchTextView = (TextView) startSearchingBlock.findViewById(R.id.start_searching_text_view);
        TextView emptySearchTextView = (TextView) emptySearchResultBlock.findViewById(R.id.empty_search_result_text_view);

        startSearchTextView.setTypeface(uiAttributesFactory.createRegularFont());
        emptySearchTextView.setTypeface(uiAttributesFactory.createRegularFont());
    }

    /**
     * Flow: show progress, resolve the city id, then search by city, pattern and card number.
     * Success and failure both leave the list's adapter set and let displaySearchResults pick the
     * visible view.
     */
    private void searchByPattern(final String pattern) {
        if (pattern.length() >= START_SEARCHING_SYMBOLS_COUNT) {
            showProgress();

            final SearchTabFragment searchTabFragment = getTabFragment();
            CityIdResolver cityIdResolver = searchTabFragment.getCityIdResolver();
            // The member search needs the city id, so it is nested inside the resolver callback.
            cityIdResolver.resolveCityId(new CityIdResolver.Callback() {
                @Override
                public void onCityIdResolved(Integer cityId) {
                    searchTabFragment.getDataLoader().searchMembersByPattern(
                            cityId,
                            pattern,
                            Utils.getCardNumber(getActivity()),
                            new UiCompletionCallback<List<Member>>(getActivity()) {
                                @Override
                                protected void uiLoadingCompleted(List<Member> result) {
                                    searchResultListView.setAdapter(new MixedLuxuryAndNonLuxuryMembersListAdapter(getActivity(), result));
                                    displaySearchResults();
                                }

                                @Override
                                protected void uiLoadingFailed(Exception e) {
                                    // Clearing the adapter makes displaySearchResults show the
                                    // empty block instead of stale results.
                                    searchResultListView.setAdapter(null);
                                    displaySearchResults();
                                }
                            });
                }

                @Override
                public void onCityIdResolvingFailed() {
                    Log.e(TAG, "Failed to resolve city id");
                    showCityDetectionError();
                    showEmptySearchResultBlock();
                }
            });
        } else {
            showStartSearchingBlock();
        }
    }

    @Override
    protected SearchTabFragment getTabFragment() {
        return (SearchTabFragment) getParentFragment();
    }

    private void showCityDetectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.search_failed_message_title);
        builder.setMessage(R.string.search_failed_message_text);
        builder.setNeutralButton(R.string.close_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    private void displaySearchResults() {
        ListAdapter adapter = searchResultListView.getAdapter();
        // Both a failed search (null adapter) and a search with no members end in the empty block.
        if (adapter == null || adapter.isEmpty()) {
            showEmptySearchResultBlock();
        } else {
            showSearchResultListView();
        }
    }

    /**
     * Every show method calls this first; adding a new state view requires hiding it here too.
     */
    private void hideAllViews() {
        hideSearchResultListView();
        hideEmptySearchResultBlock();
        hideStartSearchingBlock();
        hideProgress();
    }

    private void openMemberDetailsFragment(Member member) {
        // The city id comes from the member itself, so a member without a city throws here.
        getTabFragment().pushFragment(
                new MemberDetailsFragment(member, member.getCity().getId(), Optional.absent(), NavigationSource.SEARCH),
                this,
                true);
    }

    private void showSearchResultListView() {
        hideAllViews();
        searchResultListView.setVisibility(View.VISIBLE);
    }

    private void hideSearchResultListView() {
        searchResultListView.setVisibility(View.GONE);
    }

    private void showEmptySearchResultBlock() {
        hideAllViews();
        emptySearchResultBlock.setVisibility(View.VISIBLE);
    }

    private void hideEmptySearchResultBlock() {
        emptySearchResultBlock.setVisibility(View.GONE);
    }

    private void showStartSearchingBlock() {
        hideAllViews();
        startSearchingBlock.setVisibility(View.VISIBLE);
    }

    private void hideStartSearchingBlock() {
        startSearchingBlock.setVisibility(View.GONE);
    }

    private void showProgress() {
        hideAllViews();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
