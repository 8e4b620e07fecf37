/*
 * Shows a list of offers either for one category, loaded through the parent tab's data loader, or
 * for a fixed list given to the constructor. startUpdating and becoming visible both go through
 * loadAndDisplayOffers, which loads the category when there is no fixed list and otherwise shows
 * the list directly. Every display builds a fresh OffersListAdapter and shows the mark-as-read
 * button only when there are new offer ids. The fragment must sit inside an OffersTabFragment,
 * which supplies the data loader and the database helper. Tapping a row checks that the offer is
 * still in the database before pushing its details fragment.
 */
package com.zalsanix.offers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsanix.MarkAsReadButtonHelper;
import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.luxury.LuxuryListFragment;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class OffersListFragment extends LuxuryListFragment {

	
	private final int cityId;
	private final Optional<Category> categoryOrNone;
	private final NavigationSource navigationSource;
	
	/**
	 * Null in category mode until nothing is loaded; it stays null there, because loaded results
	 * go straight into a new adapter instead of this field.
	 */
	private List<Offer> offers;
	private MarkAsReadButtonHelper markAsReadButtonHelper;
	/**
	 * The first load skips startAnimation; later loads first remove the current adapter and hide
	 * the list.
	 */
	private boolean firstLoading = true;


	/**
	 * Category mode: offers remain null, so every loadAndDisplayOffers call fetches the category
	 * from the data loader.
	 */
	public OffersListFragment(Category category, int cityId, boolean cardIsLuxury, NavigationSource navigationSource) {
		super(cardIsLuxury, category.isLuxury(), false);
		this.categoryOrNone = Optional.of(category);
		this.cityId = cityId;
		this.navigationSource = navigationSource;
	}

	/**
	 * Fixed-list mode: the city id is taken from the first offer in the list, and there is no
	 * category.
	 */
	public OffersListFragment(List<Offer> offers, boolean cardIsLuxury, NavigationSource navigationSource) {
		super(cardIsLuxury, false, false);
		this.categoryOrNone = Optional.absent();
		this.offers = Preconditions.checkNotNull(offers);
		this.cityId = Iterables.getFirst(offers, null).getCityId();
		this.navigationSource = navigationSource;
	}
	
	private void startLoading() {
		// Loading is skipped while the fragment is not resumed; the callbacks repeat this check
		// because the fragment may pause before a result arrives.
		if(!isResumed())return;
		
		markAsReadButtonHelper.setVisible(false);
		
		if(firstLoading){
			firstLoading = false;
		} else {
			startAnimation();
		}
		// Reached only in category mode, the only mode where offers is null, so the category is
		// present here.
		int  categoryId = categoryOrNone.get().getId();
		// New ids are read before the request starts, and this same set is handed to the adapter
		// when the load succeeds.
		Set<Integer> newItemIds = getTabFragment().getDataLoader().getCategoriesOffersCount().getItemIdsForCategory(categoryId);
		
		getTabFragment().getDataLoader().loadOffersOfCategory(categoryId, cityId, new UiCompletionCallback<List<Offer>>(getActivity()) {
			@Override
			protected void uiLoadingCompleted(List<Offer> result, boolean fromServer) {
				if(!isResumed())return;
				onLoadingCompleted(Optional.of(result), newItemIds, fromServer);
			}
			@Override
			protected void uiLoadingFailed(Exception e) {
				if(!isResumed())return;
				// A failed load shows an empty list with no new ids, which also keeps the
				// mark-as-read button hidden.
				onLoadingCompleted(Optional.<List<Offer>>absent(), new HashSet<Integer>(), false);
			}
		}, false);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the category's name with its line breaks passed through
		// Utils.slashSeparateNewLines, or the generic offers title when there is no category.
		String title = categoryOrNone.transform(new Function<Category, String>() {
			@Override
			public String apply(Category category) {
				return Utils.slashSeparateNewLines(category.getName());
			}
		}).or(getResources().getString(R.string.offers_fragment_title));
		
		setTopTitle(title);
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Created after super.onCreateView because the button is inflated into the content
		// container of the returned view; it stays hidden until displayOffers finds new ids.
		markAsReadButtonHelper = new MarkAsReadButtonHelper(getDefaultListViewPaddingH(), getDefaultListViewPaddingV(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetNewOffers();
			}
		});
		markAsReadButtonHelper.inflateView(getContext(), getContentContainer(view));
		markAsReadButtonHelper.setVisible(false);
		
		return view;
	}

	
	@Override
	protected void startUpdating() {
		loadAndDisplayOffers();
	}

	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		if(!hidden){
			loadAndDisplayOffers();
		}
	}
	
	private void loadAndDisplayOffers() {
		if(offers == null){
			startLoading();
		} else {
			// A fixed list carries no new ids, so no "new" markers and no mark-as-read button
			// appear.
			displayOffers(offers, new HashSet<Integer>());
		}
	}

	private void startAnimation() {
		setListAdapter(null);
		setListShown(false);
	}
	
	private void onLoadingCompleted(Optional<List<Offer>> offersOrNone, Set<Integer> newItemIds, boolean fromServer) {
		if(offersOrNone.isPresent()){
			displayOffers(offersOrNone.get(), newItemIds);
		}else {
			displayOffers(ImmutableList.<Offer>of(), new HashSet<Integer>());
			// The error dialog appears only when both this fragment and its parent tab are
			// visible, so a failure in a hidden tab only empties the list.
			if(!isHidden() && !getParentFragment().isHidden()){
				showLoadingError();
			}
		}
	}

	private void showLoadingError() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.unavailable_offers_error_title);
		alertBuilder.setMessage(R.string.unavailable_offers_error_text);
		alertBuilder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retrying runs the full startLoading path again, including the resumed check and
				// the loading animation.
				startLoading();
			}
		});
		alertBuilder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
	
	private void displayOffers(List<Offer> offers, Set<Integer> newItemIds){
		setListAdapter(new OffersListAdapter(getContext(), offers, newItemIds));
		markAsReadButtonHelper.setVisible(!newItemIds.isEmpty());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Offer offer = (Offer)getListAdapter().getItem(position);
		// The offer may have been removed from the database after the list was built, so its id is
		// checked before opening the details.
		if(isOfferExistsInDb(offer)){
			getTabFragment().pushFragment(new OfferDetailsFragment(offer, categoryOrNone, navigationSource), this, true);
		} else {
			showOfferIsDeletedMessage();
		}
	}

	
	private void showOfferIsDeletedMessage() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.deleted_offer_message_title);
		alertBuilder.setMessage(R.string.deleted_offer_message_text);
		alertBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertBuilder.create().show();
	}

	

	private boolean isOfferExistsInDb(Offer offer) {
		return getOfferDao().idExists(offer.getId());
	}


	private void resetNewOffers(){
		// The loop body runs at most once; in fixed-list mode there is no category and nothing
		// happens.
		for(Category category : categoryOrNone.asSet()){
			Set<Integer> newItemIds = getTabFragment().getDataLoader().getCategoriesOffersCount().getItemIdsForCategory(category.getId());
			TabsFragmentActivity activity = (TabsFragmentActivity) getActivity();
			// The activity receives the category's new ids before the adapter clears its own set
			// and hides the markers.
			activity.resetNewOfferIds(newItemIds);
			
			ListAdapter listAdapter = getListAdapter();
			if(listAdapter != null){
				((OffersListAdapter)listAdapter).resetNewItemIds();
			}

			markAsReadButtonHelper.setVisible(false);
		}
	}
	
	/**
	 * The parent fragment must be an OffersTabFragment, otherwise this cast throws a
	 * ClassCastException.
	 */
	protected OffersTabFragment getTabFragment(){
		return (OffersTabFragment)getParentFragment();
	}

	
	@Override
	protected IDataLoader getDataLoader() {
		return getTabFragment().getDataLoader();
	}

	private RuntimeExceptionDao<Offer, Integer> getOfferDao(){
		return getTabFragment().getDbHelper().getOfferDao();
	}
}
