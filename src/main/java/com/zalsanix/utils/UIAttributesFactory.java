/*
 * Loads typefaces from font files bundled in the app's assets and builds text spannables in which
 * digit runs get their own size. Each font method reads the asset again and returns a new
 * Typeface, with nothing cached.
 */
package com.zalsanix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * contains helper methods to access basic UI settings.
 */
public class UIAttributesFactory {

	/**
	 * Paths relative to the assets folder.
	 */
	public static final String FONT_NAME_BOLD = "fonts/dinpro-medium.ttf";
	public static final String FONT_NAME_REGULAR = "fonts/dinpro-regular.ttf";
	public static final String FONT_NAME_ROTONDA_BOLD = "fonts/rotonda-bold.ttf";
	
	public static final String FONT_NAME_ROUBLE = "fonts/rouble.otf";
	public static final String FONT_NAME_EUROPE_BOLD = "fonts/euro-b.ttf";
	
	private final Context context;

	public UIAttributesFactory(Context context) {
		// Throws NullPointerException at once on a null context.
		this.context = Preconditions.checkNotNull(context);
	}

	public Typeface createRegularFont() {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager, FONT_NAME_REGULAR);

		return typeface;
	}

	public Typeface createBoldFont() {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager, FONT_NAME_BOLD);

		return typeface;
	}
	
	public Typeface createEuropeBoldFont() {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager, FONT_NAME_EUROPE_BOLD);

		return typeface;
	}
	
	public Typeface createRoubleFont() {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager, FONT_NAME_ROUBLE);

		return typeface;
	}
	
	public Typeface createRotondaBoldFont() {
		AssetManager assetManager = context.getAssets();
		Typeface typeface = Typeface.createFromAsset(assetManager, FONT_NAME_ROTONDA_BOLD);

		return typeface;
	}
	
    /**
     * Both size arguments are dimension resource ids, not sizes; getDimension returns pixels,
     * which are truncated to int.
     */
    public Spannable createSpannable(String text, int defaultTextSize, int numbersTextSize) {
    	int defaultSize = (int) context.getResources().getDimension(defaultTextSize);
    	int adjustedSize = (int) context.getResources().getDimension(numbersTextSize);
    	
    	// Matches maximal runs of ASCII digits, so in "1,500 in 3 days" the runs are "1", "500"
    	// and "3".
    	final Pattern p = Pattern.compile("[0-9]+"); // the pattern to search for
    	final Matcher m = p.matcher(text);
    	Spannable spannable = new SpannableString(text); 	
    
    	// The base size covers the whole text; the digit spans set after it override it on their
    	// ranges. false means the sizes are in pixels, not dips.
    	spannable.setSpan(new AbsoluteSizeSpan(defaultSize, false), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
    	while (m.find()) {
    		spannable.setSpan(new AbsoluteSizeSpan(adjustedSize, false), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    	}
    	
    	return spannable;
    }
}
