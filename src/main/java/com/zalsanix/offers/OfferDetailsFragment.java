/*
 * Shows one offer's detail screen inside the offers tab. On attach it picks a context, plain or
 * luxury-themed, and on create view it inflates the layout and shows the progress bar. On start it
 * sets the title from the category it was given, or else loads the offer's first category. On
 * resume it loads the offer's member when only the member id is known, then loads the image, and
 * only after that hides the progress bar and wires the buttons. Async callbacks touch views only
 * while the fragment is resumed, because the view fields are nulled in onDestroyView.
 */
package com.zalsanix.offers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.ComparableFragment;
import com.zalsanix.MetricaEvents;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.info.ShareFragment;
import com.zalsanix.map.ItemMapFragment;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Lint's ValidFragment check is silenced because both constructors take arguments rather than the
 * fragment being built with a no-arg constructor and a Bundle.
 */
@SuppressLint("ValidFragment")
public class OfferDetailsFragment extends Fragment implements ComparableFragment {
    private static final String TAG = "OfferDetailsFragment";

    private final Offer offer;
    /**
     * Absent until the constructor supplies a category or startCategoryLoading stores a result,
     * and a load that returns an empty list sets it back to absent.
     */
    private Optional<Category> categoryOrNone;
    private final NavigationSource navigationSource;
    // context with special theme for luxury cards
    private Context context;
    /**
     * The view references below are set in onCreateView and nulled in onDestroyView, so they are
     * only valid between those two calls.
     */
    private View contentView;
    private View progressBar;
    private TitleBar titleBar;
    private Button openMemberButton;
    private Button showMapButton;
    private Button openWebsiteButton;
    private Button shareButton;
    private View failedToLoadImageTextView;

    public OfferDetailsFragment(Offer offer, NavigationSource navigationSource) {
        this.offer = Preconditions.checkNotNull(offer);
        this.categoryOrNone = Optional.absent();
        this.navigationSource = Preconditions.checkNotNull(navigationSource);
    }

    public OfferDetailsFragment(Offer offer, Optional<Category> categoryOrNone, NavigationSource navigationSource) {
        this.offer = Preconditions.checkNotNull(offer);
        this.categoryOrNone = Preconditions.checkNotNull(categoryOrNone);
        this.navigationSource = Preconditions.checkNotNull(navigationSource);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For luxury offers the activity is wrapped with AppTheme_Luxury, so the layout inflated
        // in onCreateView and the category-error dialog pick up the luxury styles.
        if(offer.isLuxury()) {
            context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Luxury);
        } else {
            context = getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference. Code that builds on context, such as the category-error
        // dialog and setupFonts, therefore needs the fragment to be attached.
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the chosen context instead of the supplied inflater so that the luxury
        // theme, when set, applies to every view in the layout.
        LayoutInflater contextInflater = LayoutInflater.from(context);
        View view =  contextInflater.inflate(R.layout.fragment_offer_details, container, false);
        ViewStub titleStub = (ViewStub)view.findViewById(R.id.titleStub);
        // titleBarContainer is looked up after this, so the stub is inflated first for the title
        // bar views to be present.
        titleStub.inflate();

        contentView = view.findViewById(R.id.content);
        progressBar = view.findViewById(R.id.loadingProgressBar);
        failedToLoadImageTextView = view.findViewById(R.id.failedLoadingTextView);

        titleBar = (TitleBar)view.findViewById(R.id.titleBarContainer);
        openMemberButton = (Button)view.findViewById(R.id.openMemberButton);
        showMapButton = (Button)view.findViewById(R.id.showMapButton);
        openWebsiteButton = (Button)view.findViewById(R.id.openWebsiteButton);
        shareButton = (Button) view.findViewById(R.id.shareButton);

        titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
        if(offer.isLuxury()) {
            titleBar.setupForLuxury();
        }

        setupFonts();
        // Content stays INVISIBLE behind the progress bar until onImageLoadingFinished swaps them.
        setLoadingProgressVisibility(View.VISIBLE);

        // getTabFragment casts the parent fragment, so this call needs the fragment to be nested
        // in an OffersTabFragment.
        MetricaEvents.onOfferOpened(offer, navigationSource, getTabFragment().getDbHelper());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropped so the fragment does not keep the destroyed view hierarchy. Late callbacks are
        // kept off these fields by their isResumed checks, and by the null check in updateTitle.
        contentView = null;
        progressBar = null;
        titleBar = null;
        openMemberButton = null;
        showMapButton = null;
        openWebsiteButton = null;
        shareButton = null;
        failedToLoadImageTextView = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start. A category passed to the constructor, or stored by an earlier
        // load even while paused, goes straight to the title. Otherwise the category is fetched
        // again.
        if(categoryOrNone.isPresent()) {
            updateTitle();
        } else {
            startCategoryLoading();
        }
    }

    private void startCategoryLoading() {
        IDataLoader dataLoader = getTabFragment().getDataLoader();
        // True when the loader's offers count total is above zero. It is passed through unchanged
        // to loadOffersCategories.
        boolean hasCategoriesOffers = dataLoader.getCategoriesOffersCount().getTotalItemsCount() > 0;
        // Only the offer's first category id is requested, wrapped as a one-element list.
        Optional<List<Integer>> categoryIds = Optional.of(Lists.newArrayList(getFirstCategoryId()));
        dataLoader.loadOffersCategories(offer.getCity().getId(), categoryIds, hasCategoriesOffers,
                new UiCompletionCallback<List<Category>>(context) {
            @Override
            protected void uiLoadingCompleted(List<Category> result) {
                // An empty result gives absent. The value is stored even when not resumed, so the
                // next onStart can use it without reloading.
                categoryOrNone = Optional.fromNullable(Iterables.getFirst(result, null));
                if(isResumed()) {
                    if(categoryOrNone.isPresent()) {
                        updateTitle();
                    } else {
                        Log.e(TAG, "failed to load category");
                        // The dialog's retry button calls startCategoryLoading again. Cancel only
                        // dismisses it, and the title stays unset.
                        onFailedToLoadCategory();
                    }
                }
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                Log.e(TAG, "failed to load category", e);
                if(isResumed()) {
                    onFailedToLoadCategory();
                }
            }
        });
    }

    private Integer getFirstCategoryId() {
        // Null when the offer has no category ids.
        return Iterables.getFirst(offer.getCategoryIds(), null);
    }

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

    @Override
    public void onResume() {
        super.onResume();
        // A member id without a loaded Member triggers the member fetch first. When the member is
        // already set, or there is no id, the details load at once. Because this runs on every
        // resume, the image is requested again each time.
        if(offer.getMember() == null && offer.getMemberId() != null) {
            startMemberLoading();
        } else {
            showOfferDetails();
        }
    }

    private void updateTitle() {
        if(titleBar != null) {
            // get() would throw on absent, so callers invoke this only once categoryOrNone is
            // present. The titleBar check covers calls after the view is destroyed.
            String title = Utils.slashSeparateNewLines(categoryOrNone.get().getName());
            titleBar.getTitleView().setText(title);
        }
    }

    private void startMemberLoading() {
        getTabFragment().getDataLoader().loadMember(offer.getMemberId(), Utils.getCardNumber(getActivity()),
                new UiCompletionCallback<Member>(getActivity()) {
            @Override
            protected void uiLoadingCompleted(Member member) {
                // The member is stored on the offer even when not resumed, so the next onResume
                // finds getMember non-null and skips this load.
                offer.setMember(member);
                if(isResumed()) {
                    showOfferDetails();
                }
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                Log.e(TAG, "failed to load member for offer", e);
                if(isResumed()) {
                    // On failure the error dialog is shown and the details still load. The
                    // open-member button then stays visible, and a tap reports the member as
                    // unavailable because getMember is still null.
                    showMemberLoadingFailedError();
                    showOfferDetails();
                }
            }
        });
    }

    private void showMemberLoadingFailedError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unavailable_offer_member_error_title);
        builder.setMessage(R.string.unavailable_offer_member_error_text);
        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A retry that succeeds calls showOfferDetails again, which requests the image
                // again.
                startMemberLoading();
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

    /**
     * Requests the image asynchronously, then at once passes this offer's id to the activity's
     * resetNewOfferIds without waiting for the image result.
     */
    private void showOfferDetails() {
        Log.d(TAG, "loading image with id: " + offer.getImageId());
        getTabFragment().getDataLoader().loadImage(offer.getImageId(),
                new UiCompletionCallback<Image>(getActivity()) {
            @Override
            public void uiLoadingCompleted(Image image) {
                Log.d(TAG, "loading image with id: " + offer.getImageId() + " completed");
                if(isResumed()) {
                    onImageLoadingFinished(Optional.fromNullable(image));
                }
            }

            @Override
            public void uiLoadingFailed(Exception e) {
                Log.e(TAG, "failed to load image for offer", e);
                if(isResumed()) {
                    onImageLoadingFinished(Optional.<Image>absent());
                }
            }
        });

        ((TabsFragmentActivity)getActivity()).resetNewOfferIds(Lists.newArrayList(offer.getId()));
    }

    private void onImageLoadingFinished(Optional<Image> imageOrNone) {
        // The progress bar is hidden whether or not an image arrived, which makes the content
        // visible.
        setLoadingProgressVisibility(View.INVISIBLE);
        if(imageOrNone.isPresent()) {
            failedToLoadImageTextView.setVisibility(View.GONE);

            ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
            Image image = imageOrNone.get();

            BitmapFactory.Options options = image.getBitmapOptions();
            // Height over width from the image's bitmap options. For example, outWidth 600 and
            // outHeight 400 give about 0.667, so an image view 900 wide asks for a 900 by 600
            // bitmap, and the int cast truncates any fraction.
            float imageAspectRatio = (float)options.outHeight / (float)options.outWidth;
            // The image view has a measured width here because the content was INVISIBLE rather
            // than GONE while loading.
            int reqWidth = imageView.getWidth();
            int reqHeight = (int)(reqWidth * imageAspectRatio);

            imageView.setImageBitmap(image.getBitmap(reqWidth, reqHeight));
        } else {
            failedToLoadImageTextView.setVisibility(View.VISIBLE);
        }

        // The buttons get their listeners only after the image result, success or failure, while
        // the content is visible.
        configureOpenMemberButton();
        configureShowMapButton();
        configureOpenWebsiteButton();
        configureShareButton();
    }

    private void configureOpenMemberButton() {
        // With no member id the button is hidden. With an id but no loaded Member, for example
        // after a failed load, it stays and shows an error when tapped.
        if(offer.getMemberId() == null) {
            openMemberButton.setVisibility(View.GONE);
        } else {
            openMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Member member = offer.getMember();
                    if(member == null) {
                        showMemberIsNotAvailableError();
                    } else {
                        // Opens the member on the catalog tab as that tab's first fragment,
                        // passing the offer's city id and no category, with OFFER as the
                        // navigation source.
                        MemberDetailsFragment memberDetailsFragment = new MemberDetailsFragment(
                                member, offer.getCity().getId(), Optional.absent(),
                                NavigationSource.OFFER);
                        ((TabsFragmentActivity)getActivity()).showAsInitialFragmentOnAnotherTab(TabsFragmentActivity.CATALOG_TAG, memberDetailsFragment);
                    }
                }
            });
        }
    }

    private void configureOpenWebsiteButton() {
        final String website = offer.getWebsite();

        // Null, empty or whitespace-only websites hide the button.
        if(StringUtils.isBlank(website)) {
            openWebsiteButton.setVisibility(View.GONE);
        } else {
            openWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The website-opened event is logged before the browser intent is started.
                    MetricaEvents.onOfferWebsiteOpened(offer, getTabFragment().getDbHelper());

                    Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
                    openBrowserIntent.setData(Uri.parse(Utils.getRealUrl(website)));
                    startActivity(openBrowserIntent);
                }
            });
        }
    }

    private void configureShareButton() {
        // Sharing is always offered. The tab fragment pushes a ShareFragment loaded with this
        // offer, with this fragment as the one it comes from.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareFragment fragment = new ShareFragment();
                fragment.shareOffer(offer);
                getTabFragment().pushFragment(fragment, OfferDetailsFragment.this, true);
            }
        });
    }

    private void showMemberIsNotAvailableError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleted_member_message_title);
        builder.setMessage(R.string.deleted_member_message_text);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void configureShowMapButton() {
        // The map button is never hidden, and each tap logs the map event before opening the map.
        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaEvents.onOfferShownOnMap(offer, getTabFragment().getDbHelper());
                openMap(offer);
            }
        });
    }

    private void setupFonts() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(context);

        // Only the title bar is null-checked. The four buttons are set in onCreateView just before
        // this runs.
        if(titleBar != null) {
            titleBar.getTitleView().setTypeface(uiAttributesFactory.createRegularFont());
        }

        openMemberButton.setTypeface(uiAttributesFactory.createRegularFont());
        showMapButton.setTypeface(uiAttributesFactory.createRegularFont());
        openWebsiteButton.setTypeface(uiAttributesFactory.createRegularFont());
        shareButton.setTypeface(uiAttributesFactory.createRegularFont());
    }

    private void setLoadingProgressVisibility(int progressBarVisibility) {
        // The content is the inverse of the progress bar. VISIBLE gives content INVISIBLE, and
        // INVISIBLE or GONE gives content VISIBLE.
        int contentVisibility = progressBarVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        contentView.setVisibility(contentVisibility);
        progressBar.setVisibility(progressBarVisibility);
    }

    private void openMap(Offer offer) {
        // The map fragment reuses the tab's city id resolver and data loader and is pushed onto
        // the tab with this fragment as its origin.
        ItemMapFragment itemMapFragment = new ItemMapFragment(getTabFragment().getCityIdResolver(),
                                                              getTabFragment().getDataLoader(), offer);
        getTabFragment().pushFragment(itemMapFragment, this, true);
    }

    private OffersTabFragment getTabFragment() {
        // Throws ClassCastException if the parent fragment is not an OffersTabFragment.
        return (OffersTabFragment)getParentFragment();
    }

    @Override
    public boolean isSameContent(ComparableFragment other) {
        if(other == this) {
            return true;
        } else if (other == null || other.getClass() != getClass()) {
            return false;
        } else {
            return offer.equals(((OfferDetailsFragment)other).offer);
        }
    }
}
