/*
 * Screen that lets a user send a complaint by SMS, by email or by phone call. onCreateView
 * inflates the layout, sets fonts and a title bar with a back action, and wires each of the three
 * buttons to a method that builds and starts an implicit intent. The SMS and email paths fill in a
 * message built from the fragment arguments, so the fragment must be created with the member,
 * city, category and card id keys set before any button is pressed. The email path first checks
 * that some app can handle the intent; if none can, it shows an error dialog whose action tries
 * again.
 */
package com.zalsanix.members;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

public class ComplaintsFragment extends Fragment {

    /**
     * Argument keys read by createComplaintString: the first three hold strings and the card id
     * holds an int.
     */
    public static final String MEMBER_NAME_EXTRA_KEY = "MEMBER_NAME_EXTRA_KEY";
    public static final String CITY_NAME_EXTRA_KEY = "CITY_NAME_EXTRA_KEY";
    public static final String CATEGORY_NAME_EXTRA_KEY = "CATEGORY_NAME_EXTRA_KEY";
    public static final String CARD_ID_EXTRA_KEY = "CARD_ID_EXTRA_KEY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_complaints, container, false);

        final UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

        setupTitleBar(rootView, uiAttributesFactory);

        TextView headerTextView = (TextView) rootView.findViewById(R.id.headerTextView);
        headerTextView.setTypeface(uiAttributesFactory.createRegularFont());
        String headerText = getResources().getString(R.string.complaint_header_text);
        headerTextView.setText(headerText);

        Button smsButton = (Button) rootView.findViewById(R.id.smsButton);
        Button emailButton = (Button) rootView.findViewById(R.id.emailButton);
        Button callButton = (Button) rootView.findViewById(R.id.callButton);

        smsButton.setTypeface(uiAttributesFactory.createRegularFont());
        emailButton.setTypeface(uiAttributesFactory.createRegularFont());
        callButton.setTypeface(uiAttributesFactory.createRegularFont());

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSmsIntent();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEmailIntent();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCallIntent();
            }
        });

        return rootView;
    }

    private void setupTitleBar(View rootView, UIAttributesFactory uiAttributesFactory) {
        TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.titleBarContainer);
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.getTitleView().setText(getResources().getString(R.string.complaint_fragment_title));
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
    }

    /**
     * Formats the four arguments into the complaint text resource in the order member name, city,
     * category, card id. If the fragment was created without arguments, getArguments returns null
     * and this throws. A missing string key comes back as null and a missing card id as 0.
     */
    private String createComplaintString() {
        Bundle args = getArguments();

        String memberName = args.getString(MEMBER_NAME_EXTRA_KEY);
        String city = args.getString(CITY_NAME_EXTRA_KEY);
        String category = args.getString(CATEGORY_NAME_EXTRA_KEY);
        int cardId = args.getInt(CARD_ID_EXTRA_KEY);
        return getResources().getString(R.string.complaints_text, memberName, city, category, cardId);
    }

    private void startSmsIntent() {
        String smsPhoneNumber = getResources().getString(R.string.complaints_sms_phone_number);
        // ACTION_SENDTO with an smsto: URI addresses a messaging app to the configured number, and
        // the sms_body extra pre-fills the message text.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+ smsPhoneNumber));
        smsIntent.putExtra("sms_body", createComplaintString());
        startActivity(smsIntent);
    }

    private void startEmailIntent() {
        String email = getResources().getString(R.string.complaints_email);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.complaints_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, createComplaintString());

        // startActivity throws when no app handles the intent, so availability is checked before
        // starting it.
        if (Utils.isIntentAvailable(getActivity(), emailIntent)) {
            startActivity(emailIntent);
        } else {
            // The runnable given to the dialog calls this method again, so each retry repeats the
            // availability check.
            DialogUtils.showUnavailableEmailHandlerError(getActivity(), new Runnable() {

                @Override
                public void run() {
                    startEmailIntent();
                }
            });
        }
    }

    private void startCallIntent() {
        String phoneNumber = getResources().getString(R.string.complaints_call_phone_number);
        // ACTION_CALL places the call to the configured number directly, without the dialer's
        // confirmation step.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+phoneNumber));
        startActivity(callIntent);
    }
}
