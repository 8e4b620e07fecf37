/*
 * Wraps ORMLite's TableUtils.dropTable with a limit on tries. maxAttempt counts every try,
 * including the first, and each failure logs and recurses with one fewer.
 */
package com.zalsanix.persistence.db;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class RetryTableUtils {

  private static final String TAG = "RetryTableUtils";

  public static <T, ID> int dropTable(ConnectionSource connectionSource, Class<T> dataClass, boolean ignoreErrors,
                                      int maxAttempt) throws SQLException {
    try {
      return TableUtils.dropTable(connectionSource, dataClass, ignoreErrors);
    } catch (SQLException ex) {
      // Example: maxAttempt 3 allows up to three drops; at 1, or for 0 or less, the SQLException
      // propagates.
      if (maxAttempt > 1) {
        Log.e(TAG, "failed to drop table, retrain again", ex);
        return dropTable(connectionSource, dataClass, ignoreErrors, maxAttempt - 1);
      } else {
        throw ex;
      }
    }
  }

}
