/*
 * Runs the taxi login step: it takes a password for a phone number passed in the fragment
 * arguments, starts a session through the provider, and then moves the taxi tab to the right
 * screen. On success it stores the phone and password in shared preferences, checks the session's
 * active orders, and opens either the status of the first order or a new-order screen. One
 * progress dialog is shared across the two requests and is dismissed by whichever finishes or
 * fails last. Separately, the phone is sent once, with the first stored card's number, and then
 * remembered in its own preferences file so it is not sent again.
 */
package com.zalsanix.taxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.model.Card;
import com.zalsanix.model.taxi.Order;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Must be created through newInstance, because onCreateView reads the phone number from the
 * arguments bundle.
 */
public class PasswordInputFragment extends BaseTaxiFragment {
    /**
     * Bundle key for the phone number given to newInstance.
     */
    private static final String PHONE_NUMBER_FIELD = "phoneNumberField";
    /**
     * Name of the preferences file that holds the phones already sent by sendPhoneNumberIfNeeded.
     */
    private static final String SAVED_PHONES_STORAGE = "savedPhonesStorage";
    /**
     * Key in that file whose value is the sent phones joined with commas.
     */
    private static final String SAVED_PHONES = "savedPhones";
    public static final String TAG = "PasswordInputFragment";

    private TitleBar titleBarContainer;
    private TextView description;
    private TextView passwordLabel;
    private EditText passwordInput;
    private TaxiButton loginButton;
    /**
     * Set from the arguments in onCreateView and used by the session and phone-sending callbacks.
     */
    private String phoneNumber;

    /**
     * A fragment built with the plain constructor has no arguments bundle, so readArguments would
     * fail on it.
     */
    public static Fragment newInstance(String phoneNumber) {
        Fragment fragment = new PasswordInputFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_NUMBER_FIELD, phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_password_input, container, false);
        // findViews must run before configureUi and setListeners, since both use the view fields
        // it fills.
        readArguments();
        findViews(view);
        configureUi();
        setListeners();
        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(view);
        return view;
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        phoneNumber = arguments.getString(PHONE_NUMBER_FIELD);
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        description = (TextView) view.findViewById(R.id.description);
        passwordLabel = (TextView) view.findViewById(R.id.passwordLabel);
        passwordInput = (EditText) view.findViewById(R.id.passwordInput);
        loginButton = (TaxiButton) view.findViewById(R.id.loginButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        Typeface regularFont = uiAttributesFactory.createRegularFont();
        titleBarContainer.getTitleView().setTypeface(regularFont);
        description.setTypeface(regularFont);
        passwordLabel.setTypeface(regularFont);
        passwordInput.setTypeface(regularFont);
        loginButton.getLabel().setTypeface(regularFont);

        titleBarContainer.setTitle(getString(R.string.taxi_registration));
        titleBarContainer.showActionButton(TitleBar.ButtonType.Back,
                new BackButtonListener(getActivity()));
        titleBarContainer.alignTitleCenter();
    }

    private void setListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryStartSession();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action starts a login; other actions return false so the system
                // handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(passwordInput);
                    tryStartSession();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void tryStartSession() {
        // The input is trimmed, so a password of only spaces is rejected as empty.
        final String password = passwordInput.getText().toString().trim();
        if (Strings.isNullOrEmpty(password)) {
            DialogUtils.showAlertDialog(getActivity(),
                    getString(R.string.empty_password_error_message_title),
                    getString(R.string.empty_password_error_message_text));
        } else {
            // The dialog is not dismissed on success here; it is handed to loadActiveOrder, which
            // changes its message and dismisses it later.
            final ProgressDialog progress = ProgressDialog.show(getActivity(),
                    getString(R.string.please_wait),
                    getString(R.string.request_sending),
                    true);
            getProvider().startSession(new FragmentCompletionCallback<Session>(this) {
                @Override
                protected void uiLoadingCompleted(Session session, boolean fromServer) {
                    // Credentials are saved as soon as the session starts, even if loading orders
                    // fails afterwards; the phone is sent regardless of what loadActiveOrder
                    // returns.
                    saveUserData(phoneNumber, password);
                    loadActiveOrder(session, progress);
                    sendPhoneNumberIfNeeded(phoneNumber);
                }

                @Override
                protected void uiLoadingFailed(Exception exception) {
                    progress.dismiss();
                    DialogUtils.showErrorDialog(getActivity(), exception);
                }
            }, phoneNumber, password);
        }
    }

    /**
     * Reuses the open progress dialog and keeps the session only once the active orders have
     * loaded, so a failed order check leaves no session set.
     */
    private void loadActiveOrder(final Session session, final ProgressDialog progress) {
        progress.setMessage(getString(R.string.checking_active_orders));
        session.getActiveOrders(new FragmentCompletionCallback<List<Order>>(this) {
            @Override
            public void uiLoadingCompleted(List<Order> orders, boolean fromServer) {
                progress.dismiss();
                setSession(session);
                Fragment fragment;
                // With several active orders only the first one's status is shown; for example,
                // two orders open the status screen of orders.get(0).
                if (orders.size() > 0) {
                    fragment = OrderStatusFragment.newInstance(orders.get(0).getId());
                } else {
                    fragment = new NewOrderFragment();
                }
                ((TabsFragmentActivity) getActivity()).showTabWithInitialFragment(
                                TabsFragmentActivity.TAXI_TAG, fragment);
            }

            @Override
            public void uiLoadingFailed(Exception exception) {
                progress.dismiss();
                DialogUtils.showErrorDialog(getActivity(), exception);
            }
        });
    }

    /**
     * Writes into the credentials file owned by TaxiProviderLoadingFragment; PhoneInputFragment
     * reads USER_PHONE from it to prefill its field. apply writes in the background and returns at
     * once.
     */
    private void saveUserData(String phone, String password) {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                TaxiProviderLoadingFragment.TAXI_USER_CREDENTIALS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TaxiProviderLoadingFragment.USER_PHONE, phone);
        editor.putString(TaxiProviderLoadingFragment.USER_PASSWORD, password);
        editor.apply();
    }

    /**
     * A phone is added to the sent list only after sendPhone succeeds, so a load error, a missing
     * card or a failed send means it is tried again on the next login.
     */
    private void sendPhoneNumberIfNeeded(final String phone) {
        final List<String> phones = loadPhonesFromStorage();
        if (!phones.contains(phone)) {
            // The answer may come once this screen is gone (getActivity() is null then), so the storage is taken now.
            final SharedPreferences storage = getActivity().getSharedPreferences(SAVED_PHONES_STORAGE,
                    Context.MODE_PRIVATE);
            Card card;
            try {
                // Takes the first card row; a database error is logged and nothing is sent.
                card = getDbHelper().getCardDao().queryBuilder().queryForFirst();
            } catch (SQLException cardLoadingException) {
                Log.e(TAG, "card loading failed", cardLoadingException);
                return;
            }
            // With no card stored there is no number to send the phone with; a later login tries again.
            if (card == null) {
                return;
            }
            getDataLoader().sendPhone(new CompletionCallback<Void>() {
                @Override
                public void loadingCompleted(Void result, boolean fromServer) {
                    // Arrays.asList in loadPhonesFromStorage gives a fixed-size list, so it is
                    // copied before the new phone is added.
                    List<String> phonesForSaving = new ArrayList<>(phones);
                    phonesForSaving.add(phone);
                    savePhonesToStorage(storage, phonesForSaving);
                    Log.v(TAG, "phone sent successfully");
                }

                @Override
                public void loadingFailed(Exception exception) {
                    Log.v(TAG, "phone not sent", exception);
                }
            }, card.getNumber(), phone);
        }
    }

    /**
     * Splits the stored string on commas: a stored "a,b" gives [a, b], and the missing-key default
     * "" gives an empty list, so the first phone is always sent.
     */
    private List<String> loadPhonesFromStorage() {
        SharedPreferences preferences = getActivity().getSharedPreferences(SAVED_PHONES_STORAGE,
                Context.MODE_PRIVATE);
        String savedPhones = preferences.getString(SAVED_PHONES, "");
        return Arrays.asList(TextUtils.split(savedPhones, ","));
    }

    private void savePhonesToStorage(SharedPreferences preferences, List<String> phones) {
        // Joins with commas, the inverse of loadPhonesFromStorage, and replaces the whole stored
        // value.
        preferences.edit().putString(SAVED_PHONES, TextUtils.join(",", phones)).apply();
    }
}
