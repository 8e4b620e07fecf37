/*
 * Stores offers downloaded from the web service in the local database, together with their city,
 * thumbnail image, category links and owning member. Subclasses call saveOffer once per downloaded
 * offer, handing in the DAOs they fetched from the database helper. saveOffer first fills the
 * offer's city and member references from rows already stored, then writes the thumbnail, rebuilds
 * the category links and flags the member, and only then writes the offer row. The stored copy of
 * the offer is read before that final write, so the write has to stay last.
 */
package com.zalsanix.persistence.ws.offers;

import android.content.Context;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferCategory;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.db.ImageHelper;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractOfferLoadingTask<T> extends AbstractWsLoadingTask<T> {

    public AbstractOfferLoadingTask(Context context, DatabaseHelper dbHelper, String loggingTag) {
        super(context, dbHelper, loggingTag);
    }

    /**
     * The order matters: updateImages compares against the offer row still in the database, which
     * createOrUpdate would overwrite, and updateMember only sees a member after fillReference has
     * looked it up.
     */
    protected void saveOffer(
            Offer offer,
            RuntimeExceptionDao<Offer, Integer> offerDao,
            RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao,
            RuntimeExceptionDao<Member, Integer> memberDao,
            RuntimeExceptionDao<City, Integer> cityDao
    ) throws SQLException {
        initializeCity(offer, cityDao);
        updateImages(offerDao, offer);
        updateCategories(offerToCategoryDao, offer);
        fillReference(memberDao, offer);
        updateMember(offer.getMember());
        offerDao.createOrUpdate(offer);
    }

    private void initializeCity(final Offer newOffer, RuntimeExceptionDao<City, Integer> cityDao) {
        // ORMLite's queryForId returns null when no city has that id, so the offer can end up with
        // a null city.
        City city = cityDao.queryForId(newOffer.getCityId());
        newOffer.setCity(city);
    }

    private void updateImages(RuntimeExceptionDao<Offer, Integer> offerDao, Offer newOffer) {
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        // The thumbnail's id is copied into the offer's own foreign key column before the image
        // row is written, so getThumbnailImage() must not return null here.
        newOffer.setThumbnailImageId(newOffer.getThumbnailImage().getId());
        imageHelper.createOrUpdate(newOffer.getThumbnailImage());

        Offer oldOffer = offerDao.queryForId(newOffer.getId());
        // The old image row is deleted only when the offer was stored before and its image id has
        // changed; ObjectUtils.equals counts two null ids as equal, so nothing is deleted in that
        // case.
        if (oldOffer != null && !ObjectUtils.equals(oldOffer.getImageId(), newOffer.getImageId())) {
            imageHelper.deleteById(oldOffer.getImageId());
        }
    }

    private void updateCategories(
            RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao,
            Offer offer
    ) throws SQLException {
        // Fetches every link row of this offer by its offerId column so that they can be dropped
        // and rebuilt from the downloaded categories.
        List<OfferToCategory> oldOffersToCategory = offerToCategoryDao.queryBuilder().where()
                .eq("offerId", offer.getId()).query();

        // Every old link is removed; the offer's current categories are linked anew below.
        for (OfferToCategory oldOfferToCategory : oldOffersToCategory) {
            offerToCategoryDao.deleteById(oldOfferToCategory.getId());
        }
        for (OfferCategory offerCategory : offer.getCategories()) {
            OfferToCategory newOfferToCategory = new OfferToCategory();
            newOfferToCategory.setOfferId(offer.getId());
            newOfferToCategory.setCategoryId(offerCategory.getCategoryId());
            // Each category's order number is copied onto its link row, so the download decides
            // the order.
            newOfferToCategory.setOrderno(offerCategory.getOrderno());
            offerToCategoryDao.create(newOfferToCategory);
        }
    }

    private void fillReference(RuntimeExceptionDao<Member, Integer> memberDao, Offer newOffer) {
        Integer memberId = newOffer.getMemberId();
        // Without a member id the offer keeps whatever member object it arrived with, and that
        // object is what updateMember then flags.
        if (memberId != null) {
            newOffer.setMember(memberDao.queryForId(memberId));
        }
    }

    private void updateMember(Member member) {
        if (member != null) {
            member.setHasOffers(true);
            // Uses the helper's own member DAO rather than the one passed to saveOffer. A member
            // that was not found above stays null and is skipped.
            getDbHelper().getMemberDao().update(member);
        }
    }
}
