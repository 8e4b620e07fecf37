/*
 * Screen listing the taxi services for the user's city. The first tap on a row selects it, and a
 * second tap on the same row places a phone call to it. Each onResume shows the progress bar,
 * resolves the city id, then asks the data loader for that city's list and replaces the adapter
 * contents. The progress bar is hidden on success and on either failure. The adapter is created in
 * onCreateView before the click listener that uses it is set.
 */
package com.zalsanix.taxi;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.taxi.TaxiInfo;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;

import java.util.List;

public class TaxiInfoListFragment extends BaseTaxiFragment {

    private TitleBar titleBarContainer;
    private ListView taxiList;
    private ProgressBar progressBar;

    private TaxiInfoListAdapter taxiInfoListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_list, container, false);
        findViews(view);
        configureUi();
        setListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume, for example when returning from a call. The adapter
        // keeps the selected index through the reload.
        loadTaxiInfoList();
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        taxiList = (ListView) view.findViewById(R.id.taxiList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();
        titleBarContainer.getTitleView().setTypeface(regularFont);
        titleBarContainer.setTitle(getString(R.string.taxi_services));

        taxiInfoListAdapter = new TaxiInfoListAdapter((getActivity()));
        taxiList.setAdapter(taxiInfoListAdapter);
    }

    private void setListeners() {
        titleBarContainer.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

        taxiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Example: with nothing selected (-1), tapping row 2 only selects it; tapping row
                // 2 again calls the phone of the item at position 2.
                if (position != taxiInfoListAdapter.getSelected()) {
                    taxiInfoListAdapter.setSelected(position);
                } else {
                    TaxiInfo taxiInfo = taxiInfoListAdapter.getItem(position);
                    // ACTION_CALL dials at once instead of opening the dialer, and Android
                    // requires the CALL_PHONE permission for it.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + taxiInfo.getPhone()));
                    startActivity(callIntent);
                }
            }
        });
    }

    private void loadTaxiInfoList() {
        showProgressBar();

        getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                getDataLoader().loadTaxiInfoList(new FragmentCompletionCallback<List<TaxiInfo>>(TaxiInfoListFragment.this) {

                    @Override
                    protected void uiLoadingCompleted(List<TaxiInfo> items, boolean fromServer) {
                        // Clearing first keeps repeated resumes from adding the same entries
                        // twice.
                        taxiInfoListAdapter.clear();
                        for (TaxiInfo taxiInfo : items) {
                            taxiInfoListAdapter.add(taxiInfo);
                        }

                        // Every outcome hides the progress bar, including both failure paths, so
                        // the list is never left hidden.
                        hideProgressBar();
                    }

                    @Override
                    protected void uiLoadingFailed(Exception exception) {
                        hideProgressBar();
                    }

                }, cityId);
            }

            @Override
            public void onCityIdResolvingFailed() {
                hideProgressBar();
            }
        });
    }

    /**
     * The progress bar and the list are shown one at a time, never together.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        taxiList.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        taxiList.setVisibility(View.VISIBLE);
    }
}
