/*
 * Screen shown while a recently started luxury payment may still be in progress, offering another
 * payment or a way out. Pay reopens the activation screen with FLAG_ACTIVITY_CLEAR_TOP, so an
 * instance already in the back stack has the activities above it cleared instead of being
 * duplicated, and then this screen finishes; return only finishes this screen.
 */
package com.zalsanix.luxury;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.utils.BaseActionBarActivity;
import com.zalsanix.utils.UIAttributesFactory;

public class WaitLuxuryActivationActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_luxury_activation);
        setupFonts();
        configureButtons();
    }

    /**
     * Also styles the title bar for luxury and adds a back button, so the layout must contain the
     * title bar container as well as the title and both buttons.
     */
    private void setupFonts() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(this);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        Button payButton = (Button) findViewById(R.id.payButton);
        Button returnButton = (Button) findViewById(R.id.returnButton);

        titleTextView.setTypeface(uiAttributesFactory.createRegularFont());
        payButton.setTypeface(uiAttributesFactory.createRegularFont());
        returnButton.setTypeface(uiAttributesFactory.createRegularFont());

        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBarContainer);
        titleBar.setupForLuxury();
        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(this));
    }

    private void configureButtons() {
        Button payButton = (Button) findViewById(R.id.payButton);
        Button returnButton = (Button) findViewById(R.id.returnButton);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WaitLuxuryActivationActivity.this, ActivateLuxuryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing removes the wait screen, so backing out of the new payment attempt
                // does not return here.
                finish();
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaitLuxuryActivationActivity.this.finish();
            }
        });
    }
}
