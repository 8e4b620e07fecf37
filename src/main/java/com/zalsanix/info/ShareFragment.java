/*
 * Lets the user share a text through SMS, e-mail, Twitter, Facebook, VK, WhatsApp, Instagram,
 * Viber and Telegram. The text is either the default resource text or a text about a member, offer
 * or event. A caller picks one with shareMember, shareOffer or shareEvent, which fill shareText
 * and shareHeaderResId; getShareHeader and getShareText read them later and fall back to resource
 * strings while they are null. onCreateView sets up the VK SDK and the SocialAuth adapter, then
 * binds each button to a handler that usually checks that the intent resolves, asks for
 * confirmation and then starts the intent or posts through a library. VK and Twitter posts finish
 * in asynchronous listeners, which report the result with dialogs that appear only while the
 * fragment is attached.
 */
package com.zalsanix.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * Fragment for sharing the app or a selected item via SMS, e-mail, social networks and messengers.
 */
public class ShareFragment extends Fragment {

    private static final String TAG = "ShareFragment";

    /**
     * Text set by one of the share methods; while null, getShareText uses the share_text resource
     * instead.
     */
    private String shareText;
    /**
     * Header string resource chosen by the share methods; while null, getShareHeader uses
     * share_fragment_default_header.
     */
    private Integer shareHeaderResId;

    /**
     * Activity saved in onAttach; used for resource lookups and for building result dialogs,
     * including from asynchronous callbacks.
     */
    private Context context;

    /**
     * VK SDK callbacks, registered in configureSocialLibs. A new token and a renewed token both
     * lead straight to postMessageToVk, so an authorize call made from the VK button finishes the
     * share once login succeeds.
     */
    private final VKSdkListener vkSdkListener = new VKSdkListener() {

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            Log.d(TAG, "VK token has expired");
            // Asks again for the wall permission; the fresh token then arrives in
            // onReceiveNewToken, which posts the message.
            VKSdk.authorize("wall");
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // Denial is only logged; the user sees no dialog for it.
            Log.d(TAG, "VK user denied access: " + authorizationError.errorMessage);
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            Log.d(TAG, "new token was received from vk");
            postMessageToVk();
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            Log.d(TAG, "renewed token was received from vk");
            postMessageToVk();
        }
    };

    /**
     * SocialAuth listener for Twitter login. The tweet is sent only from onComplete, after
     * authorization has finished.
     */
    private final SocialAuthAdapter socialAuthAdapter = new SocialAuthAdapter(new DialogListener() {

        @Override
        public void onComplete(Bundle values) {
            // The bundle names the provider that finished; only TWITTER is added in
            // configureSocialLibs, and the check ensures that nothing else starts a tweet.
            String providerId = values.getString("provider");

            if (SocialAuthAdapter.Provider.TWITTER.name().equalsIgnoreCase(providerId)) {
                postTweet();
            }
        }

        @Override
        public void onError(SocialAuthError error) {
            Log.e(TAG, "failed to perform social auth operation", error);

            // With no message there is nothing to match, so no dialog is shown; the error has
            // already been logged above.
            if (error == null || error.getMessage() == null) {
                return;
            }

            // the library reports connectivity problems only through the error message text
            if (error.getMessage().contains("Please check your Internet connection")) {
                showInternetConnectionError(error.getProviderId());
            }
        }

        @Override
        public void onCancel() { }

        @Override
        public void onBack() { }

        // Only Twitter connectivity failures get a dialog; for any other provider the error is
        // only logged.
        private void showInternetConnectionError(String providerId) {
            if (SocialAuthAdapter.Provider.TWITTER.name().equalsIgnoreCase(providerId)) {
                showAlertDialogIfPossible(R.string.error,
                                          R.string.failed_to_post_message_to_twitter_unavailable_internet, null);
            }
        }
    });

    /**
     * Sets up the social libraries before inflating, so the VK listener and the Twitter provider
     * exist before any button can be tapped. The header text is read once here, so a share method
     * must run before the view is created for the header to match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        configureSocialLibs();

        View rootView = inflater.inflate(R.layout.fragment_share, container, false);
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Button shareSmsButton = (Button) rootView.findViewById(R.id.shareSmsButton);
        Button shareEmailButton = (Button) rootView.findViewById(R.id.shareEmailButton);
        Button shareTwitterButton = (Button) rootView.findViewById(R.id.shareTwitterButton);
        Button shareFacebookButton = (Button) rootView.findViewById(R.id.shareFacebookButton);
        Button shareVkButton = (Button) rootView.findViewById(R.id.shareVkButton);
        Button shareWhatsAppButton = (Button) rootView.findViewById(R.id.shareWhatsAppButton);
        Button shareInstagramButton = (Button) rootView.findViewById(R.id.shareInstagramButton);
        Button shareViberButton = (Button) rootView.findViewById(R.id.shareViberButton);
        Button shareTelegramButton = (Button) rootView.findViewById(R.id.shareTelegramButton);
        TextView headerTextView = (TextView) rootView.findViewById(R.id.headerTextView);

        headerTextView.setTypeface(uiAttributesFactory.createRegularFont());
        headerTextView.setText(getShareHeader());

        shareSmsButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareEmailButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareTwitterButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareFacebookButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareVkButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareWhatsAppButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareInstagramButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareViberButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareTelegramButton.setTypeface(uiAttributesFactory.createRegularFont());

        shareSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSmsShareIntent();
            }
        });

        shareEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailShareIntent();
            }
        });

        shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTwitterShareButtonPressed();
            }
        });

        shareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookShareButtonPressed();
            }
        });

        shareVkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVkShareButtonPressed();
            }
        });

        shareWhatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWhatsAppShareButtonPressed();
            }
        });

        shareInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInstagramShareButtonPressed();
            }
        });

        shareViberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViberShareButtonPressed();
            }
        });

        shareTelegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTelegramShareButtonPressed();
            }
        });

        // The back button of the title bar is handled by BackButtonListener for the hosting
        // activity.
        TitleBar titleBar = (TitleBar)rootView.findViewById(R.id.titleBarContainer);
        titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        titleBar.getTitleView().setText(R.string.share_fragment_title);
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

        return rootView;
    }

    /**
     * Example: after shareOffer the header resource is share_fragment_share_offer_header; if no
     * share method has run, it is the default header.
     */
    private String getShareHeader() {
        return getResources().getString(shareHeaderResId != null ? shareHeaderResId
                                                                 : R.string.share_fragment_default_header);
    }

    /**
     * Keeps the activity as the context for later resource lookups and dialogs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Runs from every onCreateView, so each recreated view registers the VK listener, the Twitter
     * provider and the callback URL again.
     */
    private void configureSocialLibs() {
        VKSdk.initialize(vkSdkListener, getResources().getString(R.string.vk_app_id));

        socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
        socialAuthAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER,
                                      getResources().getString(R.string.twitter_callback_url));
    }

    /**
     * The bare smsto: URI opens the SMS app with no recipient set; the body is passed in the
     * sms_body extra and includes the site URL.
     */
    private void startSmsShareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", getShareText(true));
        // A device without an SMS app, such as a tablet, has no handler for the intent.
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            showAlertDialogIfPossible(R.string.not_installed_application_message_sms, null);
        }
    }

    /**
     * Checks first whether any app handles the intent. If none does, the error helper gets a
     * Runnable that runs this whole method again, rebuilding the intent and checking again.
     */
    private void startEmailShareIntent() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getShareText(true));

        if (Utils.isIntentAvailable(getActivity(), emailIntent)) {
            startActivity(emailIntent);
        } else {
            DialogUtils.showUnavailableEmailHandlerError(getActivity(), new Runnable() {
                @Override
                public void run() {
                    startEmailShareIntent();
                }
            });
        }
    }

    /**
     * The Facebook intent carries only the share URL; the text goes to the clipboard in
     * postMessageToFacebook after the user confirms.
     */
    private void onFacebookShareButtonPressed() {
        final Intent intent = createIntentForPostingMessageToFacebook();

        if (Utils.isIntentAvailable(getActivity(), intent)) {
            showConfirmationDialog(R.string.message_sending_facebook_confirmation_text,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           postMessageToFacebook(intent);
                                       }
                                   });
        } else {
            showAlertDialogIfPossible(R.string.not_installed_application_message_facebook, null);
        }
    }

    /**
     * No app check for Twitter: confirming starts SocialAuth authorization, and the tweet is sent
     * later from the adapter's onComplete.
     */
    private void onTwitterShareButtonPressed() {
        showConfirmationDialog(R.string.message_sending_twitter_confirmation_text,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       socialAuthAdapter.authorize(getActivity(), SocialAuthAdapter.Provider.TWITTER);
                                   }
                               });
    }

    /**
     * If wakeUpSession returns true, a stored VK session is reused and the post is made at once;
     * otherwise authorization is started and vkSdkListener posts when a token arrives.
     */
    private void onVkShareButtonPressed() {
        showConfirmationDialog(R.string.message_sending_vk_confirmation_text,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       if (VKSdk.wakeUpSession()) {
                                           postMessageToVk();
                                       } else {
                                           VKSdk.authorize("wall");
                                       }
                                   }
                               });
    }

    /**
     * Sends a plain-text intent to the WhatsApp package through the common messenger path.
     */
    private void onWhatsAppShareButtonPressed() {
        postMessageToExternalApp("com.whatsapp",
                                 R.string.message_sending_whats_app_confirmation_text,
                                 R.string.not_installed_application_message_whatsapp);
    }

    /**
     * Same common path as WhatsApp, aimed at the Viber package.
     */
    private void onViberShareButtonPressed() {
        postMessageToExternalApp("com.viber.voip",
                                 R.string.message_sending_viber_confirmation_text,
                                 R.string.not_installed_application_message_viber);
    }

    /**
     * Common path for messengers that take the text directly. It builds a text/plain send intent
     * for packageName, asks for confirmation and then starts it; if no activity resolves the
     * intent, it shows notInstalledMessageId instead.
     */
    private void postMessageToExternalApp(final String packageName,
                                          int confirmationMessageId,
                                          int notInstalledMessageId) {
        // The intent is built before the check, so the text it carries is the one in effect when
        // the button is pressed.
        final Intent intent = createIntentForPostingMessageToExternalApp(packageName);

        if (Utils.isIntentAvailable(getActivity(), intent)) {
            showConfirmationDialog(confirmationMessageId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
        } else {
            showAlertDialogIfPossible(notInstalledMessageId, null);
        }
    }

    /**
     * The Instagram intent carries only an image, so after confirmation postMessageToInstagram
     * copies the text to the clipboard before opening the app.
     */
    private void onInstagramShareButtonPressed() {
        final Intent intent = createIntentForPostingMessageToInstagram();

        if (Utils.isIntentAvailable(getActivity(), intent)) {
            showConfirmationDialog(R.string.message_sending_instagram_confirmation_text,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           postMessageToInstagram(intent);
                                       }
                                   });
        } else {
            showAlertDialogIfPossible(R.string.not_installed_application_message_instagram, null);
        }
    }

    /**
     * Builds the same text intent as WhatsApp and Viber. After confirmation, though, Telegram also
     * shows an explanatory dialog and puts the text on the clipboard before starting.
     */
    private void onTelegramShareButtonPressed() {
        final Intent intent = createIntentForPostingMessageToExternalApp("org.telegram.messenger");

        if (Utils.isIntentAvailable(getActivity(), intent)) {
            showConfirmationDialog(R.string.message_sending_telegram_confirmation_text,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           postMessageToTelegram(intent);
                                       }
                                   });
        } else {
            showAlertDialogIfPossible(R.string.not_installed_application_message_telegram, null);
        }
    }

    /**
     * Posts to the user's VK wall. The text has no URL suffix, because the share URL is sent
     * separately as the attachment. Results go through showAlertDialogIfPossible because the
     * response can arrive after the fragment has been detached.
     */
    private void postMessageToVk() {
        String message = getShareText(false);
        String shareUrl = context.getResources().getString(R.string.share_url);

        VKRequest request = VKApi.wall().post(VKParameters.from("message", message, "attachments", shareUrl));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                showAlertDialogIfPossible(R.string.message_was_posted_to_vk, null);
            }

            @Override
            public void onError(VKError error) {
                Log.e(TAG, "failed to post message to vk wall, reason: " + error.errorMessage);
                showAlertDialogIfPossible(R.string.error, R.string.failed_to_post_message_to_vk, null);
            }
        });
    }

    /**
     * Shows the explanation first; the text is copied and Instagram opened only when the user
     * presses that dialog's close button.
     */
    private void postMessageToInstagram(final Intent intent) {
        showAlertDialogIfPossible(R.string.message_before_post_to_instagram, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.copyToClipboard(getActivity(), getShareText(true));
                startActivity(intent);
            }
        });
    }

    /**
     * Decodes the bundled logo and inserts it into the device image store each time it runs.
     * insertImage returns a content URI string, or null if storing fails; in that case the intent
     * is sent without a stream.
     */
    private Intent createIntentForPostingMessageToInstagram() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        String imageUri = MediaStore.Images.Media.insertImage(
                getActivity().getContentResolver(),
                BitmapFactory.decodeResource(getResources(), R.drawable.social_network_logo),
                null, null);

        if (imageUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        }
        // Limits resolution to the Instagram package, so the availability check fails when that
        // app is missing.
        sendIntent.setPackage("com.instagram.android");

        return sendIntent;
    }

    /**
     * Same flow as Instagram: the dialog explains the step, then closing it copies the text with
     * the URL and starts Telegram.
     */
    private void postMessageToTelegram(final Intent intent) {
        showAlertDialogIfPossible(R.string.message_before_post_to_telegram, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.copyToClipboard(getActivity(), getShareText(true));
                startActivity(intent);
            }
        });
    }

    /**
     * The text includes the site URL, because the target app receives nothing else from this
     * intent.
     */
    private Intent createIntentForPostingMessageToExternalApp(String packageName) {
        String message = getShareText(true);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        intent.setPackage(packageName);

        return intent;
    }

    /**
     * Copies the text without the URL, because the intent from
     * createIntentForPostingMessageToFacebook already carries the URL.
     */
    private void postMessageToFacebook(final Intent intent) {
        showAlertDialogIfPossible(R.string.message_before_post_to_facebook, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.copyToClipboard(getActivity(), getShareText(false));
                startActivity(intent);
            }
        });
    }

    /**
     * Only the share URL is put in the text extra, with no share text.
     */
    private Intent createIntentForPostingMessageToFacebook() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                        context.getResources().getString(R.string.share_url));
        intent.setPackage("com.facebook.katana");

        return intent;
    }

    /**
     * Called only after Twitter authorization has completed. It posts the text with the URL as the
     * status, and the listener turns the returned status code into a success or an error dialog.
     */
    private void postTweet() {
        socialAuthAdapter.updateStatus(getShareText(true), new SocialAuthListener<Integer>() {
            @Override
            public void onExecute(String s, Integer status) {
                if (isSuccessSocialAuthStatus(status)) {
                    showAlertDialogIfPossible(R.string.message_was_posted_to_twitter, null);
                } else {
                    // A status outside the accepted codes, including null, counts as a failure.
                    Log.e(TAG, "failed to post tweet, status: " + status);
                    showAlertDialogIfPossible(R.string.error, R.string.failed_to_post_message_to_twitter, null);
                }
            }

            @Override
            public void onError(SocialAuthError socialAuthError) {
                Log.e(TAG, "failed to post tweet", socialAuthError);
                showAlertDialogIfPossible(R.string.error, R.string.failed_to_post_message_to_twitter, null);
            }
        }, true);
    }

    /**
     * Accepts only 200, 201 and 204; for example, 403 or null gives false.
     */
    private boolean isSuccessSocialAuthStatus(Integer status) {
        return status != null && (status == 200 || status == 201 || status == 204);
    }

    /**
     * Uses shareText when a share method has set it, otherwise the share_text resource. With
     * addSiteUrlSuffix a space and the share_url resource are appended; for example, offer
     * description "Free coffee" becomes "Free coffee " followed by the URL.
     */
    private String getShareText(boolean addSiteUrlSuffix) {
        return shareText == null ? getDefaultShareText(addSiteUrlSuffix)
                                 : getSharePromoText(addSiteUrlSuffix);
    }

    private String getDefaultShareText(boolean addSiteUrlSuffix) {
        String result;

        // The suffix is wanted for channels that send only text; VK and Facebook pass false
        // because their URL goes elsewhere.
        if (addSiteUrlSuffix) {
            String shareText = context.getResources().getString(R.string.share_text);
            String shareUrl = context.getResources().getString(R.string.share_url);
            result = String.format("%s %s", shareText, shareUrl);
        } else {
            result = context.getResources().getString(R.string.share_text);
        }

        return result;
    }

    /**
     * Same layout as the default text, but built from the text set by a share method.
     */
    private String getSharePromoText(boolean addSiteUrlSuffix) {
        String result;

        if (addSiteUrlSuffix) {
            String shareUrl = context.getResources().getString(R.string.share_url);
            result = String.format("%s %s", shareText, shareUrl);
        } else {
            result = shareText;
        }

        return result;
    }

    /**
     * The negative button has no listener, so pressing it only dismisses the dialog; the action
     * runs only from the positive button.
     */
    private void showConfirmationDialog(int messageStringId,
                                        DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageStringId);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, onPositiveClickListener);
        builder.create().show();
    }

    /**
     * Variant with no title; the dialog shows only the message and a close button.
     */
    private void showAlertDialogIfPossible(Integer messageResId, DialogInterface.OnClickListener onCloseClickListener) {
        showAlertDialogIfPossible(null, messageResId, onCloseClickListener);
    }

    /**
     * VK and SocialAuth callbacks can arrive after the fragment has left its activity; isAdded
     * stops a dialog from being built then. A null listener makes the close button only dismiss
     * the dialog.
     */
    private void showAlertDialogIfPossible(Integer titleResId,
                                           Integer messageResId,
                                           DialogInterface.OnClickListener onCloseClickListener) {
        if (isAdded()) { // skip the dialog when the fragment is not attached
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (titleResId != null) {
                builder.setTitle(titleResId);
            }

            builder.setMessage(messageResId);
            builder.setPositiveButton(R.string.close, onCloseClickListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sets the header and the text that the view and the buttons read later. A discount containing
     * a percent sign gets a fixed word in front of it: name "Cafe" with discount "10%" gives "Cafe
     * - " plus that word and "10%", while a discount such as "gift" gives "Cafe - gift".
     */
    public void shareMember(Member member) {
        shareHeaderResId = R.string.share_fragment_share_member_header;

        String discountText = member.getDiscount() != null && member.getDiscount().contains("%")
                ? String.format("скидка %s", member.getDiscount())
                : member.getDiscount();

        shareText = String.format("%s - %s", member.getName(), discountText);
    }

    /**
     * The offer description is used exactly as it is, both as the text and before any URL suffix.
     */
    public void shareOffer(Offer offer) {
        shareHeaderResId = R.string.share_fragment_share_offer_header;
        shareText = offer.getDescription();
    }

    /**
     * Coupons are shared as member name and event name; other events as their name followed by the
     * date as two-digit day, month and year, a slash, then hour and minute.
     */
    public void shareEvent(Event event) {
        if (event.isCoupon()) {
            shareHeaderResId = R.string.share_fragment_share_coupon_header;
            shareText = String.format("%s - %s", event.getMember().getName(), event.getName());
        } else {
            shareHeaderResId = R.string.share_fragment_share_ticket_header;
            shareText = String.format("%s %s", event.getName(),
                                      new SimpleDateFormat("dd.MM.yy / HH:mm").format(event.getDate()));
        }
    }
}
