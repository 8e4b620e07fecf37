/*
 * Shows a single card full screen, taking its image and number from intent extras. A tap anywhere
 * on the parent view closes the activity. Resume and pause are reported to the metrics library.
 */
package com.zalsanix.card;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalsanix.R;
import com.zalsanix.utils.BaseActivity;
import com.yandex.metrica.YandexMetrica;

public class FullScreenCardActivity extends BaseActivity {
    public static final String CARD_NUMBER_EXTRA_KEY = "CARD_NUMBER_EXTRA_KEY";
    public static final String CARD_IMAGE_RES_ID_EXTRA_KEY = "CARD_IMAGE_RES_ID_EXTRA_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_card);
        findViewById(R.id.parentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        configureCardImageView();
        configureNumberView();
    }

    private void configureCardImageView() {
        // Without the extra, the regular card image is shown.
        int imageResId = getIntent().getIntExtra(CARD_IMAGE_RES_ID_EXTRA_KEY, R.drawable.card);

        ImageView cardImageView = (ImageView) findViewById(R.id.cardImageView);
        cardImageView.setImageResource(imageResId);
    }

    private void configureNumberView() {
        int cardNumber = getIntent().getIntExtra(CARD_NUMBER_EXTRA_KEY, -1);

        NumberView cardNumberView = (NumberView) findViewById(R.id.cardNumberView);
        // The larger full-screen digit size is set before the number; each of the two calls
        // rebuilds the digit views.
        cardNumberView.setDigitSize(
                (int) getResources().getDimension(R.dimen.full_screen_card_number_digit_width),
                (int) getResources().getDimension(R.dimen.full_screen_card_number_digit_height));
        cardNumberView.setNumber(cardNumber);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPauseActivity call below, so each resume report has a matching pause
        // report.
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }
}
