/*
 * Runs the taxi phone-entry step: the field is prefilled with the last saved phone and formatted
 * as the user types. On Next or Done the text is reduced to digits with a leading 8 and checked
 * for emptiness and an 11-character length. The provider is then asked to send a password, and on
 * a true result a PasswordInputFragment is pushed with the reduced number.
 */
package com.zalsanix.taxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;

public class PhoneInputFragment extends BaseTaxiFragment {
    private TitleBar titleBarContainer;
    private TextView phoneLabel;
    private EditText phoneInput;
    private TextView description1;
    private TextView description2;
    private TaxiButton nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_phone_input, container, false);
        findViews(view);
        configureUi();
        setListeners();
        // Runs after configureUi, so the restored number also passes through the formatting
        // watcher.
        loadPhoneNumber();
        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(view);
        return view;
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        phoneLabel = (TextView) view.findViewById(R.id.phoneLabel);
        phoneInput = (EditText) view.findViewById(R.id.phoneInput);
        description1 = (TextView) view.findViewById(R.id.description1);
        description2 = (TextView) view.findViewById(R.id.description2);
        nextButton = (TaxiButton) view.findViewById(R.id.nextButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        Typeface regularFont = uiAttributesFactory.createRegularFont();
        phoneLabel.setTypeface(regularFont);
        phoneInput.setTypeface(regularFont);
        description1.setTypeface(regularFont);
        description2.setTypeface(regularFont);
        nextButton.getLabel().setTypeface(regularFont);
        titleBarContainer.getTitleView().setTypeface(regularFont);

        titleBarContainer.setTitle(getString(R.string.taxi_registration));
        titleBarContainer.showActionButton(TitleBar.ButtonType.Menu,
                new MenuButtonListener((TabsFragmentActivity) getActivity()));
        titleBarContainer.alignTitleCenter();

        // The watcher inserts separators as the user types; getPhoneNumberFromInput strips them
        // again before validation.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    private void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySendPassword();
            }
        });

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(phoneInput);
                    trySendPassword();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void trySendPassword() {
        final String phoneNumber = getPhoneNumberFromInput();
        // Emptiness is checked first so that an empty field gets its own message rather than the
        // wrong-length one.
        if (phoneNumber.isEmpty()) {
            DialogUtils.showAlertDialog(getActivity(),
                    getString(R.string.empty_phone_error_message_title),
                    getString(R.string.empty_phone_error_message_text));
        } else if (phoneNumber.length() != 11) {
            DialogUtils.showAlertDialog(getActivity(),
                    getString(R.string.wrong_phone_error_message_title),
                    getString(R.string.wrong_phone_error_message_text));
        } else {
            // Both callback branches dismiss this dialog before showing a result or opening the
            // next screen.
            final ProgressDialog progress = ProgressDialog.show(getActivity(),
                    getString(R.string.please_wait),
                    getString(R.string.request_sending));
            getProvider().sendRequestForPassword(new FragmentCompletionCallback<Boolean>(this) {
                @Override
                public void uiLoadingCompleted(Boolean result, boolean fromServer) {
                    progress.dismiss();
                    // A false result means the request completed but no password was sent, so an
                    // alert is shown and the user stays here.
                    if (result) {
                        // Passes the normalized number, which PasswordInputFragment uses for login
                        // and saves on success.
                        getTabFragment().pushFragment(PasswordInputFragment.newInstance(phoneNumber), true);
                    } else {
                        DialogUtils.showAlertDialog(getActivity(),
                                getString(R.string.password_sent_error_message_title),
                                getString(R.string.password_sent_error_message_text));
                    }
                }

                @Override
                public void uiLoadingFailed(Exception exception) {
                    progress.dismiss();
                    DialogUtils.showErrorDialog(getActivity(), exception);
                }
            }, phoneNumber);
        }
    }

    private void loadPhoneNumber() {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                TaxiProviderLoadingFragment.TAXI_USER_CREDENTIALS, Context.MODE_PRIVATE);
        // When nothing has been saved, the default "" leaves the field empty.
        String phoneNumber = preferences.getString(TaxiProviderLoadingFragment.USER_PHONE, "");
        phoneInput.setText(phoneNumber);
    }

    /**
     * String.replace acts on every occurrence, so "+7" is turned into "8" wherever it appears, not
     * only at the start; spaces, dashes and parentheses are dropped.
     */
    private String getPhoneNumberFromInput() {
        return phoneInput.getText().toString()
                .trim()
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("-", "")
                .replace("+7", "8");
    }
}
