/*
 * Screen where the user pays for luxury activation. It loads the current price for the stored card
 * number behind a blocking progress dialog, shows the price in a comma-separated form, and
 * collects an email address. The pay button and the keyboard's Done action both validate the
 * email, save it as the last entered one, and launch a payment screen built by a lazily created
 * LuxuryActivationManager. The payment result comes back through onActivityResult and is handed to
 * that same manager, which picks the next screen. The price request and the manager share the one
 * data loader created in onCreate.
 */
package com.zalsanix.luxury;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.persistence.DefaultDataLoader;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.BaseActionBarActivity;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public class ActivateLuxuryActivity extends BaseActionBarActivity {
    private static final String TAG = "ActivateLuxuryActivity";

    private TextView priceTextView;
    private EditText emailEditText;

    /**
     * Created in onCreate before anything reads it, and passed on to the activation manager, so
     * the price request and activation use the same loader and preferences.
     */
    private IDataLoader dataLoader;
    /**
     * Stays null until getLuxuryActivationManager first runs, which happens when a payment starts
     * or a result arrives.
     */
    private LuxuryActivationManager luxuryActivationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_luxury);

        // Must be set before loadLuxuryPrice and before any manager is created, since both read
        // this field.
        dataLoader = new DefaultDataLoader(this, Utils.getDefaultSharedPreferences(this));

        // Both fields are filled before setupFonts, configureEmailEditText and
        // adjustPriceTextView, which use them directly.
        priceTextView = (TextView)findViewById(R.id.priceTextView);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        setupFonts();
        configureButtons();
        configureEmailEditText();
        adjustPriceTextView(priceTextView);

        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(findViewById(R.id.parentView));
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBarContainer);
        titleBar.setupForLuxury();
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(this));

        // Runs last, so the progress dialog opens over a fully built layout.
        loadLuxuryPrice();
    }

    @Override
    protected void onDestroy() {
        priceTextView = null;
        emailEditText = null;

        super.onDestroy();
    }

    /**
     * Applies the regular font to the title, the price, both pay-button captions and the two
     * buttons. The layout must contain all six views, otherwise the null lookup throws a
     * NullPointerException.
     */
    private void setupFonts() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(this);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView payButtonMessage1TextView = (TextView) findViewById(R.id.payButtonMessage1TextView);
        TextView payButtonMessage2TextView = (TextView) findViewById(R.id.payButtonMessage2TextView);
        Button payButton = (Button) findViewById(R.id.payButton);
        Button returnButton = (Button) findViewById(R.id.returnButton);

        titleTextView.setTypeface(uiAttributesFactory.createRegularFont());
        priceTextView.setTypeface(uiAttributesFactory.createRegularFont());
        payButtonMessage1TextView.setTypeface(uiAttributesFactory.createRegularFont());
        payButtonMessage2TextView.setTypeface(uiAttributesFactory.createRegularFont());
        payButton.setTypeface(uiAttributesFactory.createRegularFont());
        returnButton.setTypeface(uiAttributesFactory.createRegularFont());
    }

    /**
     * Pay goes through the same validation path as the keyboard Done action. Return only closes
     * the screen and leaves stored state untouched.
     */
    private void configureButtons() {
        Button payButton = (Button) findViewById(R.id.payButton);
        Button returnButton = (Button) findViewById(R.id.returnButton);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateLuxuryActivity.this.tryToActivateCard();
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateLuxuryActivity.this.finish();
            }
        });
    }

    private void configureEmailEditText() {
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action is consumed. Returning false for any other action leaves it
                // to the default editor handling.
                boolean handled;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is hidden before validation, so a following dialog or payment
                    // screen opens without it.
                    KeyboardUtils.hideKeyboard(emailEditText);
                    tryToActivateCard();
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // Prefills the address that activateCard stored on an earlier attempt.
        emailEditText.setText(Utils.getLastEnteredEmail(this));
    }

    /**
     * The view's height is only known after layout, so the margin is set in a global layout
     * listener that removes itself after its first run.
     */
    private void adjustPriceTextView(final TextView priceTextView) {
        ViewTreeObserver viewTreeObserver = priceTextView.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Shift the price up by half its height once it has been measured
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)priceTextView.getLayoutParams();
                    // Unary minus applies before the integer division: a height of 41 gives -41 /
                    // 2 = -20, then -27. The negative top margin moves the view up.
                    params.topMargin = -priceTextView.getHeight() / 2 - 7;
                    priceTextView.setLayoutParams(params);

                    // Below API 16 only removeGlobalOnLayoutListener exists. Removing the listener
                    // keeps the margin from being recomputed on every later layout pass.
                    if (Build.VERSION.SDK_INT < 16) {
                        priceTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        priceTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Blocks the screen with a non-cancelable dialog until the loader answers for the card number
     * from Utils. The dialog is dismissed in both outcomes before anything else is shown.
     */
    private void loadLuxuryPrice() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        dataLoader.loadLuxuryPrice(Utils.getCardNumber(this), new UiCompletionCallback<Float>(this) {
            @Override
            protected void uiLoadingCompleted(Float price) {
                // The isShowing check skips dismissing a dialog that is no longer on screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                updateLuxuryPrice(price);
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                Log.e(TAG, "failed to load luxury price", e);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On failure there is no price to show, so the user can either retry, which reruns
                // this whole method with a fresh progress dialog, or cancel, which finishes the
                // activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivateLuxuryActivity.this);

                builder.setTitle(R.string.unavailable_luxury_price_error_title);
                builder.setMessage(R.string.unavailable_luxury_price_error_text);
                builder.setPositiveButton(R.string.try_again_alert_button_title,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadLuxuryPrice();
                    }
                });
                builder.setNegativeButton(R.string.cancel_alert_button_title,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The pattern gives two fractional digits and an optional integer part. Then the point becomes
     * a comma and a whole amount ends in a dash: 12.5 gives 12.50 then 12,50; 100.0 gives 100,00
     * then 100,-; 0.5 gives ,50 because # allows an empty integer part.
     */
    private void updateLuxuryPrice(Float newPrice) {
        DecimalFormat format = new DecimalFormat("#.00");
        format.getDecimalFormatSymbols().setDecimalSeparator(',');

        // This replace is what swaps the separator; if the default locale already prints a comma,
        // the string passes through unchanged.
        String priceString = format.format(newPrice).replace(".", ",");
        if (priceString.endsWith(",00")) {
            priceString = priceString.replace(",00", ",-");
        }

        priceTextView.setText(priceString);
    }

    /**
     * A valid address proceeds first. Otherwise an empty or whitespace-only entry gets the
     * missing-address message, and anything else gets the incorrect-address message.
     */
    private void tryToActivateCard() {
        String email = emailEditText.getText().toString();

        if (Utils.isValidEmailAddress(email)) {
            activateCard(email);
        } else if (StringUtils.isBlank(email)) {
            showEmailValidationError(R.string.missing_email_address_title, R.string.missing_email_address_text);
        } else {
            showEmailValidationError(R.string.incorrect_email_address_title, R.string.incorrect_email_address_text);
        }
    }

    /**
     * The address is saved before launching, so it is prefilled next time. Passing true makes the
     * manager record now as the start of a payment attempt, which later decides between the
     * activate and wait screens.
     */
    private void activateCard(String email) {
        Utils.setLastEnteredEmail(this, email);

        Intent paymentIntent = getLuxuryActivationManager().createPaymentIntent(email, true);
        startActivityForResult(paymentIntent, LuxuryActivationManager.LUXURY_PAYMENT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager filters by its own payment request code, so every result can be forwarded
        // without checking here.
        getLuxuryActivationManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One-button alert used for both validation failures. The entered text is left as is, so the
     * user can correct it.
     */
    private void showEmailValidationError(int titleResourceId, int textResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResourceId);
        builder.setMessage(textResourceId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Because of lazy creation, a result delivered to a recreated activity still gets a manager
     * bound to this instance and its loader.
     */
    private LuxuryActivationManager getLuxuryActivationManager() {
        if (luxuryActivationManager == null) {
            luxuryActivationManager = new LuxuryActivationManager(this, dataLoader);
        }

        return luxuryActivationManager;
    }
}
