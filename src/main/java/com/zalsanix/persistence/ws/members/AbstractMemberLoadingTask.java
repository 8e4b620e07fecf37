/*
 * Writes one member received from the server into the local database, together with its city link,
 * images, addresses, category links, offers and events. saveMember runs a fixed sequence: it
 * attaches the city, stores the thumbnail and drops images that the stored copy had but the new
 * one lacks, reuses address ids by position, fills lowercase search fields, writes the member, and
 * then rebuilds its category links and repoints its offers and events. The image step reads the
 * stored member, so it must run before memberDao.createOrUpdate overwrites that row. Both
 * subclasses in this package call saveMember from inside callInTx.
 */
package com.zalsanix.persistence.ws.members;

import android.content.Context;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.model.MemberCategory;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.Offer;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.db.ImageHelper;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMemberLoadingTask<T> extends AbstractWsLoadingTask<T> {

    public AbstractMemberLoadingTask(Context context, DatabaseHelper dbHelper, String loggingTag) {
        super(context, dbHelper, loggingTag);
    }

    /**
     * Only the category step declares SQLException, through its query builder; the
     * RuntimeExceptionDao calls report failures as unchecked exceptions instead.
     */
    protected void saveMember(Member member,
                            RuntimeExceptionDao<Member, Integer> memberDao,
                            RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao,
                            RuntimeExceptionDao<Offer, Integer> offerDao,
                            RuntimeExceptionDao<Event, Integer> eventDao,
                            RuntimeExceptionDao<City, Integer> cityDao) throws SQLException {
        initializeCity(member, cityDao);
        updateImages(memberDao, member);
        updateAddresses(member);
        setMemberSearchFields(member);

        // The member is written after updateImages has read its old row, and before the category,
        // offer and event steps, which look rows up by this member's id.
        memberDao.createOrUpdate(member);
        updateCategories(memberToCategoryDao, member);
        updateOffers(offerDao, member);
        updateEvents(eventDao, member);
    }

    /**
     * The lowercase copies use the default locale; a null name or description throws
     * NullPointerException here.
     */
    private void setMemberSearchFields(Member member) {
        member.setSearchName(member.getName().toLowerCase());
        member.setSearchDescription(member.getDescription().toLowerCase());
    }

    private void initializeCity(Member newMember, RuntimeExceptionDao<City, Integer> cityDao) {
        // ORMLite's queryForId returns null when no city with that id is stored, so the member's
        // city reference then becomes null.
        City city = cityDao.queryForId(newMember.getCityId());
        newMember.setCity(city);
    }

    private void updateImages(RuntimeExceptionDao<Member, Integer> memberDao, Member newMember) {
        ImageHelper imageHelper = getDbHelper().getImageHelper();

        // The thumbnail must be non-null: its id is copied into the member's own field before the
        // image row itself is stored.
        newMember.setThumbnailImageId(newMember.getThumbnailImage().getId());
        imageHelper.createOrUpdate(newMember.getThumbnailImage());

        // This still reads the previous version, because saveMember writes the new member only
        // after this method returns.
        Member oldMember = memberDao.queryForId(newMember.getId());
        if (oldMember != null) {
            // A changed logo id deletes the old logo image; the new logo is not stored by this
            // method.
            if (newMember.getLogoId() != oldMember.getLogoId()) {
                imageHelper.deleteById(oldMember.getLogoId());
            }
            // Example: stored image ids {3, 5} and new ids {5, 8} delete image 3 and keep 5; image
            // 8 is not stored here.
            for (Integer oldImageId : oldMember.getImageIds()) {
                if (!newMember.getImageIds().contains(oldImageId)) {
                    imageHelper.deleteById(oldImageId);
                }
            }
        }
    }

    private void updateAddresses(Member member) {
        RuntimeExceptionDao<MemberAddress, Integer> dao = getDbHelper().getMemberAddressDao();

        // The result is copied into an ArrayList so that removeAll below can change it.
        List<MemberAddress> oldAddresses = new ArrayList<MemberAddress>(
                dao.queryForEq("member_id", member.getId()));
        Iterator<MemberAddress> oldAddressesIterator = oldAddresses.iterator();
        int orderNumber = 0;
        // New addresses take the ids of the old rows in the order returned, and orderNumber
        // records list positions 0, 1, 2 and so on. With two old rows (ids 10 and 11) and three
        // new addresses, the first two reuse ids 10 and 11 and the third keeps the id it arrived
        // with.
        for (MemberAddress address : member.getAddresses()) {
            address.setMember(member);
            address.setOrderNumber(orderNumber++);
            if (oldAddressesIterator.hasNext()) {
                address.setId(oldAddressesIterator.next().getId());
            }
            dao.createOrUpdate(address);
        }
        // Old rows that equal a current address, by MemberAddress.equals, are kept out of the
        // delete; every other old row is removed.
        oldAddresses.removeAll(member.getAddresses());
        dao.delete(oldAddresses);
    }

    private void updateCategories(RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao,
                                  Member member) throws SQLException {
        List<MemberToCategory> oldMembersToCategory = memberToCategoryDao.queryBuilder().where()
                .eq("memberId", member.getId()).query();
        // Every old link is removed; the member's current categories are linked anew below.
        for (MemberToCategory oldMemberToCategory : oldMembersToCategory) {
            memberToCategoryDao.deleteById(oldMemberToCategory.getId());
        }
        // Each link copies the category id and its order number from the member's MemberCategory.
        for (MemberCategory memberCategory : member.getCategories()) {
            MemberToCategory newMemberToCategory = new MemberToCategory();
            newMemberToCategory.setMemberId(member.getId());
            newMemberToCategory.setCategoryId(memberCategory.getCategoryId());
            newMemberToCategory.setOrderno(memberCategory.getOrderno());
            memberToCategoryDao.create(newMemberToCategory);
        }
    }

    /**
     * Only offers already stored for this member are touched: each is pointed at the new member
     * object and updated, and none are created or deleted.
     */
    private void updateOffers(RuntimeExceptionDao<Offer, Integer> offerDao, Member newMember) {
        List<Offer> memberOffers = offerDao.queryForEq("memberId", newMember.getId());
        for (Offer offer : memberOffers) {
            offer.setMember(newMember);
            offerDao.update(offer);
        }
    }

    /**
     * Events are handled the same way as offers: the stored ones are repointed at the new member,
     * and none are added or removed.
     */
    private void updateEvents(RuntimeExceptionDao<Event, Integer> eventDao, Member newMember) {
        List<Event> memberEvents = eventDao.queryForEq("memberId", newMember.getId());
        for (Event event : memberEvents) {
            event.setMember(newMember);
            eventDao.update(event);
        }
    }
}
