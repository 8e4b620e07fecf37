/*
 * Searches the cached members of one city for a text fragment in searchName or searchDescription,
 * orders the results by searchName and attaches thumbnails.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.City;
import com.zalsanix.model.Member;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.List;

public class CachedMembersSearchTask extends AbstractCachedLoadingTask<List<Member>> {

    private int cityId;
    private String pattern;

    public CachedMembersSearchTask(DatabaseHelper dbHelper, int cityId, String pattern) {
        super(dbHelper);
        this.cityId = cityId;
        // The pattern must be non-null and is lower-cased once here; only the pattern is
        // lower-cased, not the columns it is compared with.
        this.pattern = pattern.toLowerCase();
    }

    @Override
    protected List<Member> doCall() throws Exception {
        QueryBuilder<City, Integer> inner = getDbHelper().getCityDao().queryBuilder();
        inner.where().eq("id", cityId);
        Where<Member, Integer> outer = getDbHelper().getMemberDao().queryBuilder().join(inner)
                .orderBy("searchName", true).where();
        // Each side is wrapped as %pattern%, so any substring matches, and a % or _ inside the
        // pattern also acts as a LIKE wildcard.
        List<Member> members = outer.or(
                outer.like("searchName", "%" + pattern + "%"),
                outer.like("searchDescription", "%" + pattern + "%")
        ).query();

        ImageHelper imageHelper = getDbHelper().getImageHelper();
        for (Member member : members) {
            member.setThumbnailImage(imageHelper.queryForId(member.getThumbnailImageId()));
        }

        return members;
    }
}
