/*
 * Hosts a payment page in a WebView and turns navigation to a success or failure URL into an
 * activity result. Callers build the launch intent with createPaymentIntent, and onCreate reads
 * the same extras back. It then sets up the title bar and the WebView client before loading the
 * payment URL. The client checks each navigation: a URL containing successUrl finishes with
 * RESULT_OK, one containing failUrl finishes with RESULT_FAIL, and any other URL loads normally.
 * Page start and finish swap a progress bar with the WebView, and the first finished page on the
 * card host gets a script that restyles its card inputs.
 */
package com.zalsanix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalsanix.utils.BaseActionBarActivity;
import com.zalsanix.utils.UIAttributesFactory;

public class PaymentActivity extends BaseActionBarActivity {
    /**
     * 1 equals Activity.RESULT_FIRST_USER, so it can't clash with RESULT_OK (-1) or with
     * RESULT_CANCELED (0), which the caller gets if the activity finishes without setting a
     * result.
     */
    public static final int RESULT_FAIL = 1;

    /**
     * These keys are written by createPaymentIntent and read by onCreate, so both sides must use
     * the same constants.
     */
    public final static String PAYMENT_URL_EXTRA_KEY = "PAYMENT_URL_EXTRA_KEY";
    public final static String SUCCESS_URL_EXTRA_KEY = "SUCCESS_URL_EXTRA_KEY";
    public final static String FAIL_URL_EXTRA_KEY = "FAIL_URL_EXTRA_KEY";
    public final static String TITLE_EXTRA_KEY = "TITLE_EXTRA_KEY";
    public final static String IS_LUXURY_STYLE_EXTRA_KEY = "IS_LUXURY_STYLE_EXTRA_KEY";

    private WebView webView;
    private ProgressBar loadingProgressBar;

    private String successUrl;
    private String failUrl;
    /**
     * Set after the card-page script has run once, so later page finishes on that host don't
     * inject it again; the flag lives only as long as this activity instance.
     */
    private boolean rbkPageModified;

    /**
     * The caller must start this intent for a result to receive RESULT_OK or RESULT_FAIL. A null
     * title leaves its extra out, so onCreate reads null and the title bar keeps its layout text.
     */
    public static Intent createPaymentIntent(Context context, String successUrl, String failUrl, String paymentPageUrl,
                                             String title, boolean luxuryStyle) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(PAYMENT_URL_EXTRA_KEY, paymentPageUrl);
        intent.putExtra(SUCCESS_URL_EXTRA_KEY, successUrl);
        intent.putExtra(FAIL_URL_EXTRA_KEY, failUrl);
        if (title != null)
            intent.putExtra(TITLE_EXTRA_KEY, title);
        intent.putExtra(IS_LUXURY_STYLE_EXTRA_KEY, luxuryStyle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        webView = (WebView) findViewById(R.id.webView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

        Intent activityIntent = getIntent();
        String paymentUrl = activityIntent.getStringExtra(PAYMENT_URL_EXTRA_KEY);
        successUrl = activityIntent.getStringExtra(SUCCESS_URL_EXTRA_KEY);
        failUrl = activityIntent.getStringExtra(FAIL_URL_EXTRA_KEY);
        String title = activityIntent.getStringExtra(TITLE_EXTRA_KEY);
        // A missing extra falls back to the normal style.
        boolean luxuryStyle = activityIntent.getBooleanExtra(IS_LUXURY_STYLE_EXTRA_KEY, false);

        // Both setups run before loadUrl, so the first page's start and finish callbacks already
        // find the client and the progress bar ready.
        setupTitleBar(luxuryStyle, title);
        setupWebView();

        webView.loadUrl(paymentUrl);
    }

    private void setupTitleBar(boolean luxuryStyle, String title) {
        // The layout's container must be a TitleBar, or this cast throws.
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBarContainer);
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(this));
        if (luxuryStyle) {
            titleBar.setupForLuxury();
        }

        if (title != null) {
            titleBar.getTitleView().setText(title);
            titleBar.getTitleView().setTypeface(new UIAttributesFactory(this).createRegularFont());
        }
    }

    private void setupWebView() {
        // JavaScript is needed by the payment page and also by the javascript: URL that
        // modifyRbkPage loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(successUrl)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (url.contains(failUrl)) {
                    setResult(RESULT_FAIL);
                    finish();
                } else {
                    // Returning false lets the WebView load the URL itself.
                    return false;    // Do not handle;
                }
                // Returning true keeps the WebView from loading the result URL while the activity
                // finishes.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden until onPageFinished, so a half-rendered page is never
                // shown.
                startLoadingAnimation();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                stopLoadingAnimation();

                // Runs only on the first finished page whose URL contains the card host.
                if (!rbkPageModified && url.contains("rbkmoney.ru")) {
                    modifyRbkPage();

                    rbkPageModified = true;
                }
            }

        });
    }

    private void startLoadingAnimation() {
        // INVISIBLE, not GONE, so the WebView keeps its layout size while the progress bar covers
        // it.
        webView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        webView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);
    }

    private void modifyRbkPage() {
        // Runs in the current page. It gives the four card-number boxes and the CVC box type
        // 'tel', a 58px width and centred text. It moves focus from the fourth box to the
        // expiry-month field once the caret passes position 6, then focuses the first box. It
        // depends on the page's element ids, its $ function and its GetCaretPosition function. If
        // any id is missing, that array entry is null and forEach throws, so the later steps don't
        // run.
        webView.loadUrl("javascript:(" +
                "function() {" +
                "var inputs = [" +
                "    document.getElementById('creditCardControl_CardNumber1')," +
                "    document.getElementById('creditCardControl_CardNumber2')," +
                "    document.getElementById('creditCardControl_CardNumber3')," +
                "    document.getElementById('creditCardControl_CardNumber4')," +
                "    document.getElementById('creditCardControl_CVCBox')" +
                "];" +
                "inputs.forEach(function(input) {" +
                "  input.type = 'tel';" +
                "  input.style.width = '58px';" +
                "  input.style.textAlign = 'center';" +
                "});" +
                "$('#creditCardControl_CardNumber4').keyup(" +
                "    function (event) {" +
                "        var pos = GetCaretPosition(this);" +
                "        if (pos > 6) {" +
                "            document.getElementById('creditCardControl__monthExpire').focus();" +
                "        }" +
                "    });" +
                "inputs[0].focus();" +
                "})()");
    }
}
