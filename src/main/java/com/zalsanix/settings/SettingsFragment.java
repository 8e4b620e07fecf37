/*
 * Settings screen that toggles data caching, opens the city selection and taxi settings screens,
 * and shows the taxi settings button only when a provider is found for the current city. onStart
 * looks up the provider and registers for city changes; onStop unregisters, so city changes are
 * handled only between the two. loadTaxiProvider first resolves the city id, then loads the
 * provider info for it. The settings container stays hidden behind the progress bar until one of
 * the three outcomes ends it. A found provider is stored on the TabsFragmentActivity, where
 * BaseTaxiFragment.getProvider reads it.
 */
package com.zalsanix.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.BaseCopFragment;
import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.persistence.CityChangeNotifier;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.ProvidersManager;
import com.zalsanix.taxi.PhoneInputFragment;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;

import de.ankri.views.Switch;

public class SettingsFragment extends BaseCopFragment implements CityChangeNotifier.CityChangeListener {
    private TitleBar titleBarContainer;
    private TextView cachingEnabledTextView;
    private Switch cachingEnabledSwitch;
    private Button selectCityButton;
    private Button taxiSettingsButton;
    /**
     * The container and the progress bar are switched opposite to each other, using INVISIBLE
     * rather than GONE so the layout keeps its space.
     */
    private View settingsContainer;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        findViews(view);
        configureUi();
        setListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, not only when the view is created, so the provider is looked
        // up again each time the fragment becomes visible.
        loadTaxiProvider();
        getCityIdResolver().getCityChangeNotifier().addCityChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This removes the registration made in onStart.
        getCityIdResolver().getCityChangeNotifier().removeCityChangeListener(this);
    }

    @Override
    public void onCityChanged() {
        // A city change repeats the whole resolve-and-load sequence and shows the progress bar
        // again.
        loadTaxiProvider();
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        cachingEnabledTextView = (TextView) view.findViewById(R.id.cachingEnabledTextView);
        cachingEnabledSwitch = (Switch) view.findViewById(R.id.cachingEnabledSwitch);
        selectCityButton = (Button) view.findViewById(R.id.selectCityButton);
        taxiSettingsButton = (Button) view.findViewById(R.id.taxiSettingsButton);
        settingsContainer = view.findViewById(R.id.settingsContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        Typeface regularFont = uiAttributesFactory.createRegularFont();

        titleBarContainer.setTitle(getString(R.string.settings_fragment_title));
        titleBarContainer.alignTitleCenter();
        titleBarContainer.getTitleView().setTypeface(regularFont);
        cachingEnabledTextView.setTypeface(regularFont);
        selectCityButton.setTypeface(regularFont);
        taxiSettingsButton.setTypeface(regularFont);
        cachingEnabledSwitch.setTypeface(regularFont);
        // The initial state is set here, before setListeners attaches the change listener, so this
        // setChecked call does not write back through setCachingEnabled.
        cachingEnabledSwitch.setChecked(getDataLoader().isCachingEnabled());
    }

    private void setListeners() {
        // The hosting activity has to be a TabsFragmentActivity; any other activity makes this
        // cast throw ClassCastException.
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity) getActivity()));
        cachingEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the new value to the data loader immediately.
                getDataLoader().setCachingEnabled(isChecked);
            }
        });

        taxiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getTabFragment().pushFragment(new PhoneInputFragment(), true);
            }
        });
        selectCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getTabFragment().pushFragment(new SelectCityFragment(), true);
            }
        });
    }

    private void loadTaxiProvider() {
        // The container stays hidden until a success, a load failure or a resolve failure calls
        // hideProgressBar.
        showProgressBar();
        getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                // The resolved city id is passed along with a callback bound to this fragment.
                getDataLoader().loadTaxiProvider(new FragmentCompletionCallback<ProviderInfo>(SettingsFragment.this) {
                    @Override
                    protected void uiLoadingCompleted(ProviderInfo providerInfo, boolean fromServer) {
                        // ProvidersManager maps the loaded info to a Provider; an absent result
                        // means the button is hidden.
                        Optional<Provider> providerOrNone = ProvidersManager.getProvider(providerInfo, getActivity());
                        taxiSettingsButton.setVisibility(providerOrNone.isPresent() ? View.VISIBLE : View.GONE);
                        hideProgressBar();
                        // The provider is stored only when present, so an absent result leaves any
                        // provider stored earlier on the activity unchanged.
                        if (providerOrNone.isPresent()) {
                            ((TabsFragmentActivity) getActivity()).setTaxiProvider(providerOrNone.get());
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e) {
                        // A failed load hides the button but does not clear the provider stored on
                        // the activity.
                        taxiSettingsButton.setVisibility(View.GONE);
                        hideProgressBar();
                    }
                }, cityId);
            }

            @Override
            public void onCityIdResolvingFailed() {
                // If the city id cannot be resolved, no provider load is attempted and the screen
                // ends up the same as after a failed load.
                taxiSettingsButton.setVisibility(View.GONE);
                hideProgressBar();
            }
        });
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        settingsContainer.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        settingsContainer.setVisibility(View.VISIBLE);
    }

}
