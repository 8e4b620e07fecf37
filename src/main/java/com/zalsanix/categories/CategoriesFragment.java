package com.zalsanix.categories;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.MenuButtonListener;
import com.zalsanix.R;
import com.zalsanix.TabFragmentVisibilityAware;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.TitleBar;
import com.zalsanix.TitledListFragment;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.persistence.CityChangeNotifier;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.Utils;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The base class for the categories fragments. Defines common behavior of the
 * categories fragments.
 * <p>
 * This class handles data loading for categories list view and high level callbacks
 * from the embedded list fragment. It affects data loading in reaction on event from the
 * tab fragment such as refresh button pressing, city id changing.
 * </p>
 * <p>
 * When category hierarchy unavailable an error dialog displays if times come and the fragment
 * is already visible (and its parent fragment too).
 * </p>
 * <p>
 * The only way to customize such fragment is to implement
 * {@link #loadLeafCategoriesForCity(Integer)} and {@link #showCategory(Category)} methods.<br>
 * It allows to devise sub-classes peculiarly: when it is allowed to skip hierarchy - there is
 * an ability to load desired categories directly. Or for instance you can override
 * {@link #onLoadingCompleted(Optional)} to apply animation on list after its loading.
 * </p>
 */
@SuppressLint("ValidFragment")
public abstract class CategoriesFragment extends TitledListFragment implements TabFragmentVisibilityAware,
		ICategoriesCatalog {
	
	private static final String TAG = "CategoriesFragment";
	
	private final DatabaseHelper dbHelper;
	protected final Optional<CompositeCategory> category;
	
	/**
	 * The first load leaves the list as it is; every later load first clears the adapter and hides
	 * the list.
	 */
	private boolean firstLoading = true;
	/**
	 * Set by the city change listener and consumed in onHiddenChanged, so a city change reloads
	 * only once this fragment is shown again.
	 */
	private boolean reloadingRequired = false;
	/**
	 * Pending requests made while no adapter was set. displayCategories serves them after the next
	 * load; luxury wins if both are pending.
	 */
	private boolean needToShowLuxuryCategory;
	private boolean needToShowCategoryIfSingle;
	/**
	 * Added in onCreate and removed in onDestroy, so a destroyed fragment is not kept by the notifier.
	 */
	private final CityChangeNotifier.CityChangeListener cityChangeListener = new CityChangeNotifier.CityChangeListener() {
		@Override
		public void onCityChanged() {
			reloadingRequired = true;
		}
	};
	
	/**
	 * Configures embedded list fragment according to passed category. If the category is non-null
	 * parent class will create a Back button and properly label with name of the category
	 * else a Menu button will be created and fragment will label the title bar
	 * according to return value {@link #getAllCategoriesTitle()} of abstract method
	 *
	 * @param category category that is a parent of the displayed categories.
	 */
	public CategoriesFragment(DatabaseHelper dbHelper, CompositeCategory category) {
		// dbHelper is required; a null category means the top level of the catalog.
		this.dbHelper = Preconditions.checkNotNull(dbHelper);
		this.category = Optional.fromNullable(category);
	}
	
	/**
	 * The same as {@link #CategoriesFragment(DatabaseHelper, CompositeCategory)} except the second
	 * argument is assumed to be {@link com.google.common.base.Optional#absent()}
	 */
	public CategoriesFragment(DatabaseHelper dbHelper) {
		this(dbHelper, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener only raises a flag, so no load starts while the fragment may be hidden or
		// not resumed.
		getTabFragment().getCityIdResolver().getCityChangeNotifier().addCityChangeListener(cityChangeListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getTabFragment().getCityIdResolver().getCityChangeNotifier().removeCityChangeListener(cityChangeListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		TitleBar titleBar = (TitleBar) result.findViewById(R.id.titleBarContainer);
		setupTitleBar(titleBar);
		return result;
	}
	
	private void setupTitleBar(TitleBar titleBar) {
		if (category.isPresent()) {
			titleBar.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));
			setTopTitle(Utils.slashSeparateNewLines(category.get().getName()));
		} else {
			// The host activity must be a TabsFragmentActivity when no category is given.
			titleBar.showActionButton(TitleBar.ButtonType.Menu, new MenuButtonListener((TabsFragmentActivity) getActivity()));
			titleBar.alignTitleCenter();
			setTopTitle(getAllCategoriesTitle());
		}
	}
	
	@Override
	protected void startUpdating() {
		startLoading();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && reloadingRequired) {
			startLoading();
			reloadingRequired = false;
		}
	}
	
	@Override
	public void onTabFragmentHiddenChanged(boolean hidden) {
		// Reloads every time the tab becomes visible, but only if this fragment is not hidden
		// inside it.
		if (!hidden && !isHidden()) {
			startLoading();
		}
	}
	
	private void startLoading() {
		// No load runs unless the fragment is resumed. Calls made earlier are simply dropped.
		if (!isResumed()) {
			return;
		}
		if (firstLoading) {
			firstLoading = false;
		} else {
			startAnimation();
		}
		// The city id arrives asynchronously, so each callback checks isResumed again and drops
		// the result if the fragment was paused meanwhile.
		getTabFragment().getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
			@Override
			public void onCityIdResolved(Integer cityId) {
				if (isResumed()) {
					loadCategoriesForCity(cityId);
				}
			}
			
			@Override
			public void onCityIdResolvingFailed() {
				Log.e(TAG, "Failed to resolve city id");
				if (isResumed()) {
					// A city lookup failure is reported the same way as a missing catalog: an
					// empty list and possibly the error dialog.
					onLoadingCompleted(Optional.<List<Category>> absent());
				}
			}
		});
	}
	
	private void startAnimation() {
		// With the adapter cleared, showLuxuryCategory and openCategoryIfSingle calls made during
		// a reload are deferred to the new list instead of acting on the old one.
		setListAdapter(null);
		setListShown(false);
	}
	
	private void loadCategoriesForCity(Integer cityId) {
		// A subcategory screen lists the children it already holds and ignores cityId. Only the
		// top level asks the subclass to load.
		if (category.isPresent()) {
			// The identity transform types the subcategories as Category and copies them into an
			// immutable list.
			List<Category> list = FluentIterable.from(category.get().getSubcategories())
					.transform(Functions.<Category> identity()).toList();
			onLoadingCompleted(Optional.of(list));
		} else {
			loadLeafCategoriesForCity(cityId);
		}
	}
	
	/**
	 * The callback function which schedules to be called when category tree
	 * is loaded. In child class you will be able to override this method
	 * to proceed something custom on completion.
	 * 
	 * @param categoriesOrNone categories to be display or absent if category tree
	 *            can't be obtained.
	 */
	protected void onLoadingCompleted(Optional<List<Category>> categoriesOrNone) {
		// On failure the list is replaced by an empty one rather than keeping the previous
		// content.
		if (categoriesOrNone.isPresent()) {
			displayCategories(categoriesOrNone.get());
		} else {
			displayCategories(ImmutableList.<Category> of());
			// The error dialog is shown only when this fragment and its parent are both visible;
			// otherwise the failure stays silent.
			if (!isHidden() && !getParentFragment().isHidden()) {
				showLoadingError();
			}
		}
	}
	
	private void showLoadingError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unavailable_catalog_error_title);
		builder.setMessage(R.string.unavailable_catalog_error_text);
		builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startLoading();
			}
		});
		builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void displayCategories(List<Category> categories) {
		final CategoriesListAdapter adapter = createCategoriesListAdapter(categories);
		setListAdapter(adapter);
		// Only one deferred request is served per load. If both are set, the single-category flag
		// stays set.
		if (needToShowLuxuryCategory) {
			showLuxuryCategory();
		} else if (needToShowCategoryIfSingle) {
			openCategoryIfSingle();
		}
	}
	
	protected CategoriesListAdapter createCategoriesListAdapter(List<Category> categories) {
		return new CategoriesListAdapter(getActivity(), categories);
	}
	
	/**
	 * Without an adapter, before the first load or during a reload, the request is remembered. The
	 * flag is cleared even when no luxury category exists.
	 */
	public void showLuxuryCategory() {
		CategoriesListAdapter adapter = (CategoriesListAdapter) getListAdapter();
		if (adapter != null) {
			Optional<Category> luxury = adapter.getLuxuryCategory();
			if (luxury.isPresent()) {
				showCategoryIfAvailable(luxury.get());
			}
			needToShowLuxuryCategory = false;
		} else {
			needToShowLuxuryCategory = true;
		}
	}
	
	public void openCategoryIfSingle() {
		// Deferred while not resumed or not loaded. It opens something only when the list holds
		// exactly one item.
		if (!isResumed() || getListAdapter() == null) {
			needToShowCategoryIfSingle = true;
		} else {
			CategoriesListAdapter adapter = (CategoriesListAdapter) getListAdapter();
			if (adapter.getCount() == 1) {
				Category category = (Category) adapter.getItem(0);
				showCategoryIfAvailable(category);
			}
			needToShowCategoryIfSingle = false;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Category category = (Category) getListAdapter().getItem(position);
		showCategoryIfAvailable(category);
	}
	
	private void showCategoryIfAvailable(Category category) {
		// The listed category may have been removed from the database since loading, so its id is
		// checked before opening it.
		if (isCategoryExistsInDb(category)) {
			showCategory(category);
		} else {
			showCategoryIsDeletedMessage();
		}
	}
	
	private boolean isCategoryExistsInDb(Category category) {
		return dbHelper.getCategoryDao().idExists(category.getId());
	}
	
	private void showCategoryIsDeletedMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.deleted_category_message_title);
		builder.setMessage(R.string.deleted_category_message_text);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	protected ICategoriesTabFragment getTabFragment() {
		// The parent fragment must implement ICategoriesTabFragment. It is already needed in
		// onCreate.
		return (ICategoriesTabFragment) getParentFragment();
	}
	
	final protected void showCityDetectionError(int titleMessageId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleMessageId);
		builder.setMessage(messageId);
		builder.setNeutralButton(R.string.close_alert_button_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	protected DatabaseHelper getDbHelper() {
		return dbHelper;
	}
	
	/**
	 * Returns title string which need to be set when top category retrieved from database
	 * 
	 * @return title string
	 */
	abstract protected String getAllCategoriesTitle();
	
	/**
	 * Initiates loading the leaf categories of the current category.
	 * 
	 * @param cityId id of city in which categories should be resolved
	 */
	abstract protected void loadLeafCategoriesForCity(Integer cityId);
	
	/**
	 * Displays category content for example by opening list all brands within
	 * category, certain brand name and etc. Depends on specific implementation.
	 */
	abstract protected void showCategory(Category category);
}
