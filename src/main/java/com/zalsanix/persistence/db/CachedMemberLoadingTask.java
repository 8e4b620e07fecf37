/*
 * Loads one member by id and, when it is found, sets its thumbnail image from the member's
 * thumbnailImageId.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.zalsanix.model.Member;

public class CachedMemberLoadingTask extends AbstractCachedLoadingTask<Member> {
    private static final String TAG = CachedMemberLoadingTask.class.getSimpleName();
    private final int memberId;

    public CachedMemberLoadingTask(DatabaseHelper dbHelper, int memberId) {
        super(dbHelper);
        this.memberId = memberId;
    }

    @Override
    protected Member doCall() throws Exception {
        Member member = getDbHelper().getMemberDao().queryForId(memberId);
        // A missing member is logged and null is returned; the thumbnail lookup runs only for an
        // existing member.
        if(member == null) {
            Log.d(TAG, String.format("Member with id = %d not found in db", memberId));
        } else {
            member.setThumbnailImage(getDbHelper().getImageHelper().queryForId(member.getThumbnailImageId()));
        }
        return member;
    }
}
