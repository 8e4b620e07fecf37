/*
 * Binds a list of offers to list rows, each showing a thumbnail, description, date range, an
 * optional discount badge and a "new" marker. Each row is inflated with either the default context
 * or a luxury-themed wrapper, chosen by the offer, and a recycled row is reused only when it was
 * built with the same context. Thumbnails are cached by offer id with weakly held values. The set
 * of new offer ids is shared with the caller and can be cleared through resetNewItemIds, which
 * then redraws every row.
 */
package com.zalsanix.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.text.Spannable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.model.Image;
import com.zalsanix.model.Offer;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class OffersListAdapter extends BaseAdapter {
	
	private final UIAttributesFactory uiAttributesFactory; 
	/**
	 * Keyed by offer id; weak values let a bitmap drop out of the cache once nothing else holds
	 * it, so a later getView may read it again from the offer.
	 */
	private final Cache<Integer, Bitmap> offerIdToImageCache = CacheBuilder.newBuilder().weakValues().concurrencyLevel(1).build();
	
	private final Context defaultContext;
	private final Context luxuryContext;
	private final List<Offer> offers;
	/**
	 * Stored as the same reference the caller passed, so clearing it here also empties the
	 * caller's set.
	 */
	private final Set<Integer> newItemIds;
	
	private final static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	/**
	 * Built once from a resource bitmap and shared by the discount text of every row.
	 */
	private final Shader textGradientShader;

	public OffersListAdapter(Context context, List<Offer> offers, Set<Integer> newItemIds){
		this.defaultContext = Preconditions.checkNotNull(context);
		// Rows for luxury offers are inflated through this wrapper so they pick up the luxury
		// theme instead of the default one.
		this.luxuryContext = new ContextThemeWrapper(context, R.style.AppTheme_Luxury);
		this.offers = Preconditions.checkNotNull(offers);
		this.newItemIds = Preconditions.checkNotNull(newItemIds);
		uiAttributesFactory = new UIAttributesFactory(context);
		this.textGradientShader = createTextGradientShader(context);
    }

	private Shader createTextGradientShader(Context context) {
		Bitmap gradientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_gradient);
		return new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	}
	
	/**
	 * Clears the shared set in place and asks the list to redraw, which hides every "new" marker
	 * on the next getView pass.
	 */
	public void resetNewItemIds(){
		newItemIds.clear();
		notifyDataSetChanged();
	}
	
	

	@Override
	public int getCount() {
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		return offers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids change when the list order changes and
		// do not match offer ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Offer offer = offers.get(position);
		Context offerContext = getContextForOffer(offer);
		
		View view = convertView;
		// Compares context identity: a row built for a default offer that is recycled for a luxury
		// offer is inflated again, because its theme cannot be switched afterwards.
		boolean viewIsRecreated = view == null || view.getContext() != offerContext;
		if(viewIsRecreated) {
			view = LayoutInflater.from(offerContext).inflate(R.layout.view_offer_menu_item, parent, false);
		}

		ImageView imageView = ((ImageView)view.findViewById(R.id.iconImageView));
		
		TextView descriptionTextView = ((TextView)view.findViewById(R.id.descriptionTextView));
		TextView dateTextView = ((TextView)view.findViewById(R.id.dateTextView));
		TextView discountTextView = ((TextView)view.findViewById(R.id.discountTextView));
		TextView discountShadowTextView = ((TextView)view.findViewById(R.id.discountShadowTextView));
		View discountFrame = view.findViewById(R.id.discountFrame);
		View newMarkerView = view.findViewById(R.id.newMarker);
		
		// Fonts and the gradient shader stay on a recycled view, so they are set only when a row
		// is freshly inflated.
		if(viewIsRecreated){
			descriptionTextView.setTypeface(uiAttributesFactory.createBoldFont());
			dateTextView.setTypeface(uiAttributesFactory.createBoldFont());
			discountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
			discountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
			// Only the front discount text gets the gradient; the shadow copy keeps its plain
			// paint.
			discountTextView.getPaint().setShader(textGradientShader);
		}
		
		Optional<Bitmap> iconImage = getImageForOffer(offer);
		
		
		// Passing null clears any image left over from the recycled row when the offer has no
		// thumbnail.
		imageView.setImageBitmap(iconImage.orNull());
		descriptionTextView.setText(offer.getDescription());
		dateTextView.setText(createDateRangeString(offer));
		
		
		// A null, empty or whitespace-only discount hides the badge.
		if (!StringUtils.isBlank(offer.getDiscount())){
			Spannable spannable = uiAttributesFactory.createSpannable(offer.getDiscount(), 
					R.dimen.offer_menu_item_discount_text_size, 
					R.dimen.offer_menu_item_discount_digits_size);
			discountTextView.setText(spannable);
			discountShadowTextView.setText(spannable);
			discountFrame.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so row layout stays the same
			// with or without a discount.
			discountFrame.setVisibility(View.INVISIBLE);
		}
		
		newMarkerView.setVisibility(newItemIds.contains(offer.getId()) ? View.VISIBLE : View.INVISIBLE);
		
		return view;
	}


	/**
	 * Checks the cache first, then falls back to the offer's thumbnail; only a non-null bitmap is
	 * stored, so offers without an image are looked up again on every call.
	 */
	private Optional<Bitmap> getImageForOffer(Offer offer) {
		Bitmap bitmap = offerIdToImageCache.getIfPresent(offer.getId());
		if(bitmap == null){
			Image iconImage = offer.getThumbnailImage();
			if(iconImage != null){
				bitmap = iconImage.getBitmap();
				if(bitmap != null){
					offerIdToImageCache.put(offer.getId(), bitmap);
				}
			}
		}

		return Optional.fromNullable(bitmap);
	}


	private String createDateRangeString(Offer offer) {
		String from = dateFormat.format(offer.getFrom());
		String to = dateFormat.format(offer.getTo());
		// Both dates use the two-digit "dd.MM.yy" pattern and are inserted into the localized
		// date-range string from the default context's resources.
		return defaultContext.getResources().getString(R.string.city_offer_menu_item_date_string, from, to);
	}

	
	private Context getContextForOffer(Offer offer) {
		return offer.isLuxury() ? luxuryContext : defaultContext;
	}

}
