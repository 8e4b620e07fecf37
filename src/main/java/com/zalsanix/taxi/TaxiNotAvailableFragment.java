/*
 * Screen with a title, a description, a map and a button that opens the taxi services list.
 * onCreateView builds and styles the views, sets the listeners, and then asks the resolver for the
 * city id. When an id arrives, the city is looked up in the local database and the map animates to
 * its coordinates; on failure the map stays where it is. The button pushes a new
 * TaxiInfoListFragment onto the tab fragment.
 */
package com.zalsanix.taxi;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.City;
import com.zalsanix.utils.UIAttributesFactory;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TaxiNotAvailableFragment extends BaseTaxiFragment {

    private TitleBar titleBarContainer;
    private TextView description;
    private MapView yandexMap;
    private TaxiButton taxiListButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_not_available, container, false);
        findViews(view);
        configureUi();
        setListeners();
        focusToCurrentCity();
        return view;
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        description = (TextView) view.findViewById(R.id.description);
        yandexMap = (MapView) view.findViewById(R.id.yandexMap);
        taxiListButton = (TaxiButton) view.findViewById(R.id.taxiListButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();
        titleBarContainer.getTitleView().setTypeface(regularFont);
        description.setTypeface(regularFont);
        taxiListButton.getLabel().setTypeface(regularFont);
        titleBarContainer.getTitleView().setText(getString(R.string.taxi_not_available_title));
        titleBarContainer.alignTitleCenter();
    }

    private void setListeners() {
        // The cast requires the host activity to be a TabsFragmentActivity, otherwise it throws
        // ClassCastException.
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity) getActivity()));
        taxiListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new list fragment is created on each click, so each push loads its data again
                // when it resumes.
                getTabFragment().pushFragment(new TaxiInfoListFragment(), true);
            }
        });
    }

    private void focusToCurrentCity() {
        getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                centerToCity(cityId);
            }

            @Override
            public void onCityIdResolvingFailed() {

            }
        });
    }

    private void centerToCity(Integer cityId) {
        // The coordinates come from the local city table, looked up by the resolved id, not from
        // the resolver itself.
        City city = getDbHelper().getCityDao().queryForId(cityId);
        yandexMap.getMapController().setPositionAnimationTo(new GeoPoint(city.getLatitude(), city.getLongitude()));
    }
}
