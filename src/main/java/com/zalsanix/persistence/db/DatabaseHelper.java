/*
 * Opens the app's SQLite database through ORMLite, builds its fourteen entity tables and hands out
 * DAOs for them, along with an ImageHelper for the stored image files. Any version change is
 * handled by dropping every table, including a legacy one, deleting all image files and running
 * onCreate again, so an upgrade always starts from an empty store. Entity DAOs are created lazily
 * and kept in a per-class cache that close() empties. Category and combined DAOs are built fresh
 * on each call on top of this helper.
 */
package com.zalsanix.persistence.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalsanix.model.Card;
import com.zalsanix.model.ChangeLog;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.MemberAddress;
import com.zalsanix.model.MemberToCategory;
import com.zalsanix.model.Offer;
import com.zalsanix.model.OfferToCategory;
import com.zalsanix.model.Ticket;
import com.zalsanix.model.category.CompositeCategory;
import com.zalsanix.model.category.LeafCategory;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.model.taxi.TaxiInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

//TODO verify that everything is correct with concurrent access

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  /**
   * Used as the file name base and in error messages; without external storage this bare name is
   * resolved by Android in the app's default database directory.
   */
  public static final String DATABASE_NAME = "privileges";

  private static final String TAG = DatabaseHelper.class.getSimpleName();

  /**
   * Raising this number makes Android call onUpgrade on existing installs, which here wipes all
   * tables and images.
   */
  private static final int DATABASE_VERSION = 17;

  /**
   * Total tries per drop, counting the first; with 1, any SQLException that reaches
   * RetryTableUtils is rethrown without a retry.
   */
  private static final int DROP_TABLE_MAX_RETRY_ATTEMPTS = 1;

  /**
   * Maps each entity class to its DAO; values are raw-typed, so getDaoFromCache casts them back to
   * the caller's generic types.
   */
  private final ConcurrentHashMap<Class<?>, RuntimeExceptionDao> daoCache = new ConcurrentHashMap<Class<?>, RuntimeExceptionDao>();

  /**
   * Serializes DAO creation and cache clearing; plain cache reads do not take it.
   */
  private final Object daoCacheWriteLock = new Object();

  private final ImageHelper imageHelper;

  public DatabaseHelper(final Context context) {
    super(context, getDatabaseName(context), null, DATABASE_VERSION);
    imageHelper = new ImageHelper(context);
  }

  public static String getDatabaseName(final Context context) {
    File externalDir = context.getExternalFilesDir(null);
    // Example: a dir of /sdcard/Android/data/pkg/files gives
    // /sdcard/Android/data/pkg/files/privileges.db, while the fallback has no .db suffix, so the
    // two cases open different files.
    return externalDir == null ? DATABASE_NAME : externalDir + File.separator + DATABASE_NAME + ".db";
  }

  @Override
  public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
    // Runs when the database has no schema yet and again from onUpgrade after the drop; a failure
    // on any table stops the remaining creates and is rethrown unchecked, leaving earlier tables
    // in place.
    try {
      TableUtils.createTable(connectionSource, City.class);
      TableUtils.createTable(connectionSource, LeafCategory.class);
      TableUtils.createTable(connectionSource, CompositeCategory.class);
      TableUtils.createTable(connectionSource, Card.class);
      TableUtils.createTable(connectionSource, Member.class);
      TableUtils.createTable(connectionSource, MemberAddress.class);
      TableUtils.createTable(connectionSource, MemberToCategory.class);
      TableUtils.createTable(connectionSource, OfferToCategory.class);
      TableUtils.createTable(connectionSource, Offer.class);
      TableUtils.createTable(connectionSource, ChangeLog.class);
      TableUtils.createTable(connectionSource, Event.class);
      TableUtils.createTable(connectionSource, Ticket.class);
      TableUtils.createTable(connectionSource, ProviderInfo.class);
      TableUtils.createTable(connectionSource, TaxiInfo.class);
    } catch (SQLException e) {
      String message = "error creating DB '" + DATABASE_NAME + "'";
      Log.e(TAG, message);
      throw new RuntimeException(message, e);
    }
  }

  @Override
  public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int currentVersion, final int newVersion) {
    // No per-version migration: data from any older version is discarded. Dropping must come
    // first, because createTable issues a plain CREATE TABLE, which fails when the table already
    // exists.
    try {
      dropAllTables(connectionSource);
      onCreate(database, connectionSource);
    } catch (SQLException e) {
      String message = "error upgrading DB '" + DATABASE_NAME + "' from version " + currentVersion + " to version " + DATABASE_VERSION;
      Log.e(TAG, message);
      throw new RuntimeException(message, e);
    }
  }

  /**
   * Drops every table onCreate makes plus the legacy category table. ignoreErrors is set so that a
   * missing table, such as the legacy one on a newer schema, does not stop the sequence. The image
   * store is emptied at the end.
   */
  private void dropAllTables(ConnectionSource connectionSource) throws SQLException {
    RetryTableUtils.dropTable(connectionSource, ChangeLog.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, Offer.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, MemberToCategory.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, OfferToCategory.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, MemberAddress.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, Member.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, Card.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, LeafCategory.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, CompositeCategory.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, City.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, Event.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, Ticket.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, ProviderInfo.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, TaxiInfo.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    RetryTableUtils.dropTable(connectionSource, DeprecatedCategory.class, true, DROP_TABLE_MAX_RETRY_ATTEMPTS);
    imageHelper.deleteAll();
  }

  public ImageHelper getImageHelper() {
    return imageHelper;
  }

  public RuntimeExceptionDao<Card, Integer> getCardDao() {
    return getDaoFromCache(Card.class);
  }

  public RuntimeExceptionDao<City, Integer> getCityDao() {
    return getDaoFromCache(City.class);
  }

  /**
   * Not cached: each call builds a new CategoryDao over the two cached category DAOs.
   */
  public CategoryDao getCategoryDao() {
    return new CategoryDao(this, getLeafCategoryDao(), getCompositeCategoryDao());
  }

  public RuntimeExceptionDao<LeafCategory, Integer> getLeafCategoryDao() {
    return getDaoFromCache(LeafCategory.class);
  }

  public RuntimeExceptionDao<CompositeCategory, Integer> getCompositeCategoryDao() {
    return getDaoFromCache(CompositeCategory.class);
  }

  public RuntimeExceptionDao<Member, Integer> getMemberDao() {
    return getDaoFromCache(Member.class);
  }

  public RuntimeExceptionDao<MemberAddress, Integer> getMemberAddressDao() {
    return getDaoFromCache(MemberAddress.class);
  }

  public RuntimeExceptionDao<MemberToCategory, Integer> getMemberToCategoryDao() {
    return getDaoFromCache(MemberToCategory.class);
  }

  public RuntimeExceptionDao<OfferToCategory, Integer> getOfferToCategoryDao() {
    return getDaoFromCache(OfferToCategory.class);
  }

  public RuntimeExceptionDao<Offer, Integer> getOfferDao() {
    return getDaoFromCache(Offer.class);
  }

  public RuntimeExceptionDao<ChangeLog, String> getChangeLogDao() {
    return getDaoFromCache(ChangeLog.class);
  }

  public RuntimeExceptionDao<Event, Integer> getEventDao() {
    return getDaoFromCache(Event.class);
  }

  public RuntimeExceptionDao<Ticket, Integer> getTicketDao() {
    return getDaoFromCache(Ticket.class);
  }

  public RuntimeExceptionDao<ProviderInfo, Integer> getTaxiProviderDao() {
    return getDaoFromCache(ProviderInfo.class);
  }

  public RuntimeExceptionDao<TaxiInfo, Integer> getTaxiInfoDao() {
    return getDaoFromCache(TaxiInfo.class);
  }

  public CombinedDao getCombinedDao() {
    return new CombinedDaoImpl(this);
  }

  private <T, I> RuntimeExceptionDao<T, I> getDaoFromCache(Class<T> clazz) {
    RuntimeExceptionDao<T, I> dao = daoCache.get(clazz);
    if (dao == null) {
      synchronized (daoCacheWriteLock) {
        dao = daoCache.get(clazz);
        if (dao == null) {
          dao = getRuntimeExceptionDao(clazz);
          daoCache.put(clazz, dao);
        }
      }
    }
    return dao;
  }

  @Override
  public void close() {
    super.close();
    // Clearing after super.close() makes later getters build new DAOs instead of returning ones
    // created before the close.
    synchronized (daoCacheWriteLock) {
      daoCache.clear();
    }
  }

  // legacy table, only declared so that an upgrade drops it
  @Deprecated
  @DatabaseTable(tableName = "category")
  private static class DeprecatedCategory {

    /**
     * ORMLite needs at least one annotated field to build the table config, even when the class is
     * only used for a drop.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, id = true)
    private int id;
  }

}
