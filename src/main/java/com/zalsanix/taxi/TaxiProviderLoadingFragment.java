/*
 * Drives the taxi tab from start-up to the first usable screen, and runs again on every resume. It
 * shows a progress bar, resolves the city id, loads provider info for that city and maps it to a
 * Provider. It then sends the tab to one of these screens: not-available, the one-time promo,
 * phone input, the active order's status, or a new order. The provider and session are handed to
 * the base fragment through setProvider and setSession, for the later screens to use. Two
 * SharedPreferences stores keep the promo flag and the saved phone and password. A failed load
 * shows error text, and a failed session shows a retry dialog.
 */
package com.zalsanix.taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.taxi.Order;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.ProvidersManager;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;

import java.util.List;

public class TaxiProviderLoadingFragment extends BaseTaxiFragment
{
    /**
     * Preferences store and key for the promo flag. Only whether the key exists is checked; the
     * boolean written under it is never read.
     */
    public static final String TAXI_PROMO_SETTINGS = "taxiPromoSettings";
    public static final String TAXI_PROMO_FIRST_START = "firstStart";

    /**
     * Preferences store and keys holding the saved login. A missing key reads as an empty string,
     * which counts as no credentials.
     */
    public static final String TAXI_USER_CREDENTIALS = "taxiUserCredentials";
    public static final String USER_PHONE = "userPhone";
    public static final String USER_PASSWORD = "userPassword";

    private TitleBar titleBarContainer;
    private TextView errorText;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_taxi_load_provider, container, false);

        findViews(view);
        configureUi();
        setListeners();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume restarts the whole chain. Coming back after an error retries from city
        // resolution onward.
        loadTaxiProvider();
    }

    private void findViews(View view)
    {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        errorText = (TextView) view.findViewById(R.id.errorText);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    private void configureUi()
    {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();

        titleBarContainer.setTitle(getString(R.string.taxi_title));
        titleBarContainer.getTitleView().setTypeface(regularFont);
        errorText.setTypeface(regularFont);
    }

    private void setListeners()
    {
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu,
                new MenuButtonListener((TabsFragmentActivity) getActivity()));
    }

    private void loadTaxiProvider()
    {
        // Back to the loading state, in case an earlier load left the error shown.
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        CityIdResolver cityIdResolver = getCityIdResolver();

        cityIdResolver.resolveCityId(new CityIdResolver.Callback()
        {
            @Override
            public void onCityIdResolved(Integer cityId)
            {
                // The resolved city id is passed through unchanged as the last argument of the
                // provider request.
                getDataLoader().loadTaxiProvider(new FragmentCompletionCallback<ProviderInfo>(
                        TaxiProviderLoadingFragment.this)
                {
                    @Override
                    protected void uiLoadingCompleted(ProviderInfo providerInfo, boolean fromServer)
                    {
                        // An empty Optional means the loaded info maps to no usable provider,
                        // which leads to the not-available screen.
                        Optional<Provider> providerOrNone =
                                ProvidersManager.getProvider(providerInfo, getActivity());

                        if (providerOrNone.isPresent())
                        {
                            // The provider is stored before either branch runs, because
                            // tryStartSession reads it back through getProvider.
                            setProvider(providerOrNone.get());

                            // On the promo path no session is started here. The promo check also
                            // marks the promo as seen, so this branch is taken at most once per
                            // preferences store.
                            if (isNeedShowTaxiPromo())
                                getTabFragment().replaceCurrent(new PromoFragment());
                            else
                                tryStartSession();
                        }
                        else
                            getTabFragment().replaceCurrent(new TaxiNotAvailableFragment());
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e)
                    {
                        showErrorText();
                    }
                }, cityId);
            }

            @Override
            public void onCityIdResolvingFailed()
            {
                showErrorText();
            }
        });
    }

    /**
     * Starts a session from the stored credentials, or asks for them. The retry dialog calls this
     * again, so each attempt re-reads the preferences.
     */
    private void tryStartSession()
    {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                TAXI_USER_CREDENTIALS,
                Context.MODE_PRIVATE);

        String phoneNumber = sharedPreferences.getString(USER_PHONE, "");
        String password = sharedPreferences.getString(USER_PASSWORD, "");

        // Both values must be non-empty. For example, a saved phone with an empty password still
        // goes to phone input.
        if (!phoneNumber.isEmpty() && !password.isEmpty())
            getProvider().startSession(new FragmentCompletionCallback<Session>(this)
            {
                @Override
                protected void uiLoadingCompleted(Session session, boolean fromServer)
                {
                    loadActiveOrder(session);
                }

                @Override
                protected void uiLoadingFailed(Exception e)
                {
                    showStartSessionErrorDialog();
                }
            }, phoneNumber, password);
        else
            getTabFragment().replaceCurrent(new PhoneInputFragment());
    }

    /**
     * Runs only after a session has started. It picks the next screen from the orders the server
     * reports as active.
     */
    private void loadActiveOrder(final Session session)
    {
        session.getActiveOrders(new FragmentCompletionCallback<List<Order>>(this)
        {
            @Override
            public void uiLoadingCompleted(List<Order> orders, boolean fromServer)
            {
                // The session is kept only once the orders have loaded. If this request fails, no
                // session is stored, even though one was started.
                setSession(session);

                Fragment fragment;

                // With several active orders, only the first one's id is used. An empty list opens
                // the new-order screen.
                if (orders.size() > 0)
                    fragment = OrderStatusFragment.newInstance(orders.get(0).getId());
                else
                    fragment = new NewOrderFragment();

                getTabFragment().addFragment(fragment, true);
            }

            @Override
            public void uiLoadingFailed(Exception e)
            {
                showStartSessionErrorDialog();
            }
        });
    }

    /**
     * Returns true once, on the first call for a given preferences store. It writes the key before
     * returning, and apply saves it asynchronously.
     */
    private boolean isNeedShowTaxiPromo()
    {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                TAXI_PROMO_SETTINGS,
                Context.MODE_PRIVATE);

        if (!sharedPreferences.contains(TAXI_PROMO_FIRST_START))
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putBoolean(TAXI_PROMO_FIRST_START, false);
            prefsEditor.apply();

            return true;
        }
        else
            return false;
    }

    /**
     * Ends the loading state. The load only runs again on the next resume, which shows the loading
     * state again.
     */
    private void showErrorText()
    {
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shared by both failure paths, session start and active-order loading. "Try again" restarts
     * from tryStartSession in both cases, not from the order request.
     */
    private void showStartSessionErrorDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        // Not cancelable, so the user has to pick one of the two buttons to leave the dialog.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getResources().getString(R.string.unavailable_internet_connection_text));

        alertBuilder.setNegativeButton(getResources().getString(R.string.cancel_alert_button_title),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel gives up on the saved login and opens phone input so new
                        // credentials can be entered.
                        getTabFragment().addFragment(new PhoneInputFragment(), true);
                    }
                });

        alertBuilder.setPositiveButton(getResources().getString(R.string.try_again_alert_button_title),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        tryStartSession();
                    }
                });

        alertBuilder.create().show();
    }
}
