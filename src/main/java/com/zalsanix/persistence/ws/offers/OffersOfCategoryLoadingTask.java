/*
 * Downloads the current offers of one category, or of a whole city for the "all offers" category,
 * and brings the local database in line with them. doCall picks the request, sends today's date
 * formatted by formatDate and always asks for luxury offers too. Inside callInTx it first saves
 * every downloaded offer through the inherited saveOffer, then removes stored offers of the
 * category whose ids are not in the download. It returns the downloaded list itself.
 */
package com.zalsanix.persistence.ws.offers;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class OffersOfCategoryLoadingTask extends AbstractOfferLoadingTask<List<Offer>> {

    private static final String TAG = "OffersOfCategoryLoadingTask";

    /**
     * Both the category id and the city id are kept because the category id decides which of the
     * two requests is sent.
     */
    private final int categoryId;
    /**
     * Only used when the category is the "all offers" one.
     */
    private final int cityId;

    public OffersOfCategoryLoadingTask(
            Context context,
            DatabaseHelper dbHelper,
            int categoryId,
            int cityId
    ) {
        super(context, dbHelper, TAG);
        this.categoryId = categoryId;
        this.cityId = cityId;
    }

    @Override
    public List<Offer> doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(TAG, "loading offers of category from server");
        RestTemplate restTemplate = createTemplate();
        String dateString = formatDate(new Date());
        final List<Offer> offers;
        // For the synthetic "all offers" category the server is queried by city, because that
        // category is not a server-side category.
        if (Category.isAllOffersCategory(categoryId)) {
            // OffersList is passed instead of List.class because erasure leaves no List<Offer>
            // class to hand to RestTemplate; the subclass keeps the element type Offer for
            // deserialization.
            offers = restTemplate.getForObject(getServiceUrl() + "/offer/list?cityId={cityId}&date={date}&includeLuxury=true", OffersList.class, cityId, dateString);
        } else {
            offers = restTemplate.getForObject(getServiceUrl() + "/offer/list?categoryId={categoryId}&date={date}&includeLuxury=true", OffersList.class, categoryId, dateString);
        }
        Log.d(TAG, "offers of category were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

        long savingStartTime = System.currentTimeMillis();
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveOffers(offers);
                return null;
            }
        });
        Log.d(TAG, "offers were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");

        return offers;
    }

    private void saveOffers(Collection<Offer> newOffers) throws SQLException {
        // Saving comes first, then deleting, and the delete is given the ids of the offers just
        // saved as the ones to keep. With an empty download no ids are kept.
        addAndUpdateOffers(newOffers);
        deleteOldOffers(newOffers);
    }

    private void addAndUpdateOffers(Collection<Offer> newOffers) throws SQLException {
        RuntimeExceptionDao<Offer, Integer> offerDao = getDbHelper().getOfferDao();
        RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao = getDbHelper().getOfferToCategoryDao();
        RuntimeExceptionDao<Member, Integer> memberDao = getDbHelper().getMemberDao();
        RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();

        for (Offer offer : newOffers) {
            saveOffer(offer, offerDao, offerToCategoryDao, memberDao, cityDao);
        }
    }

    private void deleteOldOffers(Collection<Offer> newOffers) throws SQLException {
        // Iterables.transform returns a lazy view, so the ids are read from the offers each time
        // the combined DAO iterates over it.
        Iterable<Integer> newOffersIds = Iterables.transform(newOffers, new Function<Offer, Integer>() {
            @Override
            public Integer apply(Offer offer) {
                return offer.getId();
            }
        });

        // Even for the "all offers" category the delete is scoped by categoryId, not by cityId.
        getDbHelper().getCombinedDao().deleteAllOffersFromCategory(categoryId, newOffersIds);
    }

    /**
     * Empty subclass of ArrayList<Offer> that gives RestTemplate a concrete type to deserialize
     * the JSON array into.
     */
    private static class OffersList extends ArrayList<Offer> {
    }
}
