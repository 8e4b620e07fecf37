package com.zalsanix.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.City;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.UiProgressCallback;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * List of cities, each with a checkbox for the current city and download controls for cities not
 * yet downloaded. The listener keeps at most one checkbox checked.
 */
public class CitiesListAdapter extends BaseAdapter
{
	private final Activity activity;
	private final CityIdResolver cityIdResolver;
	private final IDataLoader dataLoader;
	private final List<City> cities;

	private final UIAttributesFactory uiAttributesFactory;

	/**
	 * The checked row's checkbox. It is null until a bound row matches the stored city id or the
	 * user picks one, and again once that row is recycled for another city.
	 */
	private CheckBox currentCityCheckBox;
	
	/**
	 * Load callbacks check this flag so they never touch row views after the owning view is gone.
	 * The load itself continues.
	 */
	private boolean parentViewIsDestroyed = false;
	
	public CitiesListAdapter(
		final Activity activity, 
		final CityIdResolver cityIdResolver, 
		final IDataLoader dataLoader, 
		final List<City> cities)
	{
		this.activity = Preconditions.checkNotNull(activity);
		this.cityIdResolver = Preconditions.checkNotNull(cityIdResolver);
		this.dataLoader = Preconditions.checkNotNull(dataLoader);
		this.cities = Preconditions.checkNotNull(cities);

		uiAttributesFactory = new UIAttributesFactory(activity);
	}

	/**
	 * Call this when the owning view is destroyed. The flag is never reset.
	 */
	public void parentViewWasDestroyed()
	{
		parentViewIsDestroyed = true;
	}
	
	@Override
	public int getCount()
	{
		return cities.size();
	}

	@Override
	public Object getItem(int position)
	{
		return cities.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		// Rows are recycled, so the text, listeners and check state are rebound on every call.
		if (view == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(activity);
			view = inflater.inflate(R.layout.view_city_list_item, parent, false);
		}
			
		final City city = cities.get(position);
		// Load callbacks compare this with their city, because the row may be recycled meanwhile.
		view.setTag(city.getId());
		
		final TextView textView = (TextView)view.findViewById(R.id.titleTextView);
		textView.setTypeface(uiAttributesFactory.createRegularFont());
		textView.setText(city.getName());

		final CheckBox isCurrentCityCheckBox = (CheckBox)view.findViewById(R.id.isCurrentCityCheckBox);
		configureIsCurrentCityCheckBox(isCurrentCityCheckBox, city);
		
		configureDownloadButton(view, city);

		return view;
	}
	
	private void configureDownloadButton(final View rootView, final City city)
	{
		// A recycled row may still show Download or the spinner of the city it showed before.
		rootView.findViewById(R.id.downloadButton).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.loadingProgressGroup).setVisibility(View.INVISIBLE);
		if (!city.isDownloaded())
		{
			// If a load for this city is already running, the row reattaches to it instead of
			// offering Download.
			Optional<Callable<Void>> task = dataLoader.getMembersAndOffersLoadingTask(city.getId());
			
			if (task.isPresent())
			{
				showLoadingAnimation(rootView);
				
				dataLoader.connectToMembersAndOffersLoadingTask(
					task.get(), 
					createCompletionCallback(rootView, city.getId()), 
					Optional.of(createUiProgressCallback(rootView, city.getId())));
			}
			else
			{
				//If categories and offers are not being loaded right now, show Download button
				final Button downloadButton = (Button)rootView.findViewById(R.id.downloadButton);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startCategoriesAndOffersLoading(rootView, city.getId());
					}
				});
			}
		}
	}
	
	/**
	 * Hides Download and shows the spinner before the load starts. The progress and completion
	 * callbacks update this row's views.
	 */
	private void startCategoriesAndOffersLoading(final View rootView, final int cityId)
	{
		rootView.findViewById(R.id.downloadButton).setVisibility(View.INVISIBLE);
		showLoadingAnimation(rootView);

		dataLoader.loadAllCategories(
			cityId, 
			Utils.getCardNumber(activity), 
			createCompletionCallback(rootView, cityId),
			createUiProgressCallback(rootView, cityId), 
			true);
	}
	
	private CompletionCallback<Void> createCompletionCallback(final View rootView, final int cityId)
	{
		return new UiCompletionCallback<Void>(activity)
		{
			@Override
			protected void uiLoadingCompleted(Void result)
			{
				// After the view is destroyed, the row views may no longer be on screen, so they
				// are left alone, as is a row recycled for another city.
				if (!parentViewIsDestroyed && Integer.valueOf(cityId).equals(rootView.getTag()))
				{
					hideLoadingAnimation(rootView);
				}
			}
			
			@Override
			protected void uiLoadingFailed(Exception exception)
			{
				if (!parentViewIsDestroyed && Integer.valueOf(cityId).equals(rootView.getTag()))
				{
					hideLoadingAnimation(rootView);
					// Stop the spinner first. onError then brings back Download and offers a
					// retry.
					onError();
				}
			}
			
			private void onError()
			{
				//Show error. Download button should be visible after this
				rootView.findViewById(R.id.downloadButton).setVisibility(View.VISIBLE);
				showCategoriesAndOffersLoadingError(rootView, cityId);
			}
		};
	}
	
	private UiProgressCallback createUiProgressCallback(final View rootView, final int cityId)
	{
		// The label is looked up once, and progress goes to this row while it shows the city. For
		// example, 42 shows as "42%".
		final TextView loadProgressTextView = (TextView)rootView.findViewById(R.id.loadProgressTextView);
		return new UiProgressCallback(activity)
		{
			@Override
			protected void uiOnProgressChanged(int progress)
			{
				if (!parentViewIsDestroyed && Integer.valueOf(cityId).equals(rootView.getTag()))
				{
					loadProgressTextView.setText(String.format("%d%%", progress));
				}
			}
		};
	}
	
	private void showLoadingAnimation(final View rootView)
	{
		final View loadingProgressGroup = rootView.findViewById(R.id.loadingProgressGroup);
		final View loadIcon = rootView.findViewById(R.id.load_icon);
		loadIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
		loadingProgressGroup.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingAnimation(final View rootView)
	{
		final View loadingProgressGroup = rootView.findViewById(R.id.loadingProgressGroup);
		final View loadIcon = rootView.findViewById(R.id.load_icon);
		// This must follow showLoadingAnimation on the same row; otherwise getAnimation() returns
		// null.
		loadIcon.getAnimation().cancel();
		loadingProgressGroup.setVisibility(View.INVISIBLE);
	}
	
	private void showCategoriesAndOffersLoadingError(final View rootView, final int cityId)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.info_settings_unavailable_categories_and_offers_loading_error_title);
		builder.setMessage(R.string.info_settings_unavailable_categories_and_offers_loading_error_text);
		builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The retry restarts the full load for the same city and row.
				startCategoriesAndOffersLoading(rootView, cityId);
			}
		});
		builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void configureIsCurrentCityCheckBox(final CheckBox checkBox, final City city)
	{
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The user cannot uncheck the current city; the box is checked again at once.
				if (buttonView.equals(currentCityCheckBox))
				{
					//Don't allow to toggle currentCityCheckBox off by hand, only toggle on
					currentCityCheckBox.setChecked(true);
				}
				else if (isChecked)
				{
					//The newly selected city checkbox should become the current one
					final CheckBox previousCityCheckBox = currentCityCheckBox;
					// This is reassigned before the old box is unchecked. The old box's listener
					// then sees it is no longer current and, being unchecked, does nothing.
					currentCityCheckBox = (CheckBox) buttonView;
					
					if (previousCityCheckBox != null)
					{
						previousCityCheckBox.setChecked(false);
					}
					
					currentCityCheckBox.setChecked(true);
					
					cityIdResolver.setCityId(city.getId());
					
					if (!city.isDownloaded())
					{
						// The checkbox's parent is treated as the row root, so it must contain the
						// download button and progress views.
						startCategoriesAndOffersLoading((View)buttonView.getParent(), city.getId());
					}
				}
			}
		});
		
		if (isCurrentCity(city))
		{
			// This is assigned before setChecked. The listener then takes the first branch and
			// neither stores the city id again nor starts a load.
			currentCityCheckBox = checkBox;
			currentCityCheckBox.setChecked(true);
		}
		else
		{
			// A recycled row may hold the current city's box. It is let go before it is unchecked,
			// so the listener does not check it again.
			if (checkBox == currentCityCheckBox)
			{
				currentCityCheckBox = null;
			}
			checkBox.setChecked(false);
		}
	}
	
	private boolean isCurrentCity(final City city)
	{
		final Optional<Integer> currentCityIdOrNone = cityIdResolver.getCityId();
		// With no stored city id, no row counts as current.
		return currentCityIdOrNone.isPresent() && currentCityIdOrNone.get().equals(city.getId());
	}
}
