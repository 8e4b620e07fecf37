/*
 * Base class for the database-reading tasks; it always passes false as the second superclass
 * constructor argument.
 */
package com.zalsanix.persistence.db;

import com.zalsanix.persistence.AbstractLoadingTask;

public abstract class AbstractCachedLoadingTask<T> extends AbstractLoadingTask<T> {

    public AbstractCachedLoadingTask(DatabaseHelper dbHelper) {
        super(dbHelper, false);
    }
}
