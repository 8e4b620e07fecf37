/*
 * Builds a map from each given member id to that member's cached events, with thumbnails attached,
 * running one event query per member id.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Event;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedEventsOfMembersLoadingTask extends AbstractCachedLoadingTask<Map<Integer, List<Event>>> {

    private static final String TAG = CachedEventsOfMembersLoadingTask.class.getSimpleName();
    private final List<Integer> memberIds;

    public CachedEventsOfMembersLoadingTask(DatabaseHelper dbHelper, List<Integer> memberIds) {
        super(dbHelper);
        this.memberIds = memberIds;
    }

    @Override
    protected Map<Integer, List<Event>> doCall() throws Exception {
        RuntimeExceptionDao<Event, Integer> eventDao = getDbHelper().getEventDao();
        ImageHelper imageHelper = getDbHelper().getImageHelper();
        Map<Integer, List<Event>> memberIdsToEvents = new HashMap<>();
        // A member with no events still gets a key with an empty list, and a repeated id runs its
        // query again and replaces the earlier list. The result is a HashMap, so its iteration
        // order need not follow memberIds.
        for (Integer memberId : memberIds) {
            List<Event> eventOfMember = eventDao.queryBuilder().where()
                    .eq("memberId", memberId)
                    .query();
            for (Event event : eventOfMember) {
                event.setThumbnailImage(imageHelper.queryForId(event.getThumbnailImageId()));
            }
            memberIdsToEvents.put(memberId, eventOfMember);
        }
        return memberIdsToEvents;
    }
}
