/*
 * Builds the about screen: it inflates the layout, sets the regular font on its texts, wires two
 * buttons and a logo, and gives the title bar a back button. The website button and the logo each
 * open a URI taken from string resources through an ACTION_VIEW intent. The email button starts a
 * mailto ACTION_SENDTO intent with a preset subject. When no app can handle that intent, an error
 * dialog appears, and its retry action calls sendEmail again, which repeats the check.
 */
package com.zalsanix.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

public class AboutFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_info_about, container, false);

		final UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());

		final Button openWebsiteButton = (Button)view.findViewById(R.id.openWebsiteButton);
		final Button sendEmailButton = (Button)view.findViewById(R.id.sendEmailButton);
		final ImageView topDogLogo = (ImageView)view.findViewById(R.id.topDogLogo);

		((TextView)view.findViewById(R.id.topDogTextView)).setTypeface(uiAttributesFactory.createRegularFont());
		TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
		headerTextView.setTypeface(uiAttributesFactory.createRegularFont());
		headerTextView.setText(getResources().getString(R.string.info_about_text));
		openWebsiteButton.setTypeface(uiAttributesFactory.createRegularFont());
		sendEmailButton.setTypeface(uiAttributesFactory.createRegularFont());

		final Uri companyWebsiteUri = Uri.parse(getResources().getString(R.string.company_website));
		openWebsiteButton.setOnClickListener(createOpenWebsiteButtonListener(companyWebsiteUri));
		sendEmailButton.setOnClickListener(createSendEmailButtonListener());

		final Uri developerWebsiteUri = Uri.parse(getResources().getString(R.string.developer_website));
		// The logo uses the same listener factory as the website button, but with the developer
		// site instead of the company site.
		topDogLogo.setOnClickListener(createOpenWebsiteButtonListener(developerWebsiteUri));

		final TitleBar titleBar = (TitleBar)view.findViewById(R.id.titleBarContainer);
		titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
		titleBar.getTitleView().setText(R.string.about_fragment_title);
		titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
		
		return view;
	}
	
	/**
	 * Each listener captures its own URI, so this one factory serves both the website button and
	 * the logo.
	 */
	private View.OnClickListener createOpenWebsiteButtonListener(final Uri uri)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		};
	}
	
	private View.OnClickListener createSendEmailButtonListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendEmail();
			}
		};
	}
	
	private void sendEmail()
	{
		// Uri.fromParts places the address in the scheme-specific part of a mailto URI and encodes
		// it there.
		final Uri sendMailUri = Uri.fromParts("mailto", getResources().getString(R.string.company_email), null);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, sendMailUri);
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.company_email_subject));
		
		// Checking for a handler first keeps startActivity from throwing ActivityNotFoundException
		// when no email app exists.
		if (Utils.isIntentAvailable(getActivity(), intent))
		{
			startActivity(intent);
		}
		else
		{
			// The retry Runnable calls sendEmail again, so each retry checks for a handler once
			// more and may show this dialog again.
			DialogUtils.showUnavailableEmailHandlerError(getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					sendEmail();
				}
			});
		}
	}
}
