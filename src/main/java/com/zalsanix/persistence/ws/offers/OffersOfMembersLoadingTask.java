/*
 * Downloads the current offers of several members in one request and brings each member's stored
 * offers in line with them. doCall joins the member ids with commas, sends them along with today's
 * date, and receives a list of member id and offer list pairs. toMap turns that list into a map,
 * which is saved inside callInTx and then returned. Saving goes through the members that were
 * requested rather than the keys of the response: each member's downloaded offers are written with
 * the inherited saveOffer, then that member's stored offers missing from the download are deleted.
 * A requested member with no entry in the response therefore keeps none of its stored offers,
 * while entries for members that were not requested are returned but not saved.
 */
package com.zalsanix.persistence.ws.offers;

import android.content.Context;
import android.util.Log;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.client.RestTemplate;

public class OffersOfMembersLoadingTask extends AbstractOfferLoadingTask<Map<Integer, List<Offer>>> {

    private static final String TAG = "OffersLoadingTask";

    /**
     * The requested member ids. They are used twice: once for the request and once as the loop
     * order in saveOffers.
     */
    private final List<Integer> memberIds;

    public OffersOfMembersLoadingTask(Context context, DatabaseHelper dbHelper, List<Integer> memberIds) {
        super(context, dbHelper, TAG);
        this.memberIds = memberIds;
    }

    @Override
    public Map<Integer, List<Offer>> doCall() throws Exception {
        long loadingStartTime = System.currentTimeMillis();
        Log.d(TAG, "loading offers of members from server");
        RestTemplate restTemplate = createTemplate();
        String dateFormatted = formatDate(new Date());

        // The ids travel as a single query parameter, so for example [3, 7, 12] becomes
        // ids=3,7,12.
        MemberIdsToOffersList memberIdsToOffersList = restTemplate.getForObject(getServiceUrl() + "/offer/list-by-member-ids?date={date}&ids={memberIds}", MemberIdsToOffersList.class, dateFormatted, buildCommaSeparatedMemberIds(memberIds));
        Log.d(TAG, "offers of members were loaded from server, took " + (System.currentTimeMillis() - loadingStartTime) + " ms");

        long savingStartTime = System.currentTimeMillis();
        // The map is built outside the transaction and the same instance is returned, so callers
        // see null-free lists only for members present in the response.
        final Map<Integer, List<Offer>> resultMap = memberIdsToOffersList.toMap();
        callInTx(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveOffers(resultMap);
                return null;
            }
        });
        Log.d(TAG, "offers were saved to DB, took " + (System.currentTimeMillis() - savingStartTime) + " ms");

        return resultMap;
    }

    private String buildCommaSeparatedMemberIds(List<Integer> memberIds) {
        // StringUtils.join puts a comma between the elements with no spaces; an empty list gives
        // an empty string.
        return StringUtils.join(memberIds, ',');
    }

    private void saveOffers(Map<Integer, List<Offer>> newOffers) throws SQLException {
        // Iterating over the requested ids rather than over the map keys means a member that is
        // missing from the response is still handled, as an empty download.
        for (Integer memberId : memberIds) {
            List<Offer> offersOfMember = newOffers.get(memberId);
            if (offersOfMember == null) {
                // A member that has no entry in the response, or whose offers field came back
                // null, is treated as having no offers, so the delete below keeps none of its
                // stored offers.
                offersOfMember = ImmutableList.of();
            }
            addAndUpdateOffers(offersOfMember);
            // Runs after the saves for the same member, so the ids that were just written are
            // passed as the ones to keep.
            deleteOldOffers(offersOfMember, memberId);
        }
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

    private void deleteOldOffers(Collection<Offer> newOffers, int memberId) throws SQLException {
        // A lazy view over the offer ids, read when the combined DAO iterates over it.
        Iterable<Integer> newOffersIds = Iterables.transform(newOffers, new Function<Offer, Integer>() {
            @Override
            public Integer apply(Offer offer) {
                return offer.getId();
            }
        });

        getDbHelper().getCombinedDao().deleteAllOffersFromMember(memberId, newOffersIds);
    }

    private static class MemberIdsToOffersList extends ArrayList<MemberIdToOffers> {
        /**
         * If the response repeats a member id, the later entry replaces the earlier one in the
         * map.
         */
        public Map<Integer, List<Offer>> toMap() {
            Map<Integer, List<Offer>> result = new HashMap<Integer, List<Offer>>();
            for (MemberIdToOffers memberIdToOffers : this) {
                result.put(memberIdToOffers.getMemberId(), memberIdToOffers.getOffers());
            }
            return result;
        }
    }

    private static class MemberIdToOffers {

        /**
         * The Jackson annotations bind the JSON fields "memberId" and "offers" to these private
         * fields.
         */
        @JsonProperty("memberId")
        private int memberId;

        @JsonProperty("offers")
        private ArrayList<Offer> offers;

        public int getMemberId() {
            return memberId;
        }

        public void setMemberId(int memberId) {
            this.memberId = memberId;
        }

        public ArrayList<Offer> getOffers() {
            return offers;
        }

        public void setOffers(ArrayList<Offer> offers) {
            this.offers = offers;
        }
    }
}
