/*
 * Drives luxury activation around a payment. It builds the payment intent and records when the
 * payment was started; after a successful result it rechecks the card and routes to the luxury
 * category, the activate screen or the wait screen. A check first asks LuxuryUtils. If the card is
 * not yet luxury, it shows a wait dialog, waits a configured number of seconds and reloads the
 * card through the data loader. The timestamp in default shared preferences links
 * createPaymentIntent with showActivateOrWaitLuxuryActivity, and a single wait dialog is reused
 * across retries.
 */
package com.zalsanix.luxury;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zalsanix.PaymentActivity;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.Card;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.Utils;
import com.google.common.base.Preconditions;

import java.util.Date;

public class LuxuryActivationManager {
    /**
     * Callers must pass this code to startActivityForResult, because onActivityResult ignores
     * every other code.
     */
    public static final int LUXURY_PAYMENT_REQUEST_CODE = 1;

    private static final String TAG = "LuxuryActivationManager";

    /**
     * Preference key for the time, in milliseconds, when the last payment was started; an absent
     * key means no recorded attempt.
     */
    private static final String ACTIVATION_DATE_KEY = "activationDateKey";
    /**
     * Default returned for a missing key, marking that no attempt is recorded.
     */
    private static final int ACTIVATION_UNDEFINED_TIME = -1;

    private final Context context;
    private final IDataLoader dataLoader;

    private ProgressDialog waitDialog;

    public LuxuryActivationManager(Context context, IDataLoader dataLoader) {
        this.context = Preconditions.checkNotNull(context);
        this.dataLoader = Preconditions.checkNotNull(dataLoader);
    }

    /**
     * RESULT_OK rechecks the card and RESULT_FIRST_USER opens the failure screen. Any other code,
     * such as a cancel, does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LUXURY_PAYMENT_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    checkCardForLuxury();
                    break;
                case Activity.RESULT_FIRST_USER:
                    onLuxuryActivationFailure();
                    break;
            }
        }
    }

    public void onLuxuryActivationFailure() {
        Intent intent = new Intent(context, FailureLuxuryActivationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs the same check as after a successful payment, without starting a payment.
     */
    public void tryToActivateCard() {
        checkCardForLuxury();
    }

    private void checkCardForLuxury() {
        if (LuxuryUtils.getCardIsLuxury(context)) {
            showLuxuryCategory();
        } else {
            startWaitDialog();

            // The configured seconds become the reload delay in milliseconds; for example, 5
            // becomes 5000.
            int reloadingDelay = context.getResources().getInteger(R.integer.purchase_notification_delay_seconds) * 1000;
            // A no-argument Handler posts to the looper of the calling thread, so the reload runs
            // on that thread after the delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadCard();
                }
            }, reloadingDelay);
        }
    }

    private void reloadCard() {
        // A luxury card opens the category. A non-luxury card counts as final only when it came
        // from the server; otherwise the user is told the state is unknown and can retry.
        dataLoader.loadCard(new UiCompletionCallback<Card>(context) {
            @Override
            protected void uiLoadingCompleted(Card card, boolean fromServer) {
                stopWaitDialog();

                if (card.isLuxury()) {
                    showLuxuryCategory();
                } else if (fromServer) {
                    showActivateOrWaitLuxuryActivity();
                } else {
                    showUnavailableInformationAlertDialog();
                }
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                Log.e(TAG, "failed to load card", e);
                stopWaitDialog();
                showUnavailableInformationAlertDialog();
            }

            private void showUnavailableInformationAlertDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);

                builder.setTitle(R.string.unavailable_luxury_activation_information_title);
                builder.setMessage(R.string.unavailable_luxury_activation_information_text);
                builder.setPositiveButton(R.string.try_again_alert_button_title,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reruns the full check, including the wait dialog and the delay.
                        checkCardForLuxury();
                    }
                });
                builder.setNegativeButton(R.string.cancel_alert_button_title,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns to the tabs screen without opening the luxury category.
                        context.startActivity(createTabsFragmentActivityIntent());
                    }
                });
                builder.show();
            }
        }, true);
    }

    private void showLuxuryCategory() {
        Intent intent = createTabsFragmentActivityIntent();
        intent.setAction("com.zalsanix.TabsFragmentActivity.ACTION_SHOW_LUXURY");
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a tabs activity already in the task. It closes
     * everything above that activity and delivers the intent to it instead of creating a new
     * instance.
     */
    private Intent createTabsFragmentActivityIntent() {
        Intent intent = new Intent(context, TabsFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void showActivateOrWaitLuxuryActivity() {
        // Hours become milliseconds: 24 hours give 86,400,000 ms, the window in which a started
        // payment still counts as pending.
        int validTimeMs = context.getResources().getInteger(R.integer.luxury_activation_request_valid_time_hours) *
                60 * 60 * 1000;
        long lastActivationTime = getLastActivationTime();
        Intent intent;

        // With no recorded attempt, or one older than the window, the user is sent back to pay and
        // the stale time is cleared. A recent attempt shows the wait screen instead.
        if (lastActivationTime == ACTIVATION_UNDEFINED_TIME ||
            new Date().getTime() - lastActivationTime > validTimeMs) {
            intent = new Intent(context, ActivateLuxuryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            setLastActivationDate(null);
        } else {
            intent = new Intent(context, WaitLuxuryActivationActivity.class);
        }
        context.startActivity(intent);
    }

    private long getLastActivationTime() {
        return Utils.getDefaultSharedPreferences(context).getLong(ACTIVATION_DATE_KEY, ACTIVATION_UNDEFINED_TIME);
    }

    private void setLastActivationDate(Date date) {
        SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences(context).edit();

        if (date == null) {
            editor.remove(ACTIVATION_DATE_KEY);
        } else {
            editor.putLong(ACTIVATION_DATE_KEY, date.getTime());
        }
        // commit writes synchronously, so the stored time is in place before the caller goes on to
        // start the payment screen.
        editor.commit();
    }

    private void startWaitDialog() {
        // The dialog is created once and reused, so repeated checks show the same dialog rather
        // than stacking new ones.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(context);
            waitDialog.setMessage(context.getString(R.string.please_wait));
            waitDialog.setCancelable(false);
        }

        waitDialog.show();
    }

    private void stopWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Passing true records now as the start of a payment attempt. The success and fail addresses
     * come from resources and are passed both as they are and, wrapped, inside the payment
     * address.
     */
    public Intent createPaymentIntent(String email, boolean needsToUpdateLastActivationDate) {
        if (needsToUpdateLastActivationDate) {
            setLastActivationDate(new Date());
        }

        String successUrl = context.getResources().getString(R.string.luxury_activation_success_url);
        String failUrl = context.getResources().getString(R.string.luxury_activation_fail_url);
        String paymentUrl = createActivateUri(email, successUrl, failUrl).toString();

        return PaymentActivity.createPaymentIntent(context, successUrl, failUrl, paymentUrl, null, true);
    }

    /**
     * Adds two path segments to the service address, then query parameters for the card number,
     * the email, a fixed citySpecific flag and both wrapped return addresses. Uri.Builder
     * percent-encodes each value, so each nested address stays a single parameter.
     */
    private Uri createActivateUri(String email, String successUrl, String failUrl) {
        Uri.Builder builder = Uri.parse(getServiceUrl()).buildUpon();

        builder.appendPath("rbk").appendPath("luxury");
        builder.appendQueryParameter("number", Integer.toString(Utils.getCardNumber(context)));
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("citySpecific", "true");
        builder.appendQueryParameter("successUrl", wrapWithRedirectUrl(successUrl));
        builder.appendQueryParameter("failUrl", wrapWithRedirectUrl(failUrl));

        return builder.build();
    }

    /**
     * Nests the given address as the url parameter of the service's redirect path.
     */
    private String wrapWithRedirectUrl(String url) {
        Uri.Builder builder = Uri.parse(getServiceUrl()).buildUpon();

        builder.appendPath("rbk").appendPath("redirect");
        builder.appendQueryParameter("url", url);

        return builder.build().toString();
    }

    private String getServiceUrl() {
        return context.getResources().getString(R.string.service_url);
    }
}
