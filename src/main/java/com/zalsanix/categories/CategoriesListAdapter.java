/*
 * Backs a category list view. Each row is inflated with either the default theme or a luxury
 * theme, depending on the category, and then gets its icon and name. Every newly inflated row also
 * gets a red badge at its top right. A recycled row is reused only when its context matches the
 * theme needed, and each row's badge is kept in a map keyed by that row view so subclasses can
 * fetch it later.
 */
package com.zalsanix.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.R;
import com.zalsanix.model.Image;
import com.zalsanix.model.category.Category;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoriesListAdapter extends BaseAdapter {
	
	protected final Context defaultContext;
	protected final Context luxuryContext;
	protected final List<Category> categories;
	protected final UIAttributesFactory uiAttributesFactory;
	/**
	 * Grows by one entry for each inflated row; a recycled row keeps its entry, so a lookup with a
	 * reused view still finds its badge.
	 */
	protected final Map<View, BadgeView> badges = new HashMap<View, BadgeView>();
	
	public CategoriesListAdapter(Context context, List<Category> categories) {
		this.defaultContext = Preconditions.checkNotNull(context);
		// Wrapped once per adapter so that every luxury row shares one context instance, which the
		// identity comparison in getView relies on.
		this.luxuryContext = new ContextThemeWrapper(context, R.style.AppTheme_Luxury);
		this.categories = Preconditions.checkNotNull(categories);
		this.uiAttributesFactory = new UIAttributesFactory(context);
	}
	
	public int getCount() {
		return categories.size();
	}
	
	public Object getItem(int position) {
		return categories.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = categories.get(position);
		Context categoryContext = getContextForCategory(category);
		// a recycled view is reused only if it was inflated with the same theme
		final boolean newView = convertView == null || convertView.getContext() != categoryContext;
		View view = convertView;
		if (newView) {
			view = LayoutInflater.from(categoryContext).inflate(R.layout.view_category_menu_item, parent, false);
			View badgePlaceholeder = view.findViewById(R.id.badgeHolder);
			createBadgeView(view, badgePlaceholeder);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.iconImageView);
		TextView categoryNameTextView = (TextView) view.findViewById(R.id.nameTextView);
		
		if (newView) {
			// The bold typeface is set only on inflation, since a recycled row already has it.
			categoryNameTextView.setTypeface(uiAttributesFactory.createBoldFont());
		}
		imageView.setImageBitmap(getCategoryImage(position));
		categoryNameTextView.setText(category.getName());
		return view;
	}
	
	private void createBadgeView(View view, View badgePlaceholeder) {
		BadgeView badgeView = new BadgeView(defaultContext, badgePlaceholeder);
		badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badgeView.setBadgeMargin(0, 0);
		badgeView.setBadgeBackgroundColor(Color.RED);
		badges.put(view, badgeView);
	}
	
	protected BadgeView getBadgeView(View listItemView) {
		return badges.get(listItemView);
	}
	
	private Bitmap getCategoryImage(int position) {
		Category category = categories.get(position);
		Image image = category.getThumbnailImage();
		// A category without a thumbnail yields a null bitmap, which clears any image left on a
		// recycled row.
		return image != null ? image.getBitmap() : null;
	}
	
	private Context getContextForCategory(Category category) {
		return category.isLuxury() ? luxuryContext : defaultContext;
	}
	
	public Optional<Category> getLuxuryCategory() {
		Predicate<Category> isLuxuryCategory = new Predicate<Category>() {
			@Override
			public boolean apply(Category input) {
				return input.isLuxury();
			}
		};
		// Returns the first luxury category in list order, or absent when none is luxury.
		return Iterables.tryFind(categories, isLuxuryCategory);
	}
}
