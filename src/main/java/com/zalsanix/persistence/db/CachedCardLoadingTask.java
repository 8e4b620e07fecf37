/*
 * Returns the first card row from queryForAll, or null when the card table is empty; no ordering
 * is applied, so with several rows the pick follows the query's result order.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.model.Card;
import com.google.common.collect.Iterables;

public class CachedCardLoadingTask extends AbstractCachedLoadingTask<Card> {

    public CachedCardLoadingTask(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected Card doCall() throws Exception {
        return Iterables.getFirst(getDbHelper().getCardDao().queryForAll(), null);
    }
}
