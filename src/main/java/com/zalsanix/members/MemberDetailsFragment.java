/*
 * Shows the details of one member in a tab's fragment stack: logo, discounts, vote button,
 * conditions, addresses, image pager, offer and event flags, and action buttons. onAttach picks a
 * plain or luxury-themed context, and onCreateView inflates with it, binds every view and shows a
 * progress bar. onStart fills the title or loads the category first. onResume starts the offer and
 * event loads the member needs, and showMemberDetailsIfCan fills the content only once the
 * fragment is resumed and neither load is pending. The parent fragment must be both a
 * BackNavigationFragment and an ICopProvider, since it supplies the data loader, the database
 * helper and the stack that new fragments are pushed onto.
 */
package com.zalsanix.members;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.BackNavigationFragment;
import com.zalsanix.ComparableFragment;
import com.zalsanix.ICopProvider;
import com.zalsanix.MetricaEvents;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.events.EventsFragmentManager;
import com.zalsanix.info.ScrollableListVew;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.luxury.LuxuryActivationManager;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersListFragment;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.DynamicImageView;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.ToggleButton;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Lint's check for fragments built through a constructor with arguments is silenced; all state
 * arrives through the constructor and lives in fields, not in an arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class MemberDetailsFragment extends Fragment implements ComparableFragment {
	
	private static final String TAG = "MemberDetailsFragment";
	/**
	 * Logo height is this fraction of a width. A 600 px wide view gives a height of round(600 ×
	 * 0.30666…) = 184. The same fraction sizes the logo frame in the double-card listener.
	 */
	private static final double LOGO_IMAGE_ASPECT_RATIO = 0.30666666666666664;
	/**
	 * Pager height is 0.75 of its width, so an 800 px wide pager becomes 600 px tall.
	 */
	private static final double PAGE_IMAGE_ASPECT_RATIO = 600.0 / 800.0;
	
	/**
	 * The member, the navigation source and the category optional are checked non-null in the
	 * constructor; cityId is not checked.
	 */
	private final Member member;
	private final int cityId;
	private final NavigationSource navigationSource;
	/**
	 * Absent until startCategoryLoading stores the first loaded category; afterwards onStart only
	 * updates the title.
	 */
	private Optional<Category> categoryOrNone;
	/**
	 * Null means not loaded yet, a failed load, or a result map without this member's id; each
	 * onResume retries while it stays null and the member has offers.
	 */
	private List<Offer> offers;
	/**
	 * Same null rule as offers, checked against member.hasEvents().
	 */
	private List<Event> events;
	
	/**
	 * Either a luxury ContextThemeWrapper or the activity itself. It is set in onAttach and
	 * cleared in onDetach, and the inflater, dialogs and loader callbacks all use it.
	 */
	private Context context;
	private UIAttributesFactory uiAttributesFactory;
	/**
	 * Created lazily by getDbHelper and released in onDestroy; it stays null if nothing asked for
	 * it.
	 */
	private DatabaseHelper dbHelper;
	
	private View contentView;
	private View progressBar;
	private TitleBar titleBar;
	private ImageView logoImageView;
	private ProgressBar logoLoadingProgressBar;
	private TextView logoLoadingFailedTextView;
	private TextView discountTextView;
	private TextView discountShadowTextView;
	private ScrollableListVew addressesListView;
	private TextView voteTitleTextView;
	private ToggleButton voteButton;
	private View flagsView;
	private Button offerFlagButton;
	private Button eventFlagButton;
	private Button showMapButton;
	private Button callButton;
	private Button openWebsiteButton;
	private Button complainButton;
	private Button shareButton;
	private TextView conditionsTextView;
	private TextView descriptionTextView;
	/**
	 * While this or isEventsLoading is true, canShowMemberDetails refuses to fill the content.
	 */
	private boolean isOffersLoading;
	private boolean isEventsLoading;
	private DynamicImageView activateLuxuryButton;
	private TextView luxuryDiscountTextView;
	private TextView luxuryDiscountShadowTextView;
	private ViewGroup doubleCardContainer;
	private ViewGroup cardContainer;
	private ViewGroup headerDescriptionContainer;
	private ViewGroup luxuryHeaderDescriptionContainer1;
	private ViewGroup luxuryHeaderDescriptionContainer2;
	private ViewGroup logoFrame;

	/**
	 * Set in onDestroyView and cleared in onCreateView. The double-card layout listener reads it
	 * to stop before it touches the view fields that were nulled.
	 */
	private boolean viewDestroyed;

	/**
	 * Computed in showMemberDetails before configureFlagsButton and configureDoubleCard read it.
	 */
	private boolean showDoubleCard;


	/**
	 * Preconditions.checkNotNull throws NullPointerException for a null member, category optional
	 * or navigation source.
	 */
	public MemberDetailsFragment(Member member, int cityId, Optional<Category> categoryOrNone, NavigationSource navigationSource) {
		this.member = Preconditions.checkNotNull(member);
		this.cityId = cityId;
		this.categoryOrNone = Preconditions.checkNotNull(categoryOrNone);
		this.navigationSource = Preconditions.checkNotNull(navigationSource);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The theme is chosen before onCreateView, because the view is inflated through this
		// context.
		if (isUseLuxuryTheme(activity)) {
			context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Luxury);
		} else {
			context = getActivity();
		}
	}

	private boolean isUseLuxuryTheme(Activity activity) {
		// True for a luxury member, or when the stored card is luxury and the member offers a
		// luxury discount.
		return member.isLuxury() || (LuxuryUtils.getCardIsLuxury(activity) && member.isLuxuryDiscountAvailable());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment holds no reference to the detached activity.
		context = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through LayoutInflater.from(context) rather than the given inflater, so that
		// the luxury theme wrapper applies to the layout.
		ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_member_details, container, false);
		uiAttributesFactory = new UIAttributesFactory(context);
		// Cleared here because the fragment's view can be created again after onDestroyView set
		// the flag.
		viewDestroyed = false;
		
		contentView = view.findViewById(R.id.content);
		progressBar = view.findViewById(R.id.loadingProgressBar);
		logoImageView = (ImageView) view.findViewById(R.id.logoImageView);
		logoLoadingProgressBar = (ProgressBar) view.findViewById(R.id.logoLoadingProgressBar);
		logoLoadingFailedTextView = (TextView) view.findViewById(R.id.logoLoadingFailedTextView);
		logoFrame = (ViewGroup) view.findViewById(R.id.logoFrame);
		discountTextView = (TextView) view.findViewById(R.id.discountTextView);
		discountShadowTextView = (TextView) view.findViewById(R.id.discountShadowTextView);
		addressesListView = (ScrollableListVew) view.findViewById(R.id.addressesListView);
		voteTitleTextView = (TextView) view.findViewById(R.id.voteTitleTextView);
		voteButton = (ToggleButton) view.findViewById(R.id.voteButton);
		flagsView = view.findViewById(R.id.flags);
		offerFlagButton = (Button) view.findViewById(R.id.offerFlagButton);
		eventFlagButton = (Button) view.findViewById(R.id.eventFlagButton);
		showMapButton = (Button) view.findViewById(R.id.showMapButton);
		callButton = (Button) view.findViewById(R.id.callButton);
		openWebsiteButton = (Button) view.findViewById(R.id.openWebsiteButton);
		complainButton = (Button) view.findViewById(R.id.complainButton);
		shareButton = (Button) view.findViewById(R.id.shareButton);
		conditionsTextView = (TextView) view.findViewById(R.id.conditionsTextView);
		descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
		doubleCardContainer = (ViewGroup) view.findViewById(R.id.doubleCardContainer);
		cardContainer = (ViewGroup) view.findViewById(R.id.cardContainer);
		headerDescriptionContainer = (ViewGroup) view.findViewById(R.id.headerDescriptionContainer);
		luxuryHeaderDescriptionContainer1 = (ViewGroup) view.findViewById(R.id.luxuryHeaderDescriptionContainer1);
		luxuryHeaderDescriptionContainer2 = (ViewGroup) view.findViewById(R.id.luxuryHeaderDescriptionContainer2);
		luxuryDiscountTextView = (TextView) view.findViewById(R.id.luxuryDiscountTextView);
		luxuryDiscountShadowTextView = (TextView) view.findViewById(R.id.luxuryDiscountShadowTextView);
		activateLuxuryButton = (DynamicImageView) view.findViewById(R.id.activateLuxuryButton);

		ImageView discountBackgroundImageView = ((ImageView) view.findViewById(R.id.discountBackgroundImageView));
		// Both glitter background drawables get the same alpha, taken from an integer resource.
		discountBackgroundImageView.getDrawable().setAlpha(getResources().getInteger(R.integer.glitter_background_alpha));

		ImageView luxuryDiscountBackgroundImageView = (ImageView) view.findViewById(R.id.luxuryDiscountBackgroundImageView);
		luxuryDiscountBackgroundImageView.getDrawable().setAlpha(getResources().getInteger(R.integer.glitter_background_alpha));


		titleBar = (TitleBar) view.findViewById(R.id.titleBarContainer);
		titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

		// Must run after the buttons are bound, since for a non-luxury card it disables them.
		configureLuxuryIfRequired(view);

		setupFonts();
		// The content stays hidden behind the progress bar until showMemberDetails makes the
		// opposite call.
		setLoadingProgressVisibility(View.VISIBLE);
		
		// A metrics event is recorded each time the view is created, through the parent's database
		// helper.
		MetricaEvents.onMemberOpened(member, navigationSource, getTabFragment().getDbHelper());
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// dbHelper is non-null only if getDbHelper ran, for example from sendComplaint.
		Utils.closeDatabaseHelper(dbHelper);
	}

	private DatabaseHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		}
		return dbHelper;
	}

	/**
	 * A luxury member always gets the luxury title bar. When the stored card is not luxury,
	 * LuxuryUtils reworks the content frame around an activation manager, and every action button
	 * is disabled. showMemberDetails attaches listeners later but never enables these buttons
	 * again.
	 */
	private void configureLuxuryIfRequired(ViewGroup rootView) {
		if (member.isLuxury()) {
			titleBar.setupForLuxury();

			if (!LuxuryUtils.getCardIsLuxury(context)) {
				LinearLayout contentFrameView = (LinearLayout) rootView.findViewById(R.id.contentFrame);
				FrameLayout contentContainer = (FrameLayout) rootView.findViewById(R.id.contentContainer);
				LuxuryActivationManager activationManager = new LuxuryActivationManager(context, getCopProvider().getDataLoader());
				LuxuryUtils.configureViewForNotLuxuryCard(contentFrameView, contentContainer, context, activationManager);

				voteButton.setEnabled(false);
				offerFlagButton.setEnabled(false);
				eventFlagButton.setEnabled(false);
				showMapButton.setEnabled(false);
				callButton.setEnabled(false);
				openWebsiteButton.setEnabled(false);
				complainButton.setEnabled(false);
				shareButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Releases every view reference. Loader callbacks that arrive later check isResumed,
		// titleBar or voteButton for null before touching the views.
		contentView = null;
		progressBar = null;
		titleBar = null;
		logoImageView = null;
		logoLoadingProgressBar = null;
		logoLoadingFailedTextView = null;
		discountTextView = null;
		discountShadowTextView = null;
		addressesListView = null;
		voteTitleTextView = null;
		voteButton = null;
		flagsView = null;
		offerFlagButton = null;
		eventFlagButton = null;
		showMapButton = null;
		callButton = null;
		openWebsiteButton = null;
		complainButton = null;
		shareButton = null;
		conditionsTextView = null;
		descriptionTextView = null;
		activateLuxuryButton = null;
		luxuryDiscountTextView = null;
		luxuryDiscountShadowTextView = null;
		doubleCardContainer = null;
		cardContainer = null;
		headerDescriptionContainer = null;
		luxuryHeaderDescriptionContainer1 = null;
		luxuryHeaderDescriptionContainer2 = null;
		logoFrame = null;
		// Lets the still-registered double-card layout listener find out that its view fields are
		// gone.
		viewDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A category passed in or already loaded goes straight to the title; otherwise it is
		// fetched first.
		if (categoryOrNone.isPresent()) {
			updateTitle();
		} else {
			startCategoryLoading();
		}
	}

	/**
	 * Registers a one-shot listener that, after the next layout, sets the logo height from its
	 * measured width and then removes itself. If the observer is no longer alive, the height is
	 * left as the layout gives it.
	 */
	private void adjustLogoImageViewSize(final View rootView) {
		ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Looks the logo view up again through rootView instead of reading the field.
                    ImageView logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
                    ViewGroup.LayoutParams logoImageViewLayoutParams = logoImageView.getLayoutParams();
                    logoImageViewLayoutParams.height = (int) Math.round(logoImageView.getWidth() * LOGO_IMAGE_ASPECT_RATIO);
                    logoImageView.setLayoutParams(logoImageViewLayoutParams);
                    Utils.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(), this);
                }
            });
		}
	}

	/**
	 * Asks the loader only for the member's first category id, in this city.
	 */
	private void startCategoryLoading() {
		Optional<List<Integer>> categoryIds = Optional.of(Lists.newArrayList(getFirstCategoryId()));
		
		getCopProvider().getDataLoader().loadMembersCategories(cityId, categoryIds, new UiCompletionCallback<List<Category>>(context) {
			@Override
			protected void uiLoadingCompleted(List<Category> result) {
				// An empty result leaves the category absent, which leads to the error dialog.
				categoryOrNone = Optional.fromNullable(Iterables.getFirst(result, null));
				// A result that arrives while not resumed is still stored, so a later onStart can
				// show the title from it without loading again.
				if (isResumed()) {
					if (categoryOrNone.isPresent()) {
						updateTitle();
					} else {
						Log.e(TAG, "failed to load category");
						onFailedToLoadCategory();
					}
				}
			}

			@Override
			protected void uiLoadingFailed(Exception exception) {
				Log.e(TAG, "failed to load category", exception);
				if (isResumed()) {
					onFailedToLoadCategory();
				}
			}
		});
	}

	/**
	 * Try again restarts the load, which can show this dialog again on another failure. Cancel
	 * only dismisses it, leaving the title unset.
	 */
	private void onFailedToLoadCategory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.unavailable_category_error_title);
		builder.setMessage(R.string.unavailable_category_error_text);
		builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startCategoryLoading();
			}
		});
		builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private Integer getFirstCategoryId() {
		// Null when the member has no category ids.
		return Iterables.getFirst(member.getCategoryIds(), null);
	}

	private void updateTitle() {
		// The title bar is null after onDestroyView, and load callbacks can still arrive then.
		if (titleBar != null) {
			String title = Utils.slashSeparateNewLines((categoryOrNone.get().getName()));
			titleBar.getTitleView().setText(title);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Loads start only for data the member has and that is not held yet. If one starts,
		// showMemberDetailsIfCan below does nothing, and the load's callback calls it again.
		if (member.hasOffers() && offers == null) {
			startOffersLoading();
		}
		
		if (member.hasEvents() && events == null) {
			startEventsLoading();
		}
		
		showMemberDetailsIfCan();
	}

	/**
	 * The request covers only this member's id; its list is then read back from the result map by
	 * that id.
	 */
	private void startOffersLoading() {
		isOffersLoading = true;
		getCopProvider().getDataLoader().loadOffersOfMembers(Arrays.asList(member.getId()), cityId, new UiCompletionCallback<Map<Integer, List<Offer>>>(getActivity()) {
			@Override
			protected void uiLoadingCompleted(Map<Integer, List<Offer>> result) {
				offers = result.get(member.getId());
				isOffersLoading = false;
				showMemberDetailsIfCan();
			}

			@Override
			protected void uiLoadingFailed(Exception exception) {
				// A failure still clears the flag, so the details appear without an offer flag,
				// and offers stays null for a retry on the next resume.
				isOffersLoading = false;
				showMemberDetailsIfCan();
			}
		}, true);
	}

	/**
	 * Same flow as startOffersLoading, with the card number also sent to the loader.
	 */
	private void startEventsLoading() {
		isEventsLoading = true;
		getCopProvider().getDataLoader().loadEvents(Arrays.asList(member.getId()), cityId, Utils.getCardNumber(getActivity()), 
				new UiCompletionCallback<Map<Integer, List<Event>>>(getActivity()) {
			@Override
			protected void uiLoadingCompleted(Map<Integer, List<Event>> result) {
				events = result.get(member.getId());
				isEventsLoading = false;
				showMemberDetailsIfCan();
			}

			@Override
			protected void uiLoadingFailed(Exception exception) {
				isEventsLoading = false;
				showMemberDetailsIfCan();
			}
		}, true);
	}

	/**
	 * Example: with both loads running, the first callback to finish finds the other flag still
	 * set, so only the second one fills the details.
	 */
	private boolean canShowMemberDetails() {
		return isResumed() && !isOffersLoading && !isEventsLoading;
	}

	/**
	 * Can run on every resume and from each load callback, and every run configures all sections
	 * again and reloads the logo.
	 */
	private void showMemberDetailsIfCan() {
		if (canShowMemberDetails()) {
			showMemberDetails();
		}
	}

	private void showMemberDetails() {
		startLogoImageLoading();
		
		// The double card appears when the card is not luxury but the member has a luxury
		// discount. It must be set before configureFlagsButton and configureDoubleCard read it.
		showDoubleCard = !LuxuryUtils.getCardIsLuxury(context) && member.isLuxuryDiscountAvailable();

		descriptionTextView.setText(member.getDescription());
		configureDiscount();
		configureVoteButton();
		configureConditionsGroup();
		configureAddressesGroup();
		configureImagePager();
		configureFlagsButton();
		configureShowMapButton();
		configurePhoneButton();
		configureOpenWebSiteButton();
		configureComplainButton();
		configureShareButton();
		configureDoubleCard();

		adjustLogoImageViewSize(getView());
		
		setLoadingProgressVisibility(View.INVISIBLE);
	}

	/**
	 * A null image is handled the same way as a failed load. The bitmap is requested at the logo
	 * view's current width and height.
	 */
	private void startLogoImageLoading() {
		startLogoLoadingAnimation();
		
		getCopProvider().getDataLoader().loadImage(member.getLogoId(), new UiCompletionCallback<Image>(context) {
			@Override
			protected void uiLoadingCompleted(Image result) {
				// A result that comes after onPause is dropped and the view is left as it is.
				if (isResumed()) {
					if (result != null) {
						int reqWidth = logoImageView.getWidth();
						int reqHeight = logoImageView.getHeight();
						logoImageView.setImageBitmap(result.getBitmap(reqWidth, reqHeight));
						stopLogoLoadingAnimation(true);
					} else {
						onError();
					}
				}
			}

			@Override
			protected void uiLoadingFailed(Exception exception) {
				Log.e(TAG, "failed to load logo image", exception);
				if (isResumed()) {
					onError();
				}
			}

			private void onError() {
				stopLogoLoadingAnimation(false);
			}
		});
	}
	
	private void startLogoLoadingAnimation() {
		logoImageView.setVisibility(View.INVISIBLE);
		logoLoadingProgressBar.setVisibility(View.VISIBLE);
		logoLoadingFailedTextView.setVisibility(View.GONE);
	}
	
	/**
	 * The spinner always goes away; success reveals the image, failure the error text.
	 */
	private void stopLogoLoadingAnimation(boolean success) {
		logoLoadingProgressBar.setVisibility(View.GONE);
		if (success) {
			logoImageView.setVisibility(View.VISIBLE);
		} else {
			logoLoadingFailedTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Chooses which discount the main badge shows. Example: with both discounts on a non-luxury
	 * card, the regular one shows, and the luxury one goes to the double card. With only a luxury
	 * discount and a non-luxury card, the badge is hidden.
	 */
	private void configureDiscount() {
		if (!member.isDiscountAvailable() && !member.isLuxuryDiscountAvailable()) {
			hideDiscountText();
		} else if (!member.isDiscountAvailable()) {
			if (LuxuryUtils.getCardIsLuxury(context)) {
				setDiscountText(member.getLuxuryDiscount());
			} else {
				hideDiscountText();
			}
		} else if (!member.isLuxuryDiscountAvailable()) {
			setDiscountText(member.getDiscount());
		} else if (LuxuryUtils.getCardIsLuxury(context)) {
			setDiscountText(member.getLuxuryDiscount());
		} else {
			setDiscountText(member.getDiscount());
		}
	}

	private void hideDiscountText() {
		// INVISIBLE rather than GONE, so the group keeps its space in the layout.
		getView().findViewById(R.id.discountGroupView).setVisibility(View.INVISIBLE);
	}

	/**
	 * One span, built with separate text and digit sizes, is shared by the text view and its
	 * shadow copy.
	 */
	private void setDiscountText(String text) {
		Spannable span = uiAttributesFactory.createSpannable(text, R.dimen.member_details_discount_text_size, R.dimen.member_details_discount_digits_size);
		discountTextView.setText(span);
		discountShadowTextView.setText(span);
	}

	private void configureVoteButton() {
		updateVoteButton();
		voteButton.setOnClickListener(createVoteButtonOnClickListener());
	}

	private void configureConditionsGroup() {
		// isBlank covers null, empty and whitespace-only conditions; the divider is hidden
		// together with the text.
		if (StringUtils.isBlank(member.getConditions())) {
			conditionsTextView.setVisibility(View.GONE);
			getView().findViewById(R.id.conditionsDividerView).setVisibility(View.GONE);
		} else {
			conditionsTextView.setText(member.getConditions());
		}
	}
	
	private void configureAddressesGroup() {
		// The adapter gets its own ArrayList copy of the member's addresses.
		List<MemberAddress> addresses = new ArrayList<MemberAddress>(member.getAddresses());
		addressesListView.setAdapter(new MemberDetailsAddressAdapter(context, uiAttributesFactory, addresses));
	}

	/**
	 * No images hides the whole pager group. One image hides only the indicator. Otherwise the
	 * pager height is set from its width after the first layout.
	 */
	private void configureImagePager() {
		List<Integer> imageIds = member.getImageIds();
		if (imageIds.size() > 0) {
			final ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
			CirclePageIndicator viewPageIndicator = (CirclePageIndicator) getView().findViewById(R.id.viewPageIndicator);
			viewPager.setAdapter(new MemberDetailsImagePageAdapter(getActivity(), getCopProvider().getDataLoader(), imageIds));
			viewPageIndicator.setViewPager(viewPager);

			if (imageIds.size() == 1) {
				viewPageIndicator.setVisibility(View.GONE);
			}

			final ViewTreeObserver viewTreeObserver = viewPager.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first, so the listener runs once, even though setting the height
					// triggers another layout pass.
					Utils.removeOnGlobalLayoutListener(viewTreeObserver, this);
					int height = (int) (PAGE_IMAGE_ASPECT_RATIO * viewPager.getWidth());
					setViewHeight(viewPager, height);
				}
			});
		} else {
			getView().findViewById(R.id.viewPagerGroup).setVisibility(View.GONE);
		}
	}

	private void configureFlagsButton() {
		configureOfferFlagButton();
		configureEventFlagButton();

		int flagsVisibilityValue = View.VISIBLE;
		// Reads the visibilities that the two calls above just set, so their order matters.
		// Example: with no offers, no events and no double card, the flag row is GONE; a double
		// card keeps it visible even with no flags.
		if (offerFlagButton.getVisibility() == View.INVISIBLE && eventFlagButton.getVisibility() == View.GONE && !showDoubleCard) {
			flagsVisibilityValue = View.GONE;
		}

		flagsView.setVisibility(flagsVisibilityValue);
	}

	private void configureOfferFlagButton() {
		if (offers == null || offers.isEmpty()) {
			// INVISIBLE keeps the button measured, so the double-card listener still counts its
			// height in the top margin.
			offerFlagButton.setVisibility(View.INVISIBLE);
		} else {
			offerFlagButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openOffers();
				}
			});
		}
	}

	private void configureEventFlagButton() {
		if (events == null || events.isEmpty()) {
			eventFlagButton.setVisibility(View.GONE);
		} else {
			eventFlagButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openEvents();
				}
			});
		}
	}
	
	/**
	 * Keeps only offers that still exist in the local database. More than one opens a list,
	 * exactly one opens its details, and none shows the deleted-offer dialog. The target fragment
	 * opens on the offers tab through the activity.
	 */
	private void openOffers() {
		Fragment offersInitialFragment;
		
		List<Offer> actualOffers = Lists.newArrayList(getActualOffers());
		if (actualOffers.size() > 1) {
			offersInitialFragment = new OffersListFragment(actualOffers, LuxuryUtils.getCardIsLuxury(getActivity()), NavigationSource.MEMBER);
		} else if (actualOffers.size() == 1) {
			offersInitialFragment = new OfferDetailsFragment(actualOffers.get(0), NavigationSource.MEMBER);
		} else {
			showOfferIsDeletedMessage();
			return;
		}
		
		((TabsFragmentActivity) getActivity()).showAsInitialFragmentOnAnotherTab(TabsFragmentActivity.OFFERS_TAG, offersInitialFragment);
	}

	private void showOfferIsDeletedMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.deleted_offer_message_title);
		builder.setMessage(R.string.deleted_offer_message_text);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.create().show();
	}

	private Iterable<Offer> getActualOffers() {
		// The filter is lazy: each iteration runs one DAO lookup per offer. Lists.newArrayList in
		// openOffers runs it once.
		return Iterables.filter(offers, new Predicate<Offer>() {
			@Override
			public boolean apply(Offer input) {
				return getOfferDao().idExists(input.getId());
			}
		});
	}

	/**
	 * The filtered event list, possibly empty, is handed to EventsFragmentManager, which decides
	 * what to show.
	 */
	private void openEvents() {
		TabsFragmentActivity activity = (TabsFragmentActivity) getActivity();
		new EventsFragmentManager(activity).tryToShowEvents(Lists.newArrayList(getActualEvents()), NavigationSource.MEMBER);
	}
	
	private Iterable<Event> getActualEvents() {
		// Lazy like getActualOffers; each event id is checked against the local event table when
		// iterated.
		return Iterables.filter(events, new Predicate<Event>() {
			@Override
			public boolean apply(Event input) {
				return getEventDao().idExists(input.getId());
			}
		});
	}
	
	private void configureShowMapButton() {
		// Records the metrics event before pushing the map fragment onto the parent's stack.
		showMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricaEvents.onMemberShownOnMap(member, getTabFragment().getDbHelper());
				openMap(member);
			}
		});
	}
	
	private void openMap(Member member) {
		ItemMapFragment mapFragment = new ItemMapFragment(getTabFragment().getCityIdResolver(), getCopProvider().getDataLoader(), member);
		getTabFragment().pushFragment(mapFragment, this, true);
	}

	private void configurePhoneButton() {
		// Only a null phone hides the button; an empty string still shows it.
		if (member.getPhone() == null) {
			callButton.setVisibility(View.GONE);
		} else {
			callButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MetricaEvents.onMemberCalled(member, getTabFragment().getDbHelper());
					call(member.getPhone());
				}
			});
		}
	}
	
	private void configureOpenWebSiteButton() {
		final String website = member.getWebsite();
		// Blank websites hide the button. Otherwise the address goes through Utils.getRealUrl
		// before it is parsed into a URI for ACTION_VIEW.
		if (StringUtils.isBlank(website)) {
			openWebsiteButton.setVisibility(View.GONE);
		} else {
			openWebsiteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MetricaEvents.onMemberWebsiteOpened(member, getTabFragment().getDbHelper());
					Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
					openBrowserIntent.setData(Uri.parse(Utils.getRealUrl(website)));
					startActivity(openBrowserIntent);
				}
			});
		}
	}

	private void configureComplainButton() {
		complainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComplaint();
			}
		});
	}

	private void configureShareButton() {
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareFragment shareFragment = new ShareFragment();
				shareFragment.shareMember(member);
				getTabFragment().pushFragment(shareFragment, MemberDetailsFragment.this, true);
			}
		});
	}

	/**
	 * Looks the city up in the local database by cityId and passes the card number, the member
	 * name and the city name to ComplaintsFragment through its arguments.
	 */
	private void sendComplaint() {
		City city = getDbHelper().getCityDao().queryForId(cityId);
		int cardNumber = Utils.getCardNumber(getActivity());
		
		Bundle arguments = new Bundle();
		arguments.putInt(ComplaintsFragment.CARD_ID_EXTRA_KEY, cardNumber);
		arguments.putString(ComplaintsFragment.MEMBER_NAME_EXTRA_KEY, member.getName());
		arguments.putString(ComplaintsFragment.CITY_NAME_EXTRA_KEY, city.getName());
		// asSet holds zero or one category, so the category name is added only when one is known.
		for (Category category : categoryOrNone.asSet()) {
			arguments.putString(ComplaintsFragment.CATEGORY_NAME_EXTRA_KEY, category.getName());
		}
		
		ComplaintsFragment fragment = new ComplaintsFragment();
		fragment.setArguments(arguments);
		
		getTabFragment().pushFragment(fragment, this, true);
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialer.
	 */
	private void call(String phone) {
		Uri callUri = Uri.parse("tel:" + preparePhoneNumber(phone));
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(callUri);
		startActivity(callIntent);
	}
	
	/**
	 * A number starting with "(" gets "+7" prepended, then everything except digits and "+" is
	 * removed. Example: "(123) 456-78" becomes "+7(123) 456-78" and then "+712345678".
	 */
	private String preparePhoneNumber(String phone) {
		if (phone.startsWith("(")) {
			phone = "+7" + phone;
		}
		return phone.replaceAll("[^0-9+]", "");
	}

	/**
	 * The content and the progress bar always take opposite visibilities; any value other than
	 * VISIBLE shows the content.
	 */
	private void setLoadingProgressVisibility(int progressBarVisibility) {
		int contentVisibility = (progressBarVisibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
		contentView.setVisibility(contentVisibility);
		progressBar.setVisibility(progressBarVisibility);
	}

	/**
	 * Only the main discount text views get the gradient shader; their shadow copies keep plain
	 * paint so they show behind them.
	 */
	private void setupFonts() {
		if (titleBar != null) {
			titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
		}
		
		discountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
		discountTextView.getPaint().setShader(createTextShader());
		discountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());

		luxuryDiscountTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());
		luxuryDiscountTextView.getPaint().setShader(createTextShader());
		luxuryDiscountShadowTextView.setTypeface(uiAttributesFactory.createEuropeBoldFont());

		showMapButton.setTypeface(uiAttributesFactory.createRegularFont());
		callButton.setTypeface(uiAttributesFactory.createRegularFont());
		openWebsiteButton.setTypeface(uiAttributesFactory.createRegularFont());
		complainButton.setTypeface(uiAttributesFactory.createRegularFont());
		shareButton.setTypeface(uiAttributesFactory.createRegularFont());

		voteTitleTextView.setTypeface(uiAttributesFactory.createRegularFont());
		voteButton.setTypeface(uiAttributesFactory.createBoldFont());
		conditionsTextView.setTypeface(uiAttributesFactory.createRegularFont());
		descriptionTextView.setTypeface(uiAttributesFactory.createRegularFont());
	}
	
	private OnClickListener createVoteButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the opposite of the member's current voted state, so each tap toggles the
				// vote.
				sendVote(!member.isVoted());
			}
		};
	}

	private void sendVote(final boolean vote) {
		// Disabled until the callback answers, so a second tap cannot send a request while one is
		// pending.
		voteButton.setEnabled(false);
		getCopProvider().getDataLoader().sendVote(vote, member.getId(), Utils.getCardNumber(context), 
				new UiCompletionCallback<Boolean>(context) {
			@Override
			protected void uiLoadingCompleted(Boolean result) {
				if (result) {
					// Rereads the member from the database, so that updateVoteButton shows the
					// stored vote state and count.
					getCopProvider().getDbHelper().getMemberDao().refresh(member);
				}

				// A response after pausing does not touch the view but the button, enabled again
				// while its view exists.
				if (isResumed()) {
					if (result) {
						updateVoteButton();
					} else {
						showVoteError(vote);
					}
				}
				if (voteButton != null) {
					voteButton.setEnabled(true);
				}
			}

			@Override
			protected void uiLoadingFailed(Exception exception) {
				if (isResumed()) {
					showVoteError(vote);
				}
				if (voteButton != null) {
					voteButton.setEnabled(true);
				}
			}
		});
	}

	private void updateVoteButton() {
		voteButton.setSelected(member.isVoted());
		voteButton.setText(Integer.toString(member.getVotesCount()));
	}
	
	private void showVoteError(boolean vote) {
		// The error text depends on whether a vote or an unvote was attempted.
		int message = vote ? R.string.member_details_vote_error_title : R.string.member_details_unvote_error_title;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getResources().getString(message));
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}
	
	private Shader createTextShader() {
		// The gradient bitmap is decoded on every call, and setupFonts calls this twice. CLAMP
		// stretches its edge pixels beyond the bitmap's bounds.
		Bitmap shaderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_gradient);
		return new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	}
	
	private BackNavigationFragment getTabFragment() {
		// Casts the parent fragment; a parent that is not a BackNavigationFragment throws
		// ClassCastException here.
		return (BackNavigationFragment) getParentFragment();
	}
	
	private ICopProvider getCopProvider() {
		// The same parent is cast again, so it must also implement ICopProvider.
		return (ICopProvider) getParentFragment();
	}
	
	private RuntimeExceptionDao<Offer, Integer> getOfferDao() {
		// The DAO comes from the parent's helper, not from this fragment's own dbHelper.
		return getCopProvider().getDbHelper().getOfferDao();
	}
	
	private RuntimeExceptionDao<Event, Integer> getEventDao() {
		return getCopProvider().getDbHelper().getEventDao();
	}

	/**
	 * Without a double card, the card and the flags lose their right margins. With one, the luxury
	 * discount text, the sizing listener and the activation button are set up.
	 */
	private void configureDoubleCard() {
		if (!showDoubleCard) {
			hideDoubleCard();
		} else {
			configureLuxuryDiscount();
			addCardsSizesChangeListener();
			activateLuxuryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A new activation manager is built on each tap.
					LuxuryActivationManager luxuryActivationManager = new LuxuryActivationManager(context, getCopProvider().getDataLoader());
					luxuryActivationManager.tryToActivateCard();
				}
			});
		}
	}

	/**
	 * The listener stays registered and reruns on every layout, until viewDestroyed is found true.
	 * Example: a header 100 px high, a card 600 px wide, a 40 px offer flag and an 8 px margin
	 * give a 184 px logo height, a 148 px top margin and a double card 284 px high.
	 */
	private void addCardsSizesChangeListener() {
		final ViewTreeObserver viewTreeObserver = cardContainer.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The fields read below are nulled in onDestroyView, so the flag ends this listener
				// through the observer it was added to.
				if (viewDestroyed) {
					Utils.removeOnGlobalLayoutListener(viewTreeObserver, this);
				} else {
					int headerHeight = headerDescriptionContainer.getMeasuredHeight();

					int logoHeight = (int) (LOGO_IMAGE_ASPECT_RATIO * cardContainer.getMeasuredWidth());
					int defaultMargin = getResources().getDimensionPixelSize(R.dimen.default_margin_between_controls);

					ViewGroup.MarginLayoutParams luxuryCardParams = (ViewGroup.MarginLayoutParams) doubleCardContainer.getLayoutParams();
					int topMargin = offerFlagButton.getMeasuredHeight() + headerHeight + defaultMargin;
					// Like setViewHeight: set only on a change, or every pass requests another one.
					if (luxuryCardParams.topMargin != topMargin) {
						luxuryCardParams.topMargin = topMargin;
						doubleCardContainer.setLayoutParams(luxuryCardParams);
					}
					setViewHeight(doubleCardContainer, headerHeight + logoHeight);

					setViewHeight(luxuryHeaderDescriptionContainer1, headerHeight);
					setViewHeight(luxuryHeaderDescriptionContainer2, headerHeight);
					setViewHeight(logoFrame, logoHeight);
				}
			}
		});
	}

	private void hideDoubleCard() {
		// Zeroing the right margins lets the card and the flag row take the space the double card
		// would use.
		doubleCardContainer.setVisibility(View.GONE);

		ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) cardContainer.getLayoutParams();
		cardParams.rightMargin = 0;
		cardContainer.setLayoutParams(cardParams);

		ViewGroup.MarginLayoutParams flagsParams = (ViewGroup.MarginLayoutParams) flagsView.getLayoutParams();
		flagsParams.rightMargin = 0;
		flagsView.setLayoutParams(flagsParams);
	}

	private void configureLuxuryDiscount() {
		// Uses the same span sizes as setDiscountText, shared by the luxury text view and its
		// shadow.
		Spannable span = uiAttributesFactory.createSpannable(member.getLuxuryDiscount(), R.dimen.member_details_discount_text_size, R.dimen.member_details_discount_digits_size);
		luxuryDiscountTextView.setText(span);
		luxuryDiscountShadowTextView.setText(span);
	}

	private void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Only request a new layout when the height actually changes
		if (params.height != height) {
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	@Override
	public boolean isSameContent(ComparableFragment other) {
		boolean result;
		if (other == this) {
			result = true;
		} else if (other == null || other.getClass() != getClass()) {
			result = false;
		} else {
			result = member.equals(((MemberDetailsFragment) other).member);
		}
		return result;
	}
}
