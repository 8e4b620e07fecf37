/*
 * Removes categories, members, offers, events and tickets that are not in a caller-supplied list
 * of ids to keep, through ORMLite DAOs obtained from a shared DatabaseHelper. Each removal
 * cascades by hand: link rows in the member-to-category and offer-to-category tables go first,
 * then stored images through the image helper, then the row itself, and for members also their
 * addresses, offers and events. After offers or events are removed, the affected members'
 * hasOffers or hasEvents column is recomputed from the rows that remain. Checked SQL exceptions
 * are rethrown as unchecked exceptions through Guava's Throwables.propagate.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.model.Ticket;
import com.zalsanix.model.category.Category;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements CombinedDao with no state of its own; every DAO and the image helper are fetched from
 * dbHelper at call time.
 */
public class CombinedDaoImpl implements CombinedDao {
    private final DatabaseHelper dbHelper;

    public CombinedDaoImpl(DatabaseHelper dbHelper) {
        // Fails immediately with a NullPointerException on a null helper, so no later call has to
        // check it.
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
    }

    /**
     * Delete all of city's categories whose id is not in the list of categories for keeping
     *
     * @param cityId             id of city whose categories should be deleted
     * @param categoriesIdsToKeep list of categories ids for keeping
     */
    @Override
    public void deleteAllMembersCategoriesFromCity(int cityId, Iterable<Integer> categoriesIdsToKeep) {
        try {
            // The keep list is passed on to the category DAO together with the MEMBER type, and
            // that DAO decides which of the city's categories come back for removal.
            Iterable<Category> categoriesToDelete = getCategoriesToDelete(cityId, Category.Type.MEMBER, categoriesIdsToKeep);
            deleteMembersCategories(categoriesToDelete);
        } catch (SQLException e) {
            // Guava's propagate wraps the checked SQLException in a RuntimeException and throws
            // it, so callers only see unchecked failures.
            Throwables.propagate(e);
        }
    }

    /**
     * Delete all of city's categories whose id is not in the list of categories for keeping
     *
     * @param cityId             id of city whose categories should be deleted
     * @param categoriesIdsToKeep list of categories ids for keeping
     */
    @Override
    public void deleteAllOffersCategoriesFromCity(int cityId, Iterable<Integer> categoriesIdsToKeep) {
        try {
            // Same flow as the member variant, but the OFFER category type is used and each
            // category's offers are removed instead of its members.
            Iterable<Category> categoriesToDelete = getCategoriesToDelete(cityId, Category.Type.OFFER, categoriesIdsToKeep);
            deleteOffersCategories(categoriesToDelete);
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    private void deleteMembersCategories(Iterable<Category> categoriesToDelete) throws SQLException {
        for (Category category : categoriesToDelete) {
            // An empty keep list means every member linked to this category is handled before the
            // category row goes. A member linked only here is deleted; a member with other
            // categories just loses this link.
            deleteAllMembersFromCategory(category.getId(), ImmutableList.<Integer>of());
            deleteCategory(category);
        }
    }

    private void deleteOffersCategories(Iterable<Category> categoriesToDelete) throws SQLException {
        for (Category category : categoriesToDelete) {
            // An empty keep list means every offer linked to this category is unlinked or deleted,
            // and owners' hasOffers flags are refreshed, before the category row itself is
            // removed.
            deleteAllOffersFromCategory(category.getId(), ImmutableList.<Integer>of());
            deleteCategory(category);
        }
    }

    /**
     * The city, type and keep list are passed on unchanged; which categories are returned is
     * decided entirely by the category DAO.
     */
    private Iterable<Category> getCategoriesToDelete(int cityId, Category.Type type, Iterable<Integer> newCategoriesIds) throws SQLException {
        return dbHelper.getCategoryDao().getAllCategoriesOfCity(cityId, type, newCategoriesIds);
    }

    private void deleteCategory(Category category) throws SQLException {
        // The category's thumbnail image is removed from image storage before the category row
        // that holds its id is deleted.
        dbHelper.getImageHelper().deleteById(category.getThumbnailImageId());
        dbHelper.getCategoryDao().delete(category);
    }

    /**
     * delete all of the members that belong only to provided category and their id is not in provided memberIdsToKeep list
     */
    @Override
    public void deleteAllMembersFromCategory(int categoryId, Iterable<Integer> membersIdsToKeep) {
        try {
            RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao = dbHelper.getMemberToCategoryDao();
            RuntimeExceptionDao<Member, Integer> memberDao = dbHelper.getMemberDao();
            RuntimeExceptionDao<MemberAddress, Integer> memberAddressDao = dbHelper.getMemberAddressDao();
            RuntimeExceptionDao<Offer, Integer> offerDao = dbHelper.getOfferDao();
            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();

            // Candidates are members linked to this category whose id is not in the keep list; see
            // getMembersToDelete for how the two id sets are combined.
            List<Member> membersToDelete = getMembersToDelete(categoryId, membersIdsToKeep, memberToCategoryDao, memberDao);

            for (Member member : membersToDelete) {
                // Loads all of this member's category links so that a member shared with other
                // categories is not deleted.
                List<MemberToCategory> memberToCategories = memberToCategoryDao
                        .queryBuilder().where().eq("memberId", member.getId()).query();

                // One link left means this category is the member's only one, so the link and the
                // whole member are removed. For example, a member linked to categories 3 and 7
                // that is being removed from 3 falls into the else branch and keeps link 7.
                if (memberToCategories.size() == 1) {
                    memberToCategoryDao.delete(memberToCategories);
                    deleteMember(member, memberDao, memberAddressDao, offerDao, eventDao);
                } else {
                    // Iterables.find throws NoSuchElementException if none of the loaded links
                    // carries categoryId.
                    MemberToCategory memberToCategory = findMemberToCategory(memberToCategories, categoryId);
                    memberToCategoryDao.delete(memberToCategory);
                }
            }
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Delete members that are not in membersIdsToKeep list and are belong to the specified city
     */
    @Override
    public void deleteAllMembersFromCity(int cityId, Iterable<Integer> membersIdsToKeep) {
        try {
            RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao = dbHelper.getMemberToCategoryDao();
            RuntimeExceptionDao<Member, Integer> memberDao = dbHelper.getMemberDao();
            RuntimeExceptionDao<MemberAddress, Integer> memberAddressDao = dbHelper.getMemberAddressDao();
            RuntimeExceptionDao<Offer, Integer> offerDao = dbHelper.getOfferDao();
            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();
            // The city query builder acts as a join filter, so only members joined to the city
            // with id cityId are returned; notIn then drops the kept ids.
            QueryBuilder<City, Integer> cityQueryBuilder = dbHelper.getCityDao().queryBuilder();
            cityQueryBuilder.where().eq("id", cityId);
            List<Member> membersToDelete = memberDao.queryBuilder().join(cityQueryBuilder).where().notIn("id", membersIdsToKeep).query();

            for (Member member : membersToDelete) {
                // Every category link of the member is removed in one DELETE, regardless of how
                // many categories it has, because the member itself is deleted next.
                DeleteBuilder<MemberToCategory, Integer> memberToCategoryDeleteBuilder = memberToCategoryDao.deleteBuilder();
                memberToCategoryDeleteBuilder.where().eq("memberId", member.getId());
                memberToCategoryDeleteBuilder.delete();
                deleteMember(member, memberDao, memberAddressDao, offerDao, eventDao);
            }
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    private void deleteMember(Member member, RuntimeExceptionDao<Member, Integer> memberDao, RuntimeExceptionDao<MemberAddress, Integer> memberAddressDao, RuntimeExceptionDao<Offer, Integer> offerDao, RuntimeExceptionDao<Event, Integer> eventDao) throws SQLException {
        // Image files are removed first, using the thumbnail id and each id in getImageIds, while
        // the member object still holds these ids.
        dbHelper.getImageHelper().deleteById(member.getThumbnailImageId());
        for (Integer imageId : member.getImageIds()) {
            dbHelper.getImageHelper().deleteById(imageId);
        }

        // Addresses come from the member object already loaded in memory, so they are deleted
        // before the member row.
        memberAddressDao.delete(member.getAddresses());
        memberDao.delete(member);

        // Offers and events are removed without touching any hasOffers or hasEvents flag, because
        // the member row they would update is already deleted. Each offer's category links go
        // with it.
        List<Offer> memberOffers = offerDao.queryForEq("memberId", member.getId());
        for (Offer offer : memberOffers) {
            DeleteBuilder<OfferToCategory, Integer> offerToCategoriesDeleteBuilder = dbHelper.getOfferToCategoryDao().deleteBuilder();
            offerToCategoriesDeleteBuilder.where().eq("offerId", offer.getId());
            offerToCategoriesDeleteBuilder.delete();
            deleteOffer(offer, offerDao);
        }

        // Events are deleted one by one through deleteEvent, so each event's thumbnail and image
        // are removed as well.
        List<Event> events = eventDao.queryBuilder().where().eq("memberId", member.getId()).query();
        for (Event event : events) {
            deleteEvent(event, eventDao);
        }
    }

    private List<Member> getMembersToDelete(final int categoryId, Iterable<Integer> newMembersIds, RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao, RuntimeExceptionDao<Member, Integer> memberDao) throws SQLException {
        // Only the memberId column is selected, so the returned link objects carry just that
        // field; nothing else on them may be relied on here.
        List<MemberToCategory> existingMemberToCategory = memberToCategoryDao
                .queryBuilder().selectColumns("memberId").where().eq("categoryId", categoryId).query();
        // The transform is a lazy view typed as Object so it can be handed straight to the in()
        // clause of the next query.
        Iterable<Object> categoryMembersIds = Iterables.transform(existingMemberToCategory, new Function<MemberToCategory, Object>() {
            @Override
            public Object apply(MemberToCategory memberToCategory) {
                return memberToCategory.getMemberId();
            }
        });
        // The result combines the two id sets: for example, category members {1, 2, 4} with keep
        // list {2} give members 1 and 4.
        return memberDao.queryBuilder().where()
                .notIn("id", newMembersIds)
                .and().in("id", categoryMembersIds)
                .query();
    }

    /**
     * Picks the link that ties the member to the category being cleared; the caller then deletes
     * only that link.
     */
    private MemberToCategory findMemberToCategory(List<MemberToCategory> memberToCategories, final int categoryId) {
        return Iterables.find(memberToCategories, new Predicate<MemberToCategory>() {
            @Override
            public boolean apply(MemberToCategory memberToCategory) {
                return (memberToCategory.getCategoryId() == categoryId);
            }
        });
    }

    @Override
    public void deleteAllOffersFromCategory(int categoryId, Iterable<Integer> offersIdsToKeep) {
        try {
            RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao = dbHelper.getOfferToCategoryDao();
            RuntimeExceptionDao<Offer, Integer> offerDao = dbHelper.getOfferDao();

            // Same selection as for members: offers linked to the category minus those in the keep
            // list.
            List<Offer> offersToDelete = getOffersToDelete(categoryId, offersIdsToKeep, offerToCategoryDao, offerDao);

            // A set, so an owner with several removed offers gets its hasOffers flag recomputed
            // once.
            Set<Integer> memberIds = new HashSet<>();

            for (Offer offer : offersToDelete) {
                // The owner is recorded even when the offer is only unlinked and not deleted;
                // recomputing that owner's flag then leaves it unchanged.
                memberIds.add(offer.getMemberId());
                QueryBuilder<OfferToCategory, Integer> queryBuilder = offerToCategoryDao.queryBuilder();
                queryBuilder.where().eq("offerId", offer.getId());
                List<OfferToCategory> offerToCategories = queryBuilder.query();

                // A single link means this category is the offer's last one, so the offer is
                // deleted together with its images. Otherwise only this category's link is
                // removed.
                if (offerToCategories.size() == 1) {
                    offerToCategoryDao.delete(offerToCategories);
                    deleteOffer(offer, offerDao);
                } else {
                    OfferToCategory offerToCategory = findOfferToCategory(offerToCategories, categoryId);
                    offerToCategoryDao.delete(offerToCategory);
                }

            }

            // Flags are recomputed after the loop, so the existence check sees only the offers
            // that remain.
            updateMembersOffersFlags(memberIds);
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Mirrors getMembersToDelete: selects offerId from the category's links, then offers in that
     * set but not in newOffersIds.
     */
    private List<Offer> getOffersToDelete(int categoryId, Iterable<Integer> newOffersIds, RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao, RuntimeExceptionDao<Offer, Integer> offerDao) throws SQLException {
        List<OfferToCategory> existingOfferToCategory = offerToCategoryDao
                .queryBuilder().selectColumns("offerId").where().eq("categoryId", categoryId).query();

        Iterable<Object> oldOfferIds = Iterables.transform(existingOfferToCategory, new Function<OfferToCategory, Object>() {
            @Override
            public Object apply(OfferToCategory offerToCategory) {
                return offerToCategory.getOfferId();
            }
        });

        // For example, linked offers {10, 11} and keep list {11} give offer 10.
        return offerDao.queryBuilder().where()
                .notIn("id", newOffersIds)
                .and().in("id", oldOfferIds)
                .query();
    }

    /**
     * Iterables.find throws NoSuchElementException when no link in the list matches categoryId.
     */
    private OfferToCategory findOfferToCategory(List<OfferToCategory> offerToCategories, final int categoryId) {
        return Iterables.find(offerToCategories, new Predicate<OfferToCategory>() {
            @Override
            public boolean apply(OfferToCategory offerToCategory) {
                return (offerToCategory.getCategoryId() == categoryId);
            }
        });
    }

    /**
     * Delete all of member's offers whose id is not in the list of offers for keeping
     *
     * @param memberId         id of member whose offers should be deleted
     * @param offersIdsToKeep list of offers ids for keeping
     */
    @Override
    public void deleteAllOffersFromMember(int memberId, Iterable<Integer> offersIdsToKeep) {
        try {
            // Selects the member's offers whose ids are not kept; deleteOffers then removes links
            // and images and refreshes that member's hasOffers flag.
            List<Offer> offersToDelete = dbHelper.getOfferDao().queryBuilder().where().notIn("id", offersIdsToKeep).and().eq("memberId", memberId).query();
            deleteOffers(offersToDelete);
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Delete all of city's offers whose id is not in the list of offers for keeping
     *
     * @param cityId           id of city whose offers should be deleted
     * @param offersIdsToKeep list of offers ids for keeping
     */
    @Override
    public void deleteAllOffersFromCity(int cityId, Iterable<Integer> offersIdsToKeep) {
        try {
            // Filters on the city_id column instead of going through the member, so offers of
            // several members can be selected and each owner's flag gets updated.
            List<Offer> offersToDelete = dbHelper.getOfferDao().queryBuilder().where().eq("city_id", cityId).and().notIn("id", offersIdsToKeep).query();
            deleteOffers(offersToDelete);
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Shared by the member and city variants: for each offer it removes all category links, then
     * the offer and its images, and finally recomputes hasOffers for every owner seen.
     */
    private void deleteOffers(List<Offer> offersToDelete) throws SQLException {
        RuntimeExceptionDao<Offer, Integer> offerDao = dbHelper.getOfferDao();
        RuntimeExceptionDao<OfferToCategory, Integer> offerToCategoryDao = dbHelper.getOfferToCategoryDao();

        Set<Integer> memberIds = new HashSet<>();

        for (Offer offer : offersToDelete) {
            memberIds.add(offer.getMemberId());
            DeleteBuilder<OfferToCategory, Integer> offerToCategoriesDeleteBuilder = offerToCategoryDao.deleteBuilder();
            offerToCategoriesDeleteBuilder.where().eq("offerId", offer.getId());
            // Links are deleted before the offer because deleteOffer itself does not touch the
            // offer-to-category table.
            offerToCategoriesDeleteBuilder.delete();
            deleteOffer(offer, offerDao);
        }

        updateMembersOffersFlags(memberIds);
    }

    /**
     * Removes only the two stored images and the offer row; callers must remove the offer's
     * category links and refresh the owner's flag themselves.
     */
    private void deleteOffer(Offer offer, RuntimeExceptionDao<Offer, Integer> offerDao) {
        ImageHelper imageHelper = dbHelper.getImageHelper();
        imageHelper.deleteById(offer.getThumbnailImageId());
        imageHelper.deleteById(offer.getImageId());
        offerDao.delete(offer);
    }

    /**
     * Delete all of city's events whose id is not in the list of events for keeping
     *
     * @param cityId            id of city whose events should be deleted
     * @param eventsIdsToKeep list of events ids for keeping
     */
    @Override
    public void deleteAllEventsFromCity(int cityId, List<Event.Type> types, Iterable<Integer> eventsIdsToKeep) {
        try {
            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();
            // The three conditions are combined with AND: an event is selected only if its type is
            // in types, it belongs to cityId, and its id is not kept.
            Iterable<Event> eventsToDelete = eventDao.queryBuilder().where()
                    .in("type", types)
                    .and().eq("city_id", cityId)
                    .and().notIn("id", eventsIdsToKeep)
                    .query();
            Set<Integer> memberIds = new HashSet<>();

            for (Event event : eventsToDelete) {
                memberIds.add(event.getMemberId());
                deleteEvent(event, eventDao);
            }

            // Owners of deleted events are collected during the loop and recomputed once each
            // afterwards.
            updateMembersEventsFlags(memberIds);
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void deleteAllEventsFromMember(int memberId, Iterable<Integer> eventIdsToKeep) {
        try {
            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();
            Iterable<Event> eventsToDelete = eventDao.queryBuilder().where()
                    .eq("memberId", memberId)
                    .and().notIn("id", eventIdsToKeep)
                    .query();

            for (Event event : eventsToDelete) {
                deleteEvent(event, eventDao);
            }

            // The member's flag is recomputed even when no event matched, so it also ends up
            // matching the events that exist.
            updateMembersEventsFlags(Sets.newHashSet(memberId));
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Deletes the thumbnail image, the main image and then the event row; unlike members and
     * offers, no link table is involved.
     */
    private void deleteEvent(Event event, RuntimeExceptionDao<Event, Integer> eventDao) {
        ImageHelper imageHelper = dbHelper.getImageHelper();
        imageHelper.deleteById(event.getThumbnailImageId());
        imageHelper.deleteById(event.getImageId());
        eventDao.delete(event);
    }

    @Override
    public void deleteAllTicketsFromEvent(int eventId, Iterable<Integer> ticketsIdsToKeep) {
        try {
            RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();
            RuntimeExceptionDao<Ticket, Integer> ticketDao = dbHelper.getTicketDao();
            QueryBuilder<Event, Integer> eventQueryBuilder = eventDao.queryBuilder();
            eventQueryBuilder.where().eq("id", eventId);
            // The event query builder restricts tickets through a join to the event with id
            // eventId, then excludes kept ids.
            List<Ticket> ticketsForDelete = ticketDao.queryBuilder().join(eventQueryBuilder).where().notIn("id", ticketsIdsToKeep).query();

            for (Ticket ticket : ticketsForDelete) {
                // Tickets are removed with no image cleanup and no member flag update.
                ticketDao.delete(ticket);
            }
        } catch (SQLException e) {
            Throwables.propagate(e);
        }
    }

    private void updateMembersEventsFlags(Set<Integer> memberIds) throws SQLException {
        RuntimeExceptionDao<Event, Integer> eventDao = dbHelper.getEventDao();
        // The SelectArg is a placeholder whose value is filled in per member inside
        // updateMembersFlag, so one prepared query serves every member.
        SelectArg eventMemberIdArg = new SelectArg();
        PreparedQuery<Event> preparedEventsQuery = eventDao.queryBuilder().where().eq("memberId", eventMemberIdArg).prepare();
        updateMembersFlag(memberIds, "hasEvents", eventDao, preparedEventsQuery, eventMemberIdArg);
    }

    private void updateMembersOffersFlags(Set<Integer> memberIds) throws SQLException {
        RuntimeExceptionDao<Offer, Integer> offerDao = dbHelper.getOfferDao();
        SelectArg offerMemberIdArg = new SelectArg();
        PreparedQuery<Offer> preparedOffersQuery = offerDao.queryBuilder().where().eq("memberId", offerMemberIdArg).prepare();
        updateMembersFlag(memberIds, "hasOffers", offerDao, preparedOffersQuery, offerMemberIdArg);
    }

    /**
     * For each member, checks whether any row of the flag table still references it and writes the
     * resulting true or false into flagColumnName. For example, a member left with no offers gets
     * hasOffers set to false.
     */
    private <FlagClass> void updateMembersFlag(Set<Integer> memberIds, String flagColumnName, RuntimeExceptionDao<FlagClass, Integer> flagDao, PreparedQuery<FlagClass> preparedFlagQuery, SelectArg flagMemberIdArg) throws SQLException {
        RuntimeExceptionDao<Member, Integer> memberDao = dbHelper.getMemberDao();
        // Both placeholders are bound by prepareMemberUpdate and reassigned on each pass, so the
        // UPDATE statement is prepared once per call.
        SelectArg memberIdArg = new SelectArg();
        SelectArg flagArg = new SelectArg();
        PreparedUpdate<Member> preparedMemberUpdate = prepareMemberUpdate(flagColumnName, flagArg, memberIdArg);

        for (Integer memberId : memberIds) {
            // Owner ids read from offers or events may be null; such entries are skipped because
            // no member row can match them.
            if (memberId != null) {
                memberIdArg.setValue(memberId);
                flagMemberIdArg.setValue(memberId);
                // Both arguments must be set before the query runs, since queryForFirst reads
                // flagMemberIdArg and the update reads memberIdArg and flagArg.
                flagArg.setValue(flagDao.queryForFirst(preparedFlagQuery) != null);
                memberDao.update(preparedMemberUpdate);
            }
        }
    }

    /**
     * Builds an UPDATE that sets columnNameToUpdate to argToUpdate on the member whose id equals
     * memberIdArg, with both values left as placeholders to be bound later.
     */
    private PreparedUpdate<Member> prepareMemberUpdate(String columnNameToUpdate, SelectArg argToUpdate, SelectArg memberIdArg) throws SQLException {
        UpdateBuilder<Member, Integer> updateBuilder = dbHelper.getMemberDao().updateBuilder();
        updateBuilder.updateColumnValue(columnNameToUpdate, argToUpdate);
        updateBuilder.where().eq("id", memberIdArg);
        return updateBuilder.prepare();
    }


}
