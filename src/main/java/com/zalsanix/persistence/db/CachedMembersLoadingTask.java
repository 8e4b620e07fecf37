/*
 * Loads the cached members shown for one category in one city. The all-members category id
 * switches to a query of every member joined to the city, ordered by name. Any other id reads the
 * member-to-category links, fetches those members by id and sorts them by the links' orderno. Both
 * paths attach each member's thumbnail image before returning.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.category.Category;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CachedMembersLoadingTask extends AbstractCachedLoadingTask<List<Member>> {
    private final int categoryId;
    private final int cityId;

    public CachedMembersLoadingTask(DatabaseHelper dbHelper, int categoryId, int cityId) {
        super(dbHelper);
        this.categoryId = categoryId;
        this.cityId = cityId;
    }

    @Override
    protected List<Member> doCall() throws Exception {
        // The choice rests on categoryId alone; cityId is used only by the all-members path,
        // because the link path filters by category id only.
        return Category.isAllMembersCategory(categoryId) ? loadByCityId() : loadByCategoryId();
    }

    private List<Member> loadByCityId() throws SQLException {
        DatabaseHelper dbHelper = getDbHelper();
        QueryBuilder<City, Integer> inner = dbHelper.getCityDao().queryBuilder();
        // The inner query limits the city side of the join to cityId, so only members joined to
        // that city are returned.
        inner.where().eq("id", cityId);
        QueryBuilder<Member, Integer> outer = dbHelper.getMemberDao().queryBuilder();
        outer.join(inner);
        outer.orderBy("name", true);
        List<Member> result = outer.query();
        loadImages(result, dbHelper);
        return result;
    }

    private List<Member> loadByCategoryId() throws SQLException {
        DatabaseHelper dbHelper = getDbHelper();
        // Only memberId and orderno are selected, which is all that the id list and the later sort
        // read.
        final List<MemberToCategory> memberToCategory = getMembersToCategory(dbHelper);
        // Iterables.transform gives a lazy view that is read when the in() clause is built, so no
        // id list is copied here.
        Iterable<Integer> memberIds = Iterables.transform(memberToCategory, new Function<MemberToCategory, Integer>() {
            @Override
            public Integer apply(MemberToCategory memberToCategory) {
                return memberToCategory.getMemberId();
            }
        });
        // The id query does not keep link order; the final sort restores it.
        List<Member> members = getAllMembers(dbHelper, memberIds);
        loadImages(members, dbHelper);
        return sortMembers(Lists.newArrayList(members), memberToCategory);
    }

    private void loadImages(List<Member> result, DatabaseHelper dbHelper) {
        ImageHelper imageHelper = dbHelper.getImageHelper();
        for (Member member : result) {
            member.setThumbnailImage(imageHelper.queryForId(member.getThumbnailImageId()));
        }
    }

    private List<MemberToCategory> getMembersToCategory(DatabaseHelper databaseHelper) throws SQLException {
        RuntimeExceptionDao<MemberToCategory, Integer> memberToCategoryDao = databaseHelper.getMemberToCategoryDao();
        return memberToCategoryDao.queryBuilder().selectColumns(
                "memberId", "orderno").where()
                .eq("categoryId", categoryId).query();
    }

    private List<Member> getAllMembers(DatabaseHelper databaseHelper, Iterable<Integer> memberIds) throws SQLException {
        RuntimeExceptionDao<Member, Integer> memberDao = databaseHelper.getMemberDao();
        QueryBuilder<Member, Integer> b = memberDao.queryBuilder();
        b.where().in("id", memberIds);
        return b.query();
    }

    /**
     * Sorts in place by each member's orderno. Example: links (member 7, orderno 2) and (member 3,
     * orderno 1) give [3, 7]. Every comparison scans the link list for both members.
     * Iterables.find throws if a member has no link, but every member here was fetched through
     * those links, so each has one.
     */
    private List<Member> sortMembers(List<Member> members, final List<MemberToCategory> memberToCategory) {
        Collections.sort(members, new Comparator<Member>() {
            @Override
            public int compare(Member lhs, Member rhs) {
                return getOrderNo(lhs).compareTo(getOrderNo(rhs));
            }

            private Integer getOrderNo(final Member member) {
                MemberToCategory memberToCategoryOfMember = Iterables.find(memberToCategory, new Predicate<MemberToCategory>() {
                    @Override
                    public boolean apply(MemberToCategory input) {
                        return input.getMemberId() == member.getId();
                    }
                });
                return memberToCategoryOfMember.getOrderno();
            }
        });
        return members;
    }
}
