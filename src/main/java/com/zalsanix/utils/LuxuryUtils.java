/*
 * Keeps a "card is luxury" flag in the preferences file that Utils provides, and sends a local
 * broadcast when the flag turns from false to true. The view helper dims a content container, lays
 * an inactive overlay into it and appends an activate button whose click is handed to the
 * activation manager.
 */
package com.zalsanix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsanix.R;
import com.zalsanix.luxury.LuxuryActivationManager;

public class LuxuryUtils {
	
	/**
	 * Built from the Utils class name, so receivers should register with this constant rather than
	 * a retyped string.
	 */
	public static final String ACTION_CARD_BECAME_LUXURY = Utils.class.getName() + ".actionCardBecameLuxury";
	
	private static final String CARD_LUXURY_KEY = "cardIsLuxury";

	public static void setCardIsLuxury(Context context, boolean cardIsLuxury) {
		// Read before the write below; after the commit it would always see the new value.
		boolean cardWasntLuxury = !getCardIsLuxury(context);
		// True only for a false-to-true change, so setting true twice broadcasts once and setting
		// false never does.
		boolean cardBecameLuxury = cardWasntLuxury & cardIsLuxury;
		
		SharedPreferences preferences = Utils.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(CARD_LUXURY_KEY, cardIsLuxury);
		// commit writes synchronously, so a receiver that calls getCardIsLuxury already sees true.
		editor.commit();
		
		if (cardBecameLuxury) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CARD_BECAME_LUXURY));
		}
    }
	
	public static boolean getCardIsLuxury(Context context) {
		return Utils.getDefaultSharedPreferences(context).getBoolean(CARD_LUXURY_KEY, false);
	}

	public static void configureViewForNotLuxuryCard(LinearLayout rootView, FrameLayout contentContainer, Context context, final LuxuryActivationManager activationManager) {
		Utils.setViewAlpha(contentContainer, 0.8F);
		LayoutInflater.from(context).inflate(R.layout.view_luxury_inactive, contentContainer, true);
		
		// Not attached here, so it gets rootView's layout params; it is then added after any
		// existing children.
		View activateButton = LayoutInflater.from(context).inflate(R.layout.view_activate_button, rootView, false);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activationManager.tryToActivateCard();
			}
		});
		rootView.addView(activateButton);
	}
}
