/*
 * Map balloon for one or more offers at the same point, with the first offer in the list standing
 * for all of them in the view. It shows that offer's description, discount, date range and
 * thumbnail. A tap opens the offers tab on a list of all the offers when there are several, or on
 * the first offer's details otherwise. If that offer is luxury and the card is not, the balloon
 * shows the inactive layout, whose button asks the LuxuryActivationManager to activate the card,
 * and taps are ignored.
 */
package com.zalsanix.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.model.Image;
import com.zalsanix.model.Offer;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersListFragment;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OfferBalloon extends Balloon {
	private static final String TAG = "OfferBalloon";
	/**
	 * The pattern gives a two-digit day, month and year separated by dots; one formatter is shared
	 * by every instance.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    private final TabsFragmentActivity tabsFragmentActivity;
	/**
	 * Must not be empty: getOffer reads index 0, and the constructor already calls it.
	 */
	private final List<Offer> offers;
	private final DatabaseHelper dbHelper;
    private final boolean cardIsLuxury;
    private final boolean isInactiveMode;
    private final LuxuryActivationManager luxuryActivationManager;

	public OfferBalloon(Activity tabHostActivity, Context context,
			GeoPoint geoPoint, List<Offer> offers, DatabaseHelper dbHelper,
                        boolean cardIsLuxury, LuxuryActivationManager activationManager) {
		super(Preconditions.checkNotNull(context), Preconditions.checkNotNull(geoPoint));

		this.dbHelper = Preconditions.checkNotNull(dbHelper);
		this.offers = Preconditions.checkNotNull(offers);
		this.tabsFragmentActivity = (TabsFragmentActivity) tabHostActivity;
		luxuryActivationManager = activationManager;
        this.cardIsLuxury = cardIsLuxury;
        // Only the first offer's luxury flag decides inactive mode, even when later offers differ.
        isInactiveMode = !cardIsLuxury && getOffer().isLuxury();
		postViewInitialize(context);
	}

	@Override
	protected void onBalloonClicked() {
        if (!isInactiveMode) {
            Fragment offersInitialFragment;
            // Several offers at one point open OffersListFragment, which also gets cardIsLuxury; a
            // single offer opens OfferDetailsFragment directly.
            if (offers.size() > 1) {
                offersInitialFragment = new OffersListFragment(offers, cardIsLuxury, NavigationSource.MAP);
            } else {
                offersInitialFragment = new OfferDetailsFragment(getOffer(), NavigationSource.MAP);
            }
            tabsFragmentActivity.showAsInitialFragmentOnAnotherTab(TabsFragmentActivity.OFFERS_TAG, offersInitialFragment);
        }
	}

	@Override
	protected void onBalloonWillShow() {
		Offer offer = getOffer();

		// The thumbnail is loaded by id on first show and cached on the offer, so later shows skip
		// the query.
		if (offer.getThumbnailImage() == null) {
			offer.setThumbnailImage(dbHelper.getImageHelper().queryForId(
					offer.getThumbnailImageId()));
		}

		Image thumbnailImage = offer.getThumbnailImage();
		if (thumbnailImage != null) {
			ImageView logoImageView = getLogoImageView();
			logoImageView.setImageBitmap(thumbnailImage.getBitmap());
		} else {
			Log.e(TAG, "thumbnail image is missing for offer with id: "
					+ offer.getId());
		}
	}

	@Override
	protected void onBalloonWillHide() {
	}

	private ImageView getLogoImageView() {
		return (ImageView) model.findViewById(R.id.iconImageView);
	}

	@Override
	public void inflateView(Context context) {
		// In inactive mode postViewInitialize replaces this layout with the inactive one.
		model = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.view_offer_balloon, null);
    }

	private void postViewInitialize(Context context) {
        // Inactive mode swaps in the inactive layout and skips the text setup; the active branch
        // expects model to already hold the offer layout.
        if (isInactiveMode) {
            model = (ViewGroup) LayoutInflater.from(context).
                    inflate(R.layout.view_inactive_balloon, null);
            Button activateButton = (Button) model.findViewById(R.id.activateButton);
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    luxuryActivationManager.tryToActivateCard();
                }
            });
        } else {
            UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(context);
            TextView nameTextView = (TextView) model.findViewById(R.id.nameTextView);
            TextView discountTextView = (TextView) model.findViewById(R.id.discountTextView);
            TextView discountShadowTextView = (TextView) model.findViewById(R.id.discountShadowTextView);
            TextView dateTextView = (TextView) model.findViewById(R.id.dateTextView);
            View discountFrame = model.findViewById(R.id.discountFrame);

            nameTextView.setTypeface(uiAttributesFactory.createBoldFont());
            discountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
            discountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
            dateTextView.setTypeface(uiAttributesFactory.createBoldFont());

            Offer offer = getOffer();
            nameTextView.setText(offer.getDescription());
            // Plain discount text is set first and replaced below by a span when the discount is
            // not blank.
            discountTextView.setText(offer.getDiscount());
            discountShadowTextView.setText(offer.getDiscount());
            dateTextView.setText(createDateRangeString(offer));

            // Blank means null, empty or whitespace only; then the frame is made INVISIBLE, which
            // hides it but keeps its space in the layout.
            if (!StringUtils.isBlank(offer.getDiscount())) {
                // createSpannable takes separate text and digit sizes, and the same span goes to
                // the text and its shadow so both show the same styled discount.
                Spannable discountSpan = uiAttributesFactory.createSpannable(offer.getDiscount(),
                        R.dimen.map_balloon_discount_text_size, R.dimen.map_balloon_discount_digits_size);
                discountTextView.setText(discountSpan);
                discountShadowTextView.setText(discountSpan);
                discountFrame.setVisibility(View.VISIBLE);
            } else {
                discountFrame.setVisibility(View.INVISIBLE);
            }

            Bitmap gradientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_gradient);
            Shader gradientShader = new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Only the front discount view gets the gradient shader; the shadow keeps its plain
            // paint.
            discountTextView.getPaint().setShader(gradientShader);
        }
	}

	private String createDateRangeString(Offer offer) {
        String fromDate = dateFormat.format(offer.getFrom());
        String toDate = dateFormat.format(offer.getTo());
        // Both dates are formatted with dateFormat and inserted into the balloon date string
        // resource, read through the activity's resources.
        return tabsFragmentActivity.getResources().getString(R.string.city_offer_balloon_date_string, fromDate, toDate);
	}

	@Override
	public int compareTo(Object another) {
		// ranks equal to any other balloon, so comparisons agree both ways
		return 0;
	}

	private Offer getOffer() {
		return offers.get(0);
	}
}
