/*
 * Shows the info tab's menu: a title bar with a menu button, and four buttons. Three of the
 * buttons push a new terms-of-use, share or about fragment onto the parent InfoTabFragment. The
 * feedback button starts a mailto email intent, or shows a retry dialog when no app can handle it.
 * The view references are taken in onCreateView, used by configureUi and setupFonts, and cleared
 * in onDestroyView, so those methods work only while the view exists.
 */
package com.zalsanix.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

@SuppressLint("ValidFragment")
public class InfoFragment extends Fragment
{
	/**
	 * The view fields are set in onCreateView and set to null in onDestroyView, so they never
	 * point into a destroyed view hierarchy.
	 */
	private TitleBar titleBar;

	private Button termsOfUseButton;
	private Button shareButton;
	private Button feedbackButton;
	private Button aboutButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		
		termsOfUseButton = (Button)rootView.findViewById(R.id.termsOfUseButton);
		shareButton = (Button)rootView.findViewById(R.id.shareButton);
		feedbackButton = (Button)rootView.findViewById(R.id.feedbackButton);
		aboutButton = (Button)rootView.findViewById(R.id.aboutDeveloperButton);
		
		titleBar = (TitleBar)rootView.findViewById(R.id.titleBarContainer);
		
		// Must run after all the fields above are found, because configureUi and setupFonts
		// dereference every one of them.
		configureUi();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		// Dropping the references lets the destroyed views be garbage collected while the fragment
		// instance itself stays alive, for example on a back stack.
		titleBar = null;
		termsOfUseButton = null;
		shareButton = null;
		feedbackButton = null;
		aboutButton = null;
		
		super.onDestroyView();
	}
	
	private void configureUi()
	{
		titleBar.getTitleView().setText(R.string.info_fragment_title);
		titleBar.showActionButton(
				TitleBar.ButtonType.Menu, 
				new MenuButtonListener((TabsFragmentActivity)getActivity()));

		titleBar.alignTitleCenter();
		
		setupFonts();
		
		termsOfUseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// InfoFragment.this is passed because a bare this inside the anonymous listener
				// would refer to the listener, not to the fragment.
				getTabFragment().pushFragment(new TermsOfUseFragment(), InfoFragment.this, true);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getTabFragment().pushFragment(new ShareFragment(), InfoFragment.this, true);
			}
		});
		
		feedbackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startFeedbackIntent();
			}
		});
		
		aboutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getTabFragment().pushFragment(new AboutFragment(), InfoFragment.this, true);
			}
		});
	}
	
	private void setupFonts()
	{
		final UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
		
		titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
		termsOfUseButton.setTypeface(uiAttributesFactory.createRegularFont());
		shareButton.setTypeface(uiAttributesFactory.createRegularFont());
		feedbackButton.setTypeface(uiAttributesFactory.createRegularFont());
		aboutButton.setTypeface(uiAttributesFactory.createRegularFont());
	}
	
	private void startFeedbackIntent()
	{
		final Intent intent = new Intent(
			Intent.ACTION_SENDTO, 
			Uri.fromParts("mailto", getResources().getString(R.string.feedback_email), null));
			
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_email_subject));
		
		// Checking for a handler first keeps startActivity from throwing ActivityNotFoundException
		// when no email app is installed.
		if (Utils.isIntentAvailable(getActivity(), intent))
		{
			startActivity(intent);
		}
		else
		{
			showUnavailableEmailHandlerError();
		}
	}
	
	private void showUnavailableEmailHandlerError()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unavailable_email_handlers_error_title);
		builder.setMessage(R.string.unavailable_email_handlers_error_text);
		builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Retry runs the whole method again, so it checks for a handler once more and may
				// reopen this dialog.
				startFeedbackIntent();
			}
		});
		builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private InfoTabFragment getTabFragment()
	{
		// The cast requires this fragment to be a child of an InfoTabFragment. For a top-level
		// fragment getParentFragment returns null, and the pushFragment call in the button
		// listeners then fails.
		return (InfoTabFragment)getParentFragment();
	}
}
