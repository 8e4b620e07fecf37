/*
 * Loads cached offers for one category in one city from the local database and attaches each
 * offer's thumbnail image. doCall picks one of two paths. For the all-offers category, it reads
 * every offer joined to the city. For any other category, it reads the category's offer links
 * first, uses their offer ids to select the offers, and then sorts the result by the links'
 * orderno values. Both paths pass their Where clause through the inherited filterByDates before
 * querying, and both call loadImages on the loaded list before returning it.
 */
package com.zalsanix.persistence.db;

import android.content.Context;

import com.zalsanix.model.City;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.model.category.Category;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CachedOffersOfCategoryLoadingTask extends AbstractCachedOffersLoadingTask<List<Offer>> {
	private final int categoryId;
	private final int cityId;
	private final Context context;

	public CachedOffersOfCategoryLoadingTask(Context context, DatabaseHelper dbHelper, int categoryId, int cityId) {
		super(dbHelper);
		this.categoryId = categoryId;
		this.cityId = cityId;
		this.context = context;
	}

	@Override
	protected List<Offer> doCall() throws Exception {
		// The city id is used only on the all-offers path; the category path does not filter by
		// city at all.
		return Category.isAllOffersCategory(categoryId)? loadOffersByCityId() : loadOffersByCategoryId();
	}

	private List<Offer> loadOffersByCityId() throws SQLException {
		DatabaseHelper dbHelper = getDbHelper();

		QueryBuilder<City, Integer> cityQuery = dbHelper.getCityDao().queryBuilder();
		cityQuery.where().eq("id", cityId);

		QueryBuilder<Offer, Integer> queryBuilder = dbHelper.getOfferDao().queryBuilder();
		// Joining with a city query restricted to cityId keeps only offers linked to that city.
		queryBuilder.join(cityQuery);

		filterByDates(queryBuilder.where());
		// false makes the order descending, so the offer with the highest orderno comes first.
		queryBuilder.orderBy("orderno", false);
		List<Offer> offers = queryBuilder.query();

		loadImages(offers);
		return offers;
	}

	private List<Offer> loadOffersByCategoryId() throws SQLException {
		DatabaseHelper dbHelper = getDbHelper();

		List<OfferToCategory> offersToCategory = getOffersToCategory(dbHelper, categoryId);
		// Iterables.transform gives a lazy view, so the offer ids are read from the link rows only
		// when the IN clause iterates them.
		Iterable<Integer> offerIds = Iterables.transform(offersToCategory, new Function<OfferToCategory, Integer>() {
			@Override
			public Integer apply(OfferToCategory offerToCategory) {
				return offerToCategory.getOfferId();
			}
		});

		List<Offer> offers = getAllOffers(dbHelper, offerIds);
		loadImages(offers);

		// Sorting uses the link rows' orderno, not the offers' own orderno column, so an offer's
		// position depends on this category.
		return sortOffers(offers, offersToCategory);
	}

	private void loadImages(List<Offer> offers) {
		ImageHelper imageHelper = getDbHelper().getImageHelper();
		for (Offer item : offers) {
			// One image lookup per offer: the thumbnail is fetched by its stored id rather than by
			// the offer query.
			item.setThumbnailImage(imageHelper.queryForId(item.getThumbnailImageId()));
		}
	}

	private List<OfferToCategory> getOffersToCategory(DatabaseHelper dbHelper, int categoryId) throws SQLException {
		RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao = dbHelper.getOfferToCategoryDao();
		// Only offerId and orderno are selected, so other fields of the returned link objects stay
		// unset; a category with no links gives an empty IN list below.
		return offerToCategoryDao.queryBuilder().selectColumns("offerId", "orderno").where().eq("categoryId", categoryId).query();
	}

	private List<Offer> getAllOffers(DatabaseHelper dbHelper, Iterable<Integer> offerIds) throws SQLException {
		QueryBuilder<Offer, Integer> queryBuilder = dbHelper.getOfferDao().queryBuilder();
		// The clause is id IN offerIds AND whatever filterByDates adds; queryBuilder.query() runs
		// with it because this Where belongs to queryBuilder.
		filterByDates(queryBuilder.where().in("id", offerIds).and());
		return queryBuilder.query();
	}

	private List<Offer> sortOffers(List<Offer> offers, final List<OfferToCategory> offersToCategory) {
		Collections.sort(offers, new Comparator<Offer>() {
			@Override
			public int compare(Offer lhs, Offer rhs) {
				// The arguments are swapped so the sort is descending: an offer with orderno 5
				// comes before one with orderno 2.
				return getOrderNo(rhs).compareTo(getOrderNo(lhs));
			}

			private Integer getOrderNo(final Offer offer) {
				// Scans the link list on every comparison. Every offer here came from these links,
				// so a match is found; if an offer has several links, the first one's orderno is
				// used.
				return Iterables.find(offersToCategory, new Predicate<OfferToCategory>() {
					@Override
					public boolean apply(OfferToCategory offerToCategory) {
						return offerToCategory.getOfferId() == offer.getId();
					}
				}).getOrderno();
			}
		});

		return offers;
	}
}
