/*
 * Answers the app's data requests by pairing a web-service task with a database-cache task for
 * each kind of data, and runs them on three single-thread executors: one for server calls, one for
 * cache reads and one for images. Two schemes choose which task runs. executeLoading asks a
 * freshness check whether to go to the server, and falls back to the cache when the server reports
 * nothing new or fails. executeCachedFirstLoading either answers from the cache and refreshes in
 * the background, or loads from the server first and falls back to the cache. Freshness is tracked
 * in per-id timestamp maps that are compared against refresh intervals read from resources. The
 * ids of new offers and events live in two SharedPreferences files guarded by one monitor, a
 * whole-city download runs as an AllCategoriesUpdateTask registered per city, and dispose must
 * come last to stop the executors and close the database helper.
 */
package com.zalsanix.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalsanix.R;
import com.zalsanix.geofence.GeofencingService;
import com.zalsanix.map.MapMarkersBuilderTask;
import com.zalsanix.map.MapMarkersHolder;
import com.zalsanix.model.Card;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Image;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.model.taxi.TaxiInfo;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;
import com.zalsanix.persistence.db.AbstractCachedLoadingTask;
import com.zalsanix.persistence.db.CachedCardLoadingTask;
import com.zalsanix.persistence.db.CachedCitiesLoadingTask;
import com.zalsanix.persistence.db.CachedEventLoadingTask;
import com.zalsanix.persistence.db.CachedEventsLoadingTask;
import com.zalsanix.persistence.db.CachedEventsOfMembersLoadingTask;
import com.zalsanix.persistence.db.CachedImageLoadingTask;
import com.zalsanix.persistence.db.CachedMemberLoadingTask;
import com.zalsanix.persistence.db.CachedMembersCategoriesLoadingTask;
import com.zalsanix.persistence.db.CachedMembersLoadingTask;
import com.zalsanix.persistence.db.CachedMembersSearchTask;
import com.zalsanix.persistence.db.CachedObjectsAvailabilityLoadingTask;
import com.zalsanix.persistence.db.CachedOfferLoadingTask;
import com.zalsanix.persistence.db.CachedOffersCategoriesLoadingTask;
import com.zalsanix.persistence.db.CachedOffersOfCategoryLoadingTask;
import com.zalsanix.persistence.db.CachedOffersOfMembersLoadingTask;
import com.zalsanix.persistence.db.CachedProviderInfoLoadingTask;
import com.zalsanix.persistence.db.CachedTaxiInfoListLoadingTask;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.ProvidersManager;
import com.zalsanix.persistence.ws.AbstractWsLoadingTask;
import com.zalsanix.persistence.ws.CardLoadingTask;
import com.zalsanix.persistence.ws.CitiesLoadingTask;
import com.zalsanix.persistence.ws.ImageLoadingTask;
import com.zalsanix.persistence.ws.LuxuryPriceLoadingTask;
import com.zalsanix.persistence.ws.NewTaxiOrderSendingTask;
import com.zalsanix.persistence.ws.PhoneSendingTask;
import com.zalsanix.persistence.ws.ProviderInfoLoadingTask;
import com.zalsanix.persistence.ws.RegisterAndSendGcmPushRegistrationIdTask;
import com.zalsanix.persistence.ws.TaxiInfoListLoadingTask;
import com.zalsanix.persistence.ws.WsCompletionCallback;
import com.zalsanix.persistence.ws.events.EventLoadingTask;
import com.zalsanix.persistence.ws.events.EventsOfCategoryLoadingTask;
import com.zalsanix.persistence.ws.events.EventsOfMembersLoadingTask;
import com.zalsanix.persistence.ws.members.MemberLoadingTask;
import com.zalsanix.persistence.ws.members.MemberVoteSendingTask;
import com.zalsanix.persistence.ws.members.MembersCategoriesLoadingTask;
import com.zalsanix.persistence.ws.members.MembersLoadingTask;
import com.zalsanix.persistence.ws.offers.OfferLoadingTask;
import com.zalsanix.persistence.ws.offers.OffersCategoriesLoadingTask;
import com.zalsanix.persistence.ws.offers.OffersOfCategoryLoadingTask;
import com.zalsanix.persistence.ws.offers.OffersOfMembersLoadingTask;
import com.zalsanix.persistence.ws.synopsis.ObjectsSynopsisLoadingTask;
import com.zalsanix.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.DateUtils;

public class DefaultDataLoader implements IDataLoader {

    private static final String TAG = "DefaultDataLoader";

    /**
     * Key in the injected preferences under which the caching flag is stored; it is read once by
     * the constructor and rewritten by every setCachingEnabled call.
     */
    private static final String CACHE_ENABLED_PREFERENCE_KEY = "cacheEnabled";

    /**
     * Name of the private preferences file holding, per offer category id, the offer ids still
     * counted as new; it is only read and written through CategoriesOffersCount while holding
     * newOffersAndEventsIdsMonitor.
     */
    private static final String CATEGORY_ID_TO_NEW_OFFER_IDS_PREFERENCE_NAME = "categoryIdToNewOfferIdsPreferences";

    /**
     * Name of the private preferences file holding, per event category type value, the event ids
     * still counted as new; it is accessed through CategoriesEventsCount under the same monitor as
     * the offers file.
     */
    private static final String CATEGORY_TYPE_TO_NEW_EVENT_IDS_PREFERENCE_NAME = "categoryTypeToNewEventIdsPreferences";

    private final Context context;

    /**
     * Opened lazily by getHelper and closed by dispose; volatile so a helper opened on one thread
     * is visible on the executor threads. The methods that read this field directly have already
     * called getHelper earlier in the same method.
     */
    private volatile DatabaseHelper databaseHelper;

    /**
     * One thread for server calls and whole-city updates, so these run one at a time in submission
     * order. Some cache fallbacks, such as those of loadImage and the members and offers helpers,
     * are also queued here.
     */
    private final ExecutorService mainExecutorService = Executors.newSingleThreadExecutor();

    /**
     * One thread for database-only reads, so cached answers never queue behind slow server calls
     * on the main executor.
     */
    private final ExecutorService mainCachedExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Runs both tasks that executeLoading submits for loadImage, which keeps image traffic off the
     * two main queues.
     */
    private final ExecutorService imagesExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Epoch milliseconds of the last card load or not-modified answer. The initial 0 makes
     * isUpdateRequired see the card as stale on the first call.
     */
    private volatile long cardLastUpdateTimestamp = 0;

    /**
     * Epoch milliseconds of the last cities load or not-modified answer; 0 means the cities have
     * never been loaded and are therefore stale.
     */
    private volatile long citiesLastUpdateTimestamp = 0;

    /**
     * Per city, when ticket events last came from the server.
     * getEventsLastUpdateTimestampMapOfType selects this map and isEventsUpdateRequired compares
     * it.
     */
    private final Map<Integer, Long> cityIdToTicketEventsLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when coupon events last came from the server; this is the COUPON counterpart of
     * the ticket map above.
     */
    private final Map<Integer, Long> cityIdToCouponEventsLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when members categories were last loaded or confirmed unchanged; it is checked
     * against the default interval.
     */
    private final Map<Integer, Long> cityIdToMembersCategoriesLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when offers categories were last loaded from the server; it is checked against
     * maxOffersUpdateIntervalMinutes rather than the default interval.
     */
    private final Map<Integer, Long> cityIdToOffersCategoriesLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when taxi provider info was last delivered to a caller, whether it came from the
     * cache or the server.
     */
    private final Map<Integer, Long> cityIdToTaxiLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when a taxi info list was last delivered to a caller, whether it came from the
     * cache or the server.
     */
    private final Map<Integer, Long> cityIdToTaxiInfoListLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per category, when offers were last loaded or confirmed unchanged. isOffersUpdateRequired
     * compares this value by calendar day and by interval.
     */
    private final Map<Integer, Long> categoryIdToOffersLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per category, when members were last loaded or confirmed unchanged; it is checked against
     * the default interval.
     */
    private final Map<Integer, Long> categoryIdToMembersLastUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per city, when a whole-city update last completed, either through loadAllCategories or
     * through the search bootstrap. isMembersAndOffersUpdateRequired reads it.
     */
    private final Map<Integer, Long> cityIdToLastFullUpdateTimestamp = new ConcurrentHashMap<>();

    /**
     * Per image id, when the image was last loaded or confirmed unchanged; it decides whether
     * loadImage goes to the server.
     */
    private final Map<Integer, Long> imageIdToLastUpdateTimestamp = new ConcurrentHashMap<>();

    private final SharedPreferences preferences;

    private final SharedPreferences categoryIdToNewOffersIdsPreferences;

    private final SharedPreferences categoryTypeToNewEventsIdsPreferences;

    /**
     * Refresh interval in minutes taken from an integer resource. Every check uses it except the
     * offers and events checks.
     */
    private final int defaultMaxUpdateIntervalMinutes;

    /**
     * Offers refresh interval in minutes, used for offers categories and for offers of a category.
     */
    private final int maxOffersUpdateIntervalMinutes;

    /**
     * Events refresh interval in minutes, used by isEventsUpdateRequired for both event types.
     */
    private final int maxEventsUpdateIntervalMinutes;

    /**
     * Volatile because the freshness checks that run on executor threads read it while
     * setCachingEnabled may write it from another thread.
     */
    private volatile boolean cachingEnabled;

    /**
     * Serializes each read-modify-write of the two new-ids files. Every access builds a fresh
     * count object from a file and saves the whole map back, so without the lock two updates could
     * overwrite each other.
     */
    private final Object newOffersAndEventsIdsMonitor = new Object();

    /**
     * City id mapped to the whole-city update running for it, so that a later caller can attach
     * through getMembersAndOffersLoadingTask. Entries are removed with remove(key, value) when the
     * task ends.
     */
    private final ConcurrentHashMap<Integer, AllCategoriesUpdateTask> membersAndOffersLoadingTasks = new ConcurrentHashMap<>();

    /**
     * Reads the three refresh intervals from resources once. Caching defaults to enabled when the
     * flag has never been saved, and a null context or null preferences fails at once with
     * NullPointerException.
     */
    public DefaultDataLoader(Context context, SharedPreferences preferences) {
        this.context = Preconditions.checkNotNull(context);
        this.defaultMaxUpdateIntervalMinutes = context.getResources().getInteger(
                R.integer.max_data_refresh_interval_minutes);
        this.maxOffersUpdateIntervalMinutes = context.getResources().getInteger(
                R.integer.max_offers_refresh_interval_minutes);
        this.maxEventsUpdateIntervalMinutes = context.getResources().getInteger(
                R.integer.max_events_refresh_interval_minutes);
        this.preferences = Preconditions.checkNotNull(preferences);
        this.categoryIdToNewOffersIdsPreferences = context.getSharedPreferences(CATEGORY_ID_TO_NEW_OFFER_IDS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.categoryTypeToNewEventsIdsPreferences = context.getSharedPreferences(CATEGORY_TYPE_TO_NEW_EVENT_IDS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.cachingEnabled = loadCachingEnabledFromPreferences(true);
    }

    /**
     * Sends the phone number on the server executor. A not-modified answer is ignored here, so in
     * that case the caller's callback receives neither a completion nor a failure.
     */
    @Override
    public void sendPhone(final CompletionCallback<Void> callback, int cardNumber, String phone) {
        AbstractLoadingTask<Void> task = new PhoneSendingTask(context, cardNumber, phone);
        task.addCompletionCallback(new WsCompletionCallback<Void>() {
            @Override
            public void loadingIsNotRequired() {
                // nothing to do
            }

            @Override
            public void loadingCompleted(Void result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        });
        mainExecutorService.submit(task);
    }

    /**
     * Follows the same pattern as sendPhone to report a taxi order together with its price; a
     * not-modified answer is again dropped.
     */
    @Override
    public void sendTaxiOrderStatistics(final CompletionCallback<Void> callback, int cardNumber, String phone, BigDecimal price) {
        AbstractLoadingTask<Void> task = new NewTaxiOrderSendingTask(context, cardNumber, phone, price);
        task.addCompletionCallback(new WsCompletionCallback<Void>() {
            @Override
            public void loadingIsNotRequired() {
                // nothing to do
            }

            @Override
            public void loadingCompleted(Void result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        });
        mainExecutorService.submit(task);
    }

    /**
     * Uses the cache first when caching is on and the city is marked downloaded, otherwise the
     * server first. The wrapped callback stamps the timestamp on every answer it passes on, cached
     * ones included, which postpones the next background refresh. It returns true when the server
     * load was started first.
     */
    @Override
    public boolean loadTaxiInfoList(final CompletionCallback<List<TaxiInfo>> callback, final int cityId) {
        AbstractLoadingTask<List<TaxiInfo>> cachedLoadingTask = new CachedTaxiInfoListLoadingTask(getHelper(), cityId);
        AbstractWsLoadingTask<List<TaxiInfo>> loadingTask = new TaxiInfoListLoadingTask(context, getHelper(), cityId);
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask, isCachedDataAvailableForCity(cityId), new CompletionCallback<List<TaxiInfo>>() {

            @Override
            public void loadingCompleted(List<TaxiInfo> result, boolean fromServer) {
                cityIdToTaxiInfoListLastUpdateTimestamp.put(cityId, System.currentTimeMillis());
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        }, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Consulted only after a successful cache read, to decide whether a background
                // server refresh is queued.
                return isUpdateRequiredForId(cityId, cityIdToTaxiInfoListLastUpdateTimestamp);
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    /**
     * Uses the same cache-first scheme as loadTaxiInfoList, keeping its own per-city timestamp for
     * provider info.
     */
    @Override
    public boolean loadTaxiProvider(final CompletionCallback<ProviderInfo> callback, final int cityId) {
        AbstractLoadingTask<ProviderInfo> cachedLoadingTask = new CachedProviderInfoLoadingTask(getHelper(), cityId);
        AbstractWsLoadingTask<ProviderInfo> loadingTask = new ProviderInfoLoadingTask(context, getHelper(), cityId);
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask, isCachedDataAvailableForCity(cityId), new CompletionCallback<ProviderInfo>() {
            @Override
            public void loadingCompleted(ProviderInfo result, boolean fromServer) {
                cityIdToTaxiLastUpdateTimestamp.put(cityId, System.currentTimeMillis());
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        }, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequiredForId(cityId, cityIdToTaxiLastUpdateTimestamp);
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    /**
     * Reports true as soon as the city's provider info maps to a Provider known to
     * ProvidersManager. Otherwise, or if the provider info cannot be loaded at all, it falls back
     * to the taxi list and reports whether that list has at least one entry, so an empty list
     * gives false.
     */
    @Override
    public void checkTaxiAvailability(final int cityId, final CompletionCallback<Boolean> callback) {
        // Shared by both fallback paths below; it turns a loaded list into its non-empty test and
        // forwards failures unchanged.
        final CompletionCallback<List<TaxiInfo>> taxiInfoLoadingCallback = new CompletionCallback<List<TaxiInfo>>() {
            @Override
            public void loadingCompleted(List<TaxiInfo> result, boolean fromServer) {
                callback.loadingCompleted(result.size() > 0, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        };
        loadTaxiProvider(new CompletionCallback<ProviderInfo>() {
            @Override
            public void loadingCompleted(ProviderInfo result, boolean fromServer) {
                Optional<Provider> providerOrNone = ProvidersManager.getProvider(result, context);
                if (providerOrNone.isPresent()) {
                    callback.loadingCompleted(true, fromServer);
                } else {
                    // No supported provider is known for this city, so availability depends on the
                    // plain taxi list.
                    loadTaxiInfoList(taxiInfoLoadingCallback, cityId);
                }
            }

            @Override
            public void loadingFailed(Exception e) {
                loadTaxiInfoList(taxiInfoLoadingCallback, cityId);
            }
        }, cityId);
    }

    @Override
    public boolean loadCard(final CompletionCallback<Card> callback) {
        // Same as a non-forced load, so the card is fetched from the server only when it is stale
        // and a network is available.
        return loadCard(callback, false);
    }

    @Override
    public boolean loadCard(final CompletionCallback<Card> callback, final boolean forceLoad) {
        // The cached task carries the caller's callback from the start, so whichever path ends up
        // running it answers the caller directly.
        final AbstractLoadingTask<Card> cachedLoadingTask = new CachedCardLoadingTask(getHelper()).addCompletionCallback(callback);
        // Goes through executeLoading. A server success reaches the caller directly, while a
        // not-modified answer or a failure hands over to the cached task. forceLoad makes the
        // check true even offline or just after an update.
        return executeLoading(new CardLoadingTask(context, getHelper()).addCompletionCallback(new WsCompletionCallback<Card>() {
            @Override
            public void loadingCompleted(Card result, boolean fromServer) {
                cardLastUpdateTimestamp = System.currentTimeMillis();
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingIsNotRequired() {
                // A not-modified answer also counts as fresh, so the timestamp moves before the
                // cached card is read.
                cardLastUpdateTimestamp = System.currentTimeMillis();
                mainCachedExecutorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                // A failure leaves the timestamp unchanged, so the next call tries the server
                // again.
                mainCachedExecutorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return forceLoad || isUpdateRequired(cardLastUpdateTimestamp);
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    @Override
    public boolean loadCities(final CompletionCallback<List<City>> callback) {
        // Same flow as loadCard but with no force option; the timestamp logic is the same, using
        // citiesLastUpdateTimestamp.
        final AbstractLoadingTask<List<City>> cachedLoadingTask = new CachedCitiesLoadingTask(getHelper()).addCompletionCallback(callback);
        return executeLoading(new CitiesLoadingTask(context, getHelper()).addCompletionCallback(new WsCompletionCallback<List<City>>() {
            @Override
            public void loadingCompleted(List<City> result, boolean fromServer) {
                citiesLastUpdateTimestamp = System.currentTimeMillis();
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingIsNotRequired() {
                citiesLastUpdateTimestamp = System.currentTimeMillis();
                mainCachedExecutorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                mainCachedExecutorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequired(citiesLastUpdateTimestamp);
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    @Override
    public boolean loadMembersCategories(final int cityId, Optional<List<Integer>> categoryIds,
            CompletionCallback<List<Category>> callback) {
        // Uses the cache first when the city is cached. The wrapper reloads geofences only when
        // the answer came from the server.
        return internalLoadMembersCategories(cityId, categoryIds, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, false);
    }

    /**
     * Shared by the public method and by the whole-city update, which passes its own pool and
     * loadFromServerFirst = true to skip the cache. The server task's own callback only keeps the
     * timestamp, and results reach the caller through executeCachedFirstLoading.
     */
    private boolean internalLoadMembersCategories(final int cityId, Optional<List<Integer>> categoryIds,
            CompletionCallback<List<Category>> callback, ExecutorService loadingExecutorService,
            ExecutorService cachedExecutorService, boolean loadFromServerFirst) {
        final AbstractLoadingTask<List<Category>> cachedLoadingTask = new CachedMembersCategoriesLoadingTask(context,
                getHelper(), cityId, categoryIds);
        final Callable<Boolean> updateRequiredCheck= new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequiredForId(cityId, cityIdToMembersCategoriesLastUpdateTimestamp);
            }
        };
        AbstractWsLoadingTask<List<Category>> loadingTask = new MembersCategoriesLoadingTask(context,
                getHelper(), cityId, categoryIds).addCompletionCallback(new WsCompletionCallback<List<Category>>() {
            @Override
            public void loadingCompleted(List<Category> result, boolean fromServer) {
                cityIdToMembersCategoriesLastUpdateTimestamp.put(cityId, System.currentTimeMillis());
            }

            @Override
            public void loadingIsNotRequired() {
                // A not-modified answer counts as fresh in the same way as a completed load.
                cityIdToMembersCategoriesLastUpdateTimestamp.put(cityId, System.currentTimeMillis());
            }

            @Override
            public void loadingFailed(Exception e) {
                // nothing to do
            }
        });
        // Server-first requests never look at the cache first; they use it only as a fallback
        // after the server fails.
        boolean cachedDataAvailable = !loadFromServerFirst && isCachedDataAvailableForCity(cityId);
        Log.d(TAG, "cached data are available for members categories: " + cachedDataAvailable);
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask, cachedDataAvailable,
                callback, updateRequiredCheck, loadingExecutorService, cachedExecutorService);
    }

    @Override
    public boolean loadEvents(final Category.Type type, final int cityId, final int cardNumber,
            final CompletionCallback<List<Event>> callback, boolean fromCacheFirst) {
        // The wrapped callback reloads geofences after a server answer; with fromCacheFirst false
        // the cache is skipped.
        return internalLoadEvents(cityId, cardNumber, wrapReloadGeofencesCallback(callback),
                type, mainExecutorService, mainCachedExecutorService, fromCacheFirst);
    }

    /**
     * Looking up the timestamp map first makes any type other than TICKET or COUPON throw before
     * any task is built.
     */
    private boolean internalLoadEvents(final int cityId, final int cardNumber,
            final CompletionCallback<List<Event>> callback, final Category.Type type,
            ExecutorService loadingExecutorService, ExecutorService cachedExecutorService,
            boolean fromCacheFirst) {
        final Map<Integer, Long> cityIdToTimestamp = getEventsLastUpdateTimestampMapOfType(type);
        AbstractLoadingTask<List<Event>> cachedLoadingTask = new CachedEventsLoadingTask(getHelper(),
                type, cityId);
        Callable<Boolean> updateRequiredCheck = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isEventsUpdateRequired(type, cityId);
            }
        };
        AbstractWsLoadingTask<List<Event>> loadingTask = new EventsOfCategoryLoadingTask(context, getHelper(),
                type, cardNumber, cityId).addCompletionCallback(new WsCompletionCallback<List<Event>>() {
            // On a server answer it asks the notification service to recheck availability, stamps
            // the city for this event type, and drops new-event ids that are no longer returned.
            @Override
            public void loadingCompleted(List<Event> events, boolean fromServer) {
                checkObjectsAvailability(true);
                cityIdToTimestamp.put(cityId, System.currentTimeMillis());
                removeOldEventIds(events);
            }

            @Override
            public void loadingIsNotRequired() {
                // nothing to do
            }

            @Override
            public void loadingFailed(Exception e) {
                // nothing to do
            }

            // Keeps a stored new-event id of this type only if the server still returned that
            // event. For example, stored {1,2,3} and returned [2,3,4] resets id 1, and the
            // count-changed broadcast is sent only when resetNewEventIds reports that something
            // changed.
            private void removeOldEventIds(List<Event> events) {
                ImmutableList<Integer> newEventIds = FluentIterable.from(events).transform(new Function<Event, Integer>() {
                    @Override
                    public Integer apply(Event input) {
                        return input.getId();
                    }
                }).toList();
                Set<Integer> eventIdsToRemove =
                        getCategoriesEventsCount().getItemIdsForCategory(type.getValue());
                eventIdsToRemove.removeAll(newEventIds);
                if (resetNewEventIds(new ArrayList<>(eventIdsToRemove))) {
                    Intent intent = new Intent(ObjectsAvailabilityNotificationService.NEW_EVENTS_COUNT_CHANGED_BROADCAST_ACTION);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
        // Stale events, meaning another day, pending new ones or an elapsed interval, force the
        // server path even when fromCacheFirst is set. Cached events are shown first only while
        // they still count as fresh.
        boolean cachedDataAvailable = !isEventsUpdateRequired(type, cityId)
                && fromCacheFirst && isCachedDataAvailableForCity(cityId);
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask, cachedDataAvailable,
                callback, updateRequiredCheck, loadingExecutorService, cachedExecutorService);
    }

    @Override
    public boolean loadEvents(List<Integer> memberIds, int cityId, int cardNumber,
            CompletionCallback<Map<Integer, List<Event>>> callback, boolean fromCacheFirst) {
        // Events for several members, keyed by member id; the callback is wrapped so server
        // answers also reload geofences.
        return internalLoadEventsOfMembers(memberIds, cityId, cardNumber, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, fromCacheFirst);
    }

    /**
     * Uses executeLoading. The server is tried when the caller does not want the cache first or
     * the city is not cached, and only while a network is available; otherwise the cached task,
     * which already holds the caller's callback, answers.
     */
    private boolean internalLoadEventsOfMembers(final List<Integer> memberIds, final int cityId, int cardNumber,
            final CompletionCallback<Map<Integer, List<Event>>> callback, final ExecutorService executorService,
            final ExecutorService cachedExecutorService, final boolean fromCacheFirst) {
        final AbstractLoadingTask<Map<Integer, List<Event>>> cachedLoadingTask = new CachedEventsOfMembersLoadingTask(
                getHelper(), memberIds).addCompletionCallback(callback);
        return executeLoading(new EventsOfMembersLoadingTask(context, databaseHelper, memberIds, cardNumber)
                .addCompletionCallback(new WsCompletionCallback<Map<Integer, List<Event>>>() {
            @Override
            public void loadingCompleted(Map<Integer, List<Event>> result, boolean fromServer) {
                checkObjectsAvailability(true);
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingIsNotRequired() {
                // The cache fallback goes to the loading executor passed in, not to the cached
                // one.
                executorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                executorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (!fromCacheFirst || !isCachedDataAvailableForCity(cityId)) && isNetworkAvailable();
            }
        }, executorService, cachedExecutorService);
    }

    /**
     * Only TICKET and COUPON have timestamp maps; any other type raises the exception built by the
     * type itself.
     */
    private Map<Integer, Long> getEventsLastUpdateTimestampMapOfType(final Category.Type type) {
        Map<Integer, Long> cityIdToTimestamp;
        switch (type) {
            case TICKET:
                cityIdToTimestamp = this.cityIdToTicketEventsLastUpdateTimestamp;
                break;
            case COUPON:
                cityIdToTimestamp = this.cityIdToCouponEventsLastUpdateTimestamp;
                break;
            default:
                throw type.newUnsupportedCategoryTypeException();
        }
        return cityIdToTimestamp;
    }

    @Override
    public void loadEvent(final int eventId, final int cardNumber, final CompletionCallback<Event> callback) {
        // Loads a single event. It tries the server whenever a network is present, and a
        // not-modified answer or a failure falls back to the cached event on the cached executor.
        final AbstractLoadingTask<Event> cachedLoadingTask = new CachedEventLoadingTask(getHelper(),
                eventId).addCompletionCallback(callback);
        AbstractWsLoadingTask task = new EventLoadingTask(context, getHelper(),
                eventId, cardNumber).addCompletionCallback(new WsCompletionCallback<Event>() {
            @Override
            public void loadingCompleted(Event result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
                // Geofences are reloaded only after server data, and only after the caller has
                // received it.
                if (fromServer) {
                    reloadGeofences();
                }
            }

            @Override
            public void loadingIsNotRequired() {
                mainCachedExecutorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                mainCachedExecutorService.submit(cachedLoadingTask);
            }
        });
        executeLoading(task, cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isNetworkAvailable();
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    @Override
    public boolean loadOffersCategories(final int cityId, Optional<List<Integer>> categoryIds,
                                        boolean fromServerFirst, CompletionCallback<List<Category>> callback) {
        // fromServerFirst skips the cache; either way, a server answer also triggers a geofence
        // reload through the wrapper.
        return internalLoadOffersCategories(cityId, categoryIds, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, fromServerFirst);
    }

    /**
     * Offers categories use the offers interval to judge freshness. After a server load,
     * categories that are missing from the answer have their new-offer counts reset through the
     * notification service.
     */
    private boolean internalLoadOffersCategories(int cityId, Optional<List<Integer>> categoryIds,
                                                CompletionCallback<List<Category>> callback, ExecutorService loadingExecutorService,
                                                ExecutorService cachedExecutorService, boolean loadFromServerFirst) {
        final AbstractLoadingTask<List<Category>> cachedLoadingTask = new CachedOffersCategoriesLoadingTask(context, getHelper(), cityId, categoryIds);
        final Callable<Boolean> updateRequiredCheck = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequiredForId(cityId, cityIdToOffersCategoriesLastUpdateTimestamp, maxOffersUpdateIntervalMinutes);
            }
        };
        AbstractWsLoadingTask<List<Category>> loadingTask = new OffersCategoriesLoadingTask(context, getHelper(),
                cityId, categoryIds).addCompletionCallback(new WsCompletionCallback<List<Category>>() {
            @Override
            public void loadingCompleted(List<Category> categories, boolean fromServer) {
                cityIdToOffersCategoriesLastUpdateTimestamp.put(cityId, System.currentTimeMillis());
                if (categories != null) {
                    cleanupNewOffersCount(categories);
                }
            }

            // subtractCategoriesIds yields the stored category ids that the fresh list lacks. For
            // example, stored {5,7} and fresh [7,9] give {5}, and no intent is sent when that set
            // is empty.
            private void cleanupNewOffersCount(List<Category> categories) {
                List<Integer> categoriesIds = CategoriesUtils.collectCategoriesIds(categories);
                CategoriesOffersCount oldOffersCount = getCategoriesOffersCount();
                Set<Integer> categoriesIdsToDelete = oldOffersCount.subtractCategoriesIds(categoriesIds);
                if (!categoriesIdsToDelete.isEmpty()) {
                    resetNewOffersCount(categoriesIdsToDelete);
                }
            }

            // The reset is handed to ObjectsAvailabilityNotificationService as a start command;
            // the ids go in as an ArrayList because the integer-list extra takes that type.
            private void resetNewOffersCount(Set<Integer> categoriesIdsToDelete) {
                Intent serviceIntent = new Intent(context, ObjectsAvailabilityNotificationService.class);
                serviceIntent.setAction(ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION);
                serviceIntent.putIntegerArrayListExtra(
                        ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_FOR_CATEGORIES_CATEGORY_IDS_EXTRA,
                        new ArrayList<>(categoriesIdsToDelete));
                context.startService(serviceIntent);
            }

            @Override
            public void loadingIsNotRequired() {
                // Offers categories are never answered as not-modified, so such a call is reported
                // as an error.
                throw new RuntimeException("change log check must not be done for offers categories");
            }

            @Override
            public void loadingFailed(Exception e) {
                // nothing todo
            }
        });
        boolean cachedDataAvailable = !loadFromServerFirst && isCachedDataAvailableForCity(cityId);
        Log.d(TAG, "cached data are available for offers categories: " + cachedDataAvailable);
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask, cachedDataAvailable,
                callback, updateRequiredCheck, loadingExecutorService, cachedExecutorService);
    }

    /**
     * Works in two modes chosen by cachedDataAvailable. With cache, the cached task answers; the
     * check may queue a server refresh whose result is not passed to callback, and a cache failure
     * forces the server. Without cache, the server is forced and a failure falls back to the
     * cache. It returns true only in server-first mode.
     */
    private <T> boolean executeCachedFirstLoading(final AbstractLoadingTask<T> cachedLoadingTask,
            final AbstractWsLoadingTask<T> loadingTask, boolean cachedDataAvailable, final CompletionCallback<T> callback,
            final Callable<Boolean> updateRequiredCheck, final ExecutorService loadingExecutorService,
            final ExecutorService cachedExecutorService) {
        boolean fromServerFirst;
        if (cachedDataAvailable) {
            Log.d(TAG, "trying to load data from cache first");
            cachedLoadingTask.addCompletionCallback(new CompletionCallback<T>() {
                @Override
                public void loadingCompleted(T result, boolean fromServer) {
                    Log.d(TAG, "data were loaded from cache");
                    // The check runs before the caller is notified, so a caller that stamps its
                    // timestamp on delivery, as the taxi loaders do, cannot suppress this refresh.
                    startLoadingIfRequired();
                    callback.loadingCompleted(result, fromServer);
                }

                private void startLoadingIfRequired() {
                    try {
                        if (updateRequiredCheck.call().booleanValue()) {
                            Log.d(TAG, "updating cached data");
                            loadingExecutorService.submit(loadingTask);
                        }
                    } catch (Exception e) {
                        // An exception from the check is rethrown unchecked, so the caller's
                        // callback is not reached for this cached result.
                        Throwables.propagate(e);
                    }
                }

                @Override
                public void loadingFailed(Exception e) {
                    // The cache has just failed, so the server must load regardless of freshness.
                    // The callback added here treats a not-modified answer as an error.
                    loadingTask.setForceLoading(true);
                    loadingTask.addCompletionCallback(new WsCompletionCallback<T>() {
                        @Override
                        public void loadingCompleted(T result, boolean fromServer) {
                            callback.loadingCompleted(result, fromServer);
                        }

                        @Override
                        public void loadingIsNotRequired() {
                            throw new RuntimeException("loadingIsNotRequired was called by task with in force loading mode, task: "
                                    + loadingTask);
                        }

                        @Override
                        public void loadingFailed(Exception e) {
                            callback.loadingFailed(e);
                        }
                    });
                    loadingExecutorService.submit(loadingTask);
                }
            });
            // This method has set fromServerFirst to false; the caller sees that the answer is
            // coming from the cache.
            cachedExecutorService.submit(cachedLoadingTask);
            fromServerFirst = false;
        } else {
            Log.d(TAG, "loading data from server");
            // Without usable cache, the server load is forced; the callback reaches the cache only
            // after the server has failed.
            loadingTask.setForceLoading(true);
            loadingTask.addCompletionCallback(new WsCompletionCallback<T>() {
                @Override
                public void loadingCompleted(T result, boolean fromServer) {
                    callback.loadingCompleted(result, fromServer);
                }

                @Override
                public void loadingIsNotRequired() {
                    throw new RuntimeException("loadingIsNotRequired was called by task with in force loading mode, task: "
                            + loadingTask);
                }

                @Override
                public void loadingFailed(Exception e) {
                    Log.d(TAG, "loading data from server failed, loading from cache now", e);
                    // The callback is attached to the cached task only now, so the cached data
                    // reach the caller only after the server has failed.
                    cachedLoadingTask.addCompletionCallback(callback);
                    cachedExecutorService.submit(cachedLoadingTask);
                }
            });
            loadingExecutorService.submit(loadingTask);
            fromServerFirst = true;
        }
        return fromServerFirst;
    }

    @Override
    public boolean loadMembers(final int categoryId, final int cityId, int cardNumber,
            CompletionCallback<List<Member>> callback) {
        // Members of one category. The cache is used first only when the category's city is
        // downloaded.
        return internalLoadMembers(categoryId, cityId, cardNumber, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, false);
    }

    /**
     * Same cache-first scheme keyed by category id. The whole-city update calls it with its own
     * pool and server first.
     */
    private boolean internalLoadMembers(final int categoryId, final int cityId, int cardNumber,
            CompletionCallback<List<Member>> callback, ExecutorService executorService,
            ExecutorService cachedExecutorService, boolean loadFromServerFirst) {
        final AbstractLoadingTask<List<Member>> cachedLoadingTask = new CachedMembersLoadingTask(getHelper(),
                categoryId, cityId);
        final Callable<Boolean> updateRequiredCheck = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequiredForId(categoryId, categoryIdToMembersLastUpdateTimestamp);
            }
        };
        AbstractWsLoadingTask<List<Member>> loadingTask = new MembersLoadingTask(context, getHelper(),
                categoryId, cityId, cardNumber).addCompletionCallback(new WsCompletionCallback<List<Member>>() {
            @Override
            public void loadingCompleted(List<Member> result, boolean fromServer) {
                categoryIdToMembersLastUpdateTimestamp.put(categoryId, System.currentTimeMillis());
            }

            @Override
            public void loadingIsNotRequired() {
                categoryIdToMembersLastUpdateTimestamp.put(categoryId, System.currentTimeMillis());
            }

            @Override
            public void loadingFailed(Exception e) {
                // nothing to do
            }
        });
        // Because of short-circuit evaluation, the category lookup runs only when the cache may be
        // used first.
        return executeCachedFirstLoading(cachedLoadingTask, loadingTask,
                !loadFromServerFirst && isCachedDataAvailableForCategory(categoryId), callback, updateRequiredCheck,
                executorService, cachedExecutorService);
    }

    @Override
    public boolean loadMember(final int memberId, int cardNumber, final CompletionCallback<Member> callback) {
        // A single member, with the callback wrapped so that server answers also reload geofences.
        return internalLoadMember(memberId, cardNumber, wrapReloadGeofencesCallback(callback), mainExecutorService, mainCachedExecutorService);
    }

    /**
     * Tries the server whenever a network is present. Otherwise, or on a not-modified answer or a
     * failure, the cached member answers through the callback already attached to it, submitted to
     * the given executor.
     */
    private boolean internalLoadMember(final int memberId, int cardNumber, final CompletionCallback<Member> callback,
                                       final ExecutorService executorService, final ExecutorService cachedExecutorService) {
        final AbstractLoadingTask<Member> cachedLoadingTask = new CachedMemberLoadingTask(getHelper(),
                memberId).addCompletionCallback(callback);
        return executeLoading(new MemberLoadingTask(context, getHelper(), memberId, cardNumber)
                .addCompletionCallback(new WsCompletionCallback<Member>() {
                    @Override
                    public void loadingCompleted(Member result, boolean fromServer) {
                        callback.loadingCompleted(result, fromServer);
                    }

                    @Override
                    public void loadingIsNotRequired() {
                        executorService.submit(cachedLoadingTask);
                    }

                    @Override
                    public void loadingFailed(Exception e) {
                        executorService.submit(cachedLoadingTask);
                    }
                }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isNetworkAvailable();
            }
        }, executorService, cachedExecutorService);
    }

    @Override
    public boolean loadOffersOfCategory(final int categoryId, final int cityId, final CompletionCallback<List<Offer>> callback, boolean fromCacheFirst) {
        // With fromCacheFirst false the offers freshness rules alone decide whether the server is
        // asked.
        return internalLoadOffersOfCategory(categoryId, cityId, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, fromCacheFirst);
    }

    /**
     * Asks ObjectsAvailabilityNotificationService to recheck availability, passing the flag as its
     * notify-only-if-available extra. It runs after every server load of events or offers.
     */
    private void checkObjectsAvailability(boolean notifyOnlyIfAvailable) {
        Intent serviceIntent = new Intent(context, ObjectsAvailabilityNotificationService.class);
        serviceIntent.putExtra(ObjectsAvailabilityNotificationService.CHECK_OBJECTS_AVAILABILITY_NOTIFY_ONLY_IF_AVAILABLE_EXTRA, notifyOnlyIfAvailable);
        serviceIntent.setAction(ObjectsAvailabilityNotificationService.CHECK_OBJECTS_AVAILABILITY_ACTION);
        context.startService(serviceIntent);
    }

    /**
     * Tries the server when the cache is not preferred or the category's city is not cached, and
     * the offers check reports stale; otherwise the cache answers. A server answer stamps the
     * category, triggers the availability check, is delivered, and then trims the new-offer ids.
     */
    private boolean internalLoadOffersOfCategory(final int categoryId, final int cityId,
            final CompletionCallback<List<Offer>> callback, final ExecutorService executorService,
            final ExecutorService cachedExecutorService, final boolean fromCacheFirst) {
        final AbstractLoadingTask<List<Offer>> cachedLoadingTask = new CachedOffersOfCategoryLoadingTask(
                context, getHelper(), categoryId, cityId).addCompletionCallback(callback);
        return executeLoading(new OffersOfCategoryLoadingTask(context, getHelper(), categoryId, cityId)
                .addCompletionCallback(new WsCompletionCallback<List<Offer>>() {
            @Override
            public void loadingCompleted(List<Offer> offers, boolean fromServer) {
                categoryIdToOffersLastUpdateTimestamp.put(categoryId, System.currentTimeMillis());
                checkObjectsAvailability(true);
                callback.loadingCompleted(offers, fromServer);
                // Runs after the caller has been notified, so the caller sees the offers before
                // any count-changed broadcast.
                removeOldOfferIds(offers);
            }

            @Override
            public void loadingIsNotRequired() {
                categoryIdToOffersLastUpdateTimestamp.put(categoryId, System.currentTimeMillis());
                executorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                executorService.submit(cachedLoadingTask);
            }

            // Keeps stored new-offer ids for this category only if the offer came back again. For
            // example, stored {10,11} and returned [11,12] resets 10, and the broadcast goes out
            // only when resetNewOfferIds reports a change.
            private void removeOldOfferIds(List<Offer> newOffers) {
                ImmutableList<Integer> newOfferIds = FluentIterable.from(newOffers).transform(new Function<Offer, Integer>() {
                    @Override
                    public Integer apply(Offer input) {
                        return input.getId();
                    }
                }).toList();
                Set<Integer> offerIdsToRemove =
                        getCategoriesOffersCount().getItemIdsForCategory(categoryId);
                offerIdsToRemove.removeAll(newOfferIds);
                if (resetNewOfferIds(new ArrayList<>(offerIdsToRemove))) {
                    Intent intent = new Intent(ObjectsAvailabilityNotificationService.NEW_OFFERS_COUNT_CHANGED_BROADCAST_ACTION);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // isOffersUpdateRequired is evaluated only when the cache is not preferred or not
                // available.
                return (!fromCacheFirst || !isCachedDataAvailableForCategory(categoryId)) && isOffersUpdateRequired(categoryId);
            }
        }, executorService, cachedExecutorService);
    }

    @Override
    public boolean loadOffersOfMembers(List<Integer> memberIds, int cityId, CompletionCallback<Map<Integer, List<Offer>>> callback, boolean fromCacheFirst) {
        // Offers for several members, keyed by member id; the callback is wrapped so that server
        // answers reload geofences.
        return internalLoadOffersOfMembers(memberIds, cityId, wrapReloadGeofencesCallback(callback),
                mainExecutorService, mainCachedExecutorService, fromCacheFirst);
    }

    /**
     * Mirrors internalLoadEventsOfMembers: the server is used when the cache is not preferred or
     * the city is not cached and a network exists; cache fallbacks go to the loading executor.
     */
    private boolean internalLoadOffersOfMembers(final List<Integer> memberIds, final int cityId, final CompletionCallback<Map<Integer, List<Offer>>> callback,
            final ExecutorService executorService, final ExecutorService cachedExecutorService, final boolean fromCacheFirst) {
        final AbstractLoadingTask<Map<Integer, List<Offer>>> cachedLoadingTask = new CachedOffersOfMembersLoadingTask(getHelper(), memberIds).addCompletionCallback(callback);
        return executeLoading(new OffersOfMembersLoadingTask(context, getHelper(), memberIds)
                .addCompletionCallback(new WsCompletionCallback<Map<Integer, List<Offer>>>() {
            @Override
            public void loadingCompleted(Map<Integer, List<Offer>> result, boolean fromServer) {
                checkObjectsAvailability(true);
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingIsNotRequired() {
                executorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                executorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (!fromCacheFirst || !isCachedDataAvailableForCity(cityId)) && isNetworkAvailable();
            }
        }, executorService, cachedExecutorService);
    }

    @Override
    public boolean loadOffer(int offerId, final CompletionCallback<Offer> callback) {
        // A single offer. The server is tried whenever a network is present, and a not-modified
        // answer or a failure falls back to the cached offer.
        final AbstractLoadingTask<Offer> cachedLoadingTask = new CachedOfferLoadingTask(getHelper(),
                offerId).addCompletionCallback(callback);
        return executeLoading(new OfferLoadingTask(context, getHelper(), offerId)
                .addCompletionCallback(new WsCompletionCallback<Offer>() {
            @Override
            public void loadingCompleted(Offer result, boolean fromServer) {
                checkObjectsAvailability(true);
                callback.loadingCompleted(result, fromServer);
                if (fromServer) {
                    reloadGeofences();
                }
            }

            @Override
            public void loadingIsNotRequired() {
                mainCachedExecutorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                mainCachedExecutorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isNetworkAvailable();
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    @Override
    public boolean loadImage(final int imageId, final CompletionCallback<Image> callback) {
        // Freshness is kept per image id against the default interval. Both executeLoading tasks
        // run on the images executor, while fallbacks after a not-modified answer or a failure are
        // queued on the main executor.
        final AbstractLoadingTask<Image> cachedLoadingTask = new CachedImageLoadingTask(getHelper(),
                imageId).addCompletionCallback(callback);
        return executeLoading(new ImageLoadingTask(context, getHelper(), imageId)
                .addCompletionCallback(new WsCompletionCallback<Image>() {
            @Override
            public void loadingCompleted(Image result, boolean fromServer) {
                imageIdToLastUpdateTimestamp.put(imageId, System.currentTimeMillis());
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingIsNotRequired() {
                imageIdToLastUpdateTimestamp.put(imageId, System.currentTimeMillis());
                mainExecutorService.submit(cachedLoadingTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                mainExecutorService.submit(cachedLoadingTask);
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isUpdateRequiredForId(imageId, imageIdToLastUpdateTimestamp);
            }
        }, imagesExecutorService, imagesExecutorService);
    }

    @Override
    public boolean searchMembersByPattern(int cityId, String searchString, int cardNumber,
            CompletionCallback<List<Member>> callback) {
        // No geofence wrapper here; the search only reads stored members once the city is present.
        return internalSearchMembers(cityId, searchString, cardNumber, callback);
    }

    /**
     * With a cached city the search runs straight on the database and false is returned. Otherwise
     * a non-forced whole-city update runs first and registers itself so others can attach, and the
     * search runs once it completes. A failed download goes to the callback without a search, and
     * true is returned.
     */
    private boolean internalSearchMembers(final int cityId, final String searchString, final int cardNumber,
            final CompletionCallback<List<Member>> callback) {
        final AbstractCachedLoadingTask<List<Member>> cachedLoadingTask = new CachedMembersSearchTask(getHelper(), cityId, searchString);
        cachedLoadingTask.addCompletionCallback(callback);
        boolean started = false;
        if (isCachedDataAvailableForCity(cityId)) {
            mainCachedExecutorService.submit(cachedLoadingTask);
        } else {
            // If the city is already marked downloaded and only caching is off, the task skips the
            // download and completes at once. throwExceptionIfOffline false skips the server
            // probe.
            final AllCategoriesUpdateTask task = new AllCategoriesUpdateTask(databaseHelper, cityId, cardNumber, false, false);
            task.addCompletionCallback(new CompletionCallback<Void>() {
                @Override
                public void loadingCompleted(Void result, boolean fromServer) {
                    membersAndOffersLoadingTasks.remove(cityId, task);
                    cityIdToLastFullUpdateTimestamp.put(cityId, System.currentTimeMillis());
                    mainCachedExecutorService.submit(cachedLoadingTask);
                }

                @Override
                public void loadingFailed(Exception e) {
                    Log.e(TAG, "failed to update categories and offers", e);
                    membersAndOffersLoadingTasks.remove(cityId, task);
                    callback.loadingFailed(e);
                }
            });
            membersAndOffersLoadingTasks.put(cityId, task);
            mainExecutorService.submit(task);
            started = true;
        }
        return started;
    }

    @Override
    public void registerAndSendGcmPushRegistrationId(int cardNumber, String senderId,
            WsCompletionCallback<String> callback) {
        // The caller's callback is attached directly, so it also receives a not-modified answer.
        this.mainExecutorService.submit(
                new RegisterAndSendGcmPushRegistrationIdTask(context, cardNumber, senderId)
                        .addCompletionCallback(callback));
    }

    private boolean isUpdateRequiredForId(int id, Map<Integer, Long> idToTimestamp) {
        // Uses the default refresh interval for checks that have no interval of their own.
        return isUpdateRequiredForId(id, idToTimestamp, defaultMaxUpdateIntervalMinutes);
    }

    /**
     * No network means no update, since the server cannot be reached, and caching off means always
     * update. Otherwise the data are stale when more than the interval has passed, a missing entry
     * counting as 0. For example, 30 minutes and 20 elapsed: 1,200,000 ≤ 1,800,000, so no update.
     * The limit is computed as an int, so the minutes must stay under 35,792.
     */
    private boolean isUpdateRequiredForId(int id, Map<Integer, Long> idToTimestamp, int maxUpdateIntervalMinutes) {
        boolean updateRequired = true;
        if (!isNetworkAvailable()) {
            updateRequired = false;
        } else if (isCachingEnabled()) {
            Long lastUpdateTimestamp = idToTimestamp.get(id);
            if (lastUpdateTimestamp == null) {
                lastUpdateTimestamp = new Long(0);
            }
            long lastUpdateInterval = System.currentTimeMillis() - lastUpdateTimestamp;
            if (lastUpdateInterval <= maxUpdateIntervalMinutes * 60 * 1000) {
                updateRequired = false;
            }
        }
        return updateRequired;
    }

    /**
     * Offline gives false. Online, an update is needed when the last load was on another calendar
     * day (DateUtils.isSameDay in the default time zone), when new offers are still counted, when
     * caching is off, or when the offers interval has passed. A category never loaded has
     * timestamp 0, whose day is never today, so it is always stale.
     */
    private boolean isOffersUpdateRequired(int categoryId) {
        boolean updateRequired = false;
        if (isNetworkAvailable()) {
            Long offersLastUpdateTimestamp = categoryIdToOffersLastUpdateTimestamp.get(categoryId);
            if (offersLastUpdateTimestamp == null) {
                offersLastUpdateTimestamp = new Long(0);
            }
            Integer newOffersCount = getCategoriesOffersCount().getItemsCountForCategory(categoryId);
            if (!DateUtils.isSameDay(new Date(offersLastUpdateTimestamp), new Date())
                    || newOffersCount > 0) {
                updateRequired = true;
            } else {
                if (!isCachingEnabled()) {
                    updateRequired = true;
                } else {
                    long lastUpdateInterval = System.currentTimeMillis() - offersLastUpdateTimestamp;
                    if (lastUpdateInterval > maxOffersUpdateIntervalMinutes * 60 * 1000) {
                        updateRequired = true;
                    }
                }
            }
        }
        return updateRequired;
    }

    /**
     * Same rules as isOffersUpdateRequired, but per city within the map for this event type. New
     * events are counted under the type's value rather than under a category id.
     */
    private boolean isEventsUpdateRequired(Category.Type type, int cityId) {
        boolean updateRequired = false;
        if (isNetworkAvailable()) {
            Map<Integer, Long> cityIdToTimestamp = getEventsLastUpdateTimestampMapOfType(type);
            Long eventsLastUpdateTimestamp = cityIdToTimestamp.get(cityId);
            if (eventsLastUpdateTimestamp == null) {
                eventsLastUpdateTimestamp = 0L;
            }
            Integer newEventsCount = getCategoriesEventsCount().getItemsCountForCategory(type.getValue());
            if (!DateUtils.isSameDay(new Date(eventsLastUpdateTimestamp), new Date())
                    || newEventsCount > 0) {
                updateRequired = true;
            } else {
                if (!isCachingEnabled()) {
                    updateRequired = true;
                } else {
                    long lastUpdateInterval = System.currentTimeMillis() - eventsLastUpdateTimestamp;
                    if (lastUpdateInterval > maxEventsUpdateIntervalMinutes * 60 * 1000) {
                        updateRequired = true;
                    }
                }
            }
        }
        return updateRequired;
    }

    /**
     * Same as isUpdateRequiredForId for one timestamp. The callers pass primitive fields, so the
     * value is never null here, and a value of 0 means stale whenever online.
     */
    private boolean isUpdateRequired(Long lastUpdateTimestamp) {
        boolean updateRequired = true;
        if (!isNetworkAvailable()) {
            updateRequired = false;
        } else if (isCachingEnabled() && lastUpdateTimestamp != null) {
            long lastUpdateInterval = System.currentTimeMillis() - lastUpdateTimestamp;
            if (lastUpdateInterval <= defaultMaxUpdateIntervalMinutes * 60 * 1000) {
                updateRequired = false;
            }
        }
        return updateRequired;
    }

    private boolean loadCachingEnabledFromPreferences(boolean defaultValue) {
        return preferences.getBoolean(CACHE_ENABLED_PREFERENCE_KEY, defaultValue);
    }

    /**
     * commit writes synchronously, and its success result is not checked.
     */
    private void saveCachingEnabledToPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CACHE_ENABLED_PREFERENCE_KEY, cachingEnabled);
        editor.commit();
        Log.d(TAG, "cache enabled setting was saved to preferences");
    }

    @Override
    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Later checks read the new value at once. Disabling caching makes every cached-data check
     * false and every online interval check true.
     */
    @Override
    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
        saveCachingEnabledToPreferences();
    }

    private boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(context);
    }

    @Override
    public boolean loadAllCategories(int cityId, int cardNumber, CompletionCallback<Void> callback) {
        // Not forced and without a progress listener, so it does nothing while the city's full
        // update is still fresh.
        return loadAllCategories(cityId, cardNumber, callback, null, false);
    }

    /**
     * When not forced and the city is still fresh, it calls completion synchronously on the
     * caller's thread with fromServer false and returns false. Otherwise it registers a new task
     * for the city, replacing any earlier entry, and queues it. forceLoad is also passed as
     * throwExceptionIfOffline, so a forced refresh fails fast when the server is unreachable.
     */
    @Override
    public boolean loadAllCategories(int cityId, int cardNumber,
            CompletionCallback<Void> completionCallback, UiProgressCallback progressCallback,
            boolean forceLoad) {
        boolean started = false;
        if (!forceLoad && !isMembersAndOffersUpdateRequired(cityId)) {
            completionCallback.loadingCompleted(null, false);
        } else {
            AllCategoriesUpdateTask task = new AllCategoriesUpdateTask(
                    getHelper(), cityId, cardNumber, forceLoad, forceLoad);
            task.addCompletionCallback(new CompletionCallback<Void>() {
                @Override
                public void loadingCompleted(Void result, boolean fromServer) {
                    // The two-argument remove drops the entry only if it still maps to this task,
                    // so a newer task for the same city stays registered.
                    membersAndOffersLoadingTasks.remove(cityId, task);
                    cityIdToLastFullUpdateTimestamp.put(cityId, System.currentTimeMillis());
                    completionCallback.loadingCompleted(result, fromServer);
                }

                @Override
                public void loadingFailed(Exception e) {
                    Log.e(TAG, "failed to update categories and offers", e);
                    membersAndOffersLoadingTasks.remove(cityId, task);
                    completionCallback.loadingFailed(e);
                }
            });
            if (progressCallback != null) {
                task.addProgressCallback(progressCallback);
            }
            membersAndOffersLoadingTasks.put(cityId, task);
            mainExecutorService.submit(task);
            started = true;
        }
        return started;
    }

    @Override
    public Optional<Callable<Void>> getMembersAndOffersLoadingTask(int cityId) {
        // Lets a screen find a whole-city update still registered for the city and pass it to
        // connectToMembersAndOffersLoadingTask.
        return Optional.<Callable<Void>>fromNullable(membersAndOffersLoadingTasks.get(cityId));
    }

    /**
     * The task must be one obtained from getMembersAndOffersLoadingTask, because it is cast to
     * AllCategoriesUpdateTask. A progress callback is attached only when one is present.
     */
    @Override
    public void connectToMembersAndOffersLoadingTask(Callable<Void> task,
            CompletionCallback<Void> completionCallback,
            Optional<UiProgressCallback> progressCallbackOrNone) {
        Preconditions.checkNotNull(task);
        Preconditions.checkNotNull(completionCallback);
        AllCategoriesUpdateTask categoriesTask = (AllCategoriesUpdateTask) task;

        categoriesTask.addCompletionCallback(completionCallback);
        for (UiProgressCallback progressCallback : progressCallbackOrNone.asSet()) {
            categoriesTask.addProgressCallback(progressCallback);
        }
    }

    /**
     * Makes sure the city's data are current, then builds markers from the database. The builder
     * also runs after a failure, so the map shows whatever is stored, and the result is that of
     * loadAllCategories.
     */
    @Override
    public boolean loadMapMarkers(final int cityId, int cardNumber, CompletionCallback<MapMarkersHolder> callback) {
        final AbstractLoadingTask<MapMarkersHolder> markersBuilderTask =
                new MapMarkersBuilderTask(getHelper(), cityId).addCompletionCallback(callback);
        CompletionCallback<Void> loadingCallback = new CompletionCallback<Void>() {
            @Override
            public void loadingCompleted(Void result, boolean fromServer) {
                mainCachedExecutorService.submit(markersBuilderTask);
            }

            @Override
            public void loadingFailed(Exception e) {
                Log.e(TAG, "failed to update categories and offers for map", e);
                mainCachedExecutorService.submit(markersBuilderTask);
            }
        };
        return loadAllCategories(cityId, cardNumber, loadingCallback);
    }

    @Override
    public boolean isMembersAndOffersUpdateRequired(int cityId) {
        // A whole-city update is judged by the default interval against the last full-update
        // timestamp for that city.
        return isUpdateRequiredForId(cityId, cityIdToLastFullUpdateTimestamp);
    }

    /**
     * Runs the check on the caller's thread. When true it queues an UpdateRequiredCheckingTask,
     * which checks again when it runs; when false it queues the cached task directly. A throwing
     * check is logged and gives false with nothing queued, so no callback fires.
     */
    private <T> boolean executeLoading(AbstractLoadingTask<T> loadingTask,
            AbstractLoadingTask<T> cachedLoadingTask, Callable<Boolean> updateRequiredCheck,
            ExecutorService executorService, ExecutorService cachedExecutorService) {
        boolean submittedLoading;
        try {
            boolean updateRequired = updateRequiredCheck.call().booleanValue();
            if (updateRequired) {
                executorService.submit(
                        new UpdateRequiredCheckingTask<>(loadingTask, cachedLoadingTask, updateRequiredCheck));
                submittedLoading = true;
            } else {
                cachedExecutorService.submit(cachedLoadingTask);
                submittedLoading = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to submit loading task", e);
            submittedLoading = false;
        }
        return submittedLoading;
    }

    /**
     * Cached data count only when caching is on, the city row exists and the city is marked
     * downloaded; an unknown city gives false.
     */
    private boolean isCachedDataAvailableForCity(int cityId) {
        boolean available = false;
        if (isCachingEnabled()) {
            City city = getHelper().getCityDao().queryForId(cityId);
            if (city != null) {
                available = city.isDownloaded();
            }
        }
        return available;
    }

    /**
     * Reports the downloaded flag of the category's city; the category row must exist, because its
     * city is read without a null check.
     */
    private boolean isCachedDataAvailableForCategory(int categoryId) {
        boolean available = false;
        if (isCachingEnabled()) {
            DatabaseHelper helper = getHelper();
            Category category = helper.getCategoryDao().queryForId(categoryId);
            City city = category.getCity();
            if (city != null) {
                // refresh reloads the city's columns from its row, because the object reached
                // through the category may not carry the current downloaded flag.
                helper.getCityDao().refresh(city);
                available = city.isDownloaded();
            }
        }
        return available;
    }

    /**
     * Opens the helper through OpenHelperManager on first use; dispose closes it and assigns the
     * field from Utils.closeDatabaseHelper's result.
     */
    protected DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void dispose() {
        // Executors are drained before the helper is closed, so queued tasks do not run against a
        // closed database. Afterwards the executors reject new tasks.
        cancelLoadingTasks();
        this.databaseHelper = Utils.closeDatabaseHelper(this.databaseHelper);
    }

    /**
     * Shutting down all three before waiting lets them drain side by side; each wait is capped at
     * 60 seconds, so the total is at most about three minutes.
     */
    private void cancelLoadingTasks() {
        this.mainExecutorService.shutdown();
        this.mainCachedExecutorService.shutdown();
        this.imagesExecutorService.shutdown();
        awaitTermination(this.mainExecutorService);
        awaitTermination(this.mainCachedExecutorService);
        awaitTermination(this.imagesExecutorService);
    }

    /**
     * Waits up to 60 seconds and logs whether the queue finished. An interrupt ends only this
     * wait, and the caller goes on to the next executor.
     */
    private void awaitTermination(ExecutorService executorService) {
        try {
            if (executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                Log.d(TAG, "loading tasks were completed before termination");
            } else {
                Log.d(TAG, "failed to complete loading tasks before termination");
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Clears whole categories from the stored new-offer ids and saves only when something changed;
     * the result reports whether it did.
     */
    @Override
    public boolean resetNewOfferForCategoriesIds(List<Integer> categoryIds) {
        synchronized (newOffersAndEventsIdsMonitor) {
            CategoriesOffersCount categoriesOffersCount = getCategoriesOffersCount();
            if (categoriesOffersCount.resetAllForCategoriesIds(categoryIds)) {
                categoriesOffersCount.saveToPreferences(categoryIdToNewOffersIdsPreferences);
                return true;
            }
            return false;
        }
    }

    /**
     * Removes single offer ids from every category's new set and saves only on change; the true
     * result triggers the broadcast in removeOldOfferIds.
     */
    @Override
    public boolean resetNewOfferIds(List<Integer> offerIds) {
        synchronized (newOffersAndEventsIdsMonitor) {
            CategoriesOffersCount categoriesOffersCount = getCategoriesOffersCount();
            if (categoriesOffersCount.resetItemIds(offerIds)) {
                categoriesOffersCount.saveToPreferences(categoryIdToNewOffersIdsPreferences);
                return true;
            }
            return false;
        }
    }

    /**
     * Removes single event ids from the stored new-event sets and saves only on change; the result
     * drives the broadcast in removeOldEventIds.
     */
    @Override
    public boolean resetNewEventIds(List<Integer> eventIds) {
        synchronized (newOffersAndEventsIdsMonitor) {
            CategoriesEventsCount categoriesEventsCount = getCategoriesEventsCount();
            if (categoriesEventsCount.resetItemIds(eventIds)) {
                categoriesEventsCount.saveToPreferences(categoryTypeToNewEventsIdsPreferences);
                return true;
            }
            return false;
        }
    }

    /**
     * Each call returns a fresh snapshot read from the preferences file. Changes to it persist
     * only through saveToPreferences.
     */
    @Override
    public CategoriesOffersCount getCategoriesOffersCount() {
        synchronized (newOffersAndEventsIdsMonitor) {
            return new CategoriesOffersCount(categoryIdToNewOffersIdsPreferences);
        }
    }

    @Override
    public CategoriesEventsCount getCategoriesEventsCount() {
        synchronized (newOffersAndEventsIdsMonitor) {
            return new CategoriesEventsCount(categoryTypeToNewEventsIdsPreferences);
        }
    }

    /**
     * Always queries the server. The new ids replace both stored maps only when either map holds
     * an item not already stored, checked and written under the monitor so a concurrent reset
     * cannot interleave. Geofences are reloaded and the callback gets the server maps and the
     * changed flag either way.
     */
    @Override
    public void loadNewOffersAndEventsCount(int cityId, int cardNumber,
            final ObjectsAvailabilityNotificationsLoader.ObjectsStateLoadingCompletionCallback callback) {
        AbstractWsLoadingTask<ObjectsAvailability> task = new ObjectsSynopsisLoadingTask(context,
                getHelper(), cityId, cardNumber).addCompletionCallback(new WsCompletionCallback<ObjectsAvailability>() {
            @Override
            public void loadingCompleted(ObjectsAvailability result, boolean fromServer) {
                Map<Integer, Set<Integer>> offers = result.getCategoryIdToNewOfferIds();
                CategoriesOffersCount offersCount = new CategoriesOffersCount(offers);
                Map<String, Set<Integer>> events = result.getCategoryTypeToNewEventIds();
                CategoriesEventsCount eventsCount = new CategoriesEventsCount(events);
                boolean changed;
                synchronized (newOffersAndEventsIdsMonitor) {
                    boolean hasNewOffers = offersCount.hasNewItems(
                            getCategoriesOffersCount());
                    boolean hasNewEvents = eventsCount.hasNewItems(
                            getCategoriesEventsCount());
                    changed = hasNewOffers || hasNewEvents;
                    if (changed) {
                        // Both maps are saved together even when only one changed, so they always
                        // come from the same server answer.
                        offersCount.saveToPreferences(categoryIdToNewOffersIdsPreferences);
                        eventsCount.saveToPreferences(categoryTypeToNewEventsIdsPreferences);
                    }
                }
                reloadGeofences();
                callback.loadingCompleted(offers, events, changed, result.haveOffers(), result.haveCoupons(), result.haveTickets());
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }

            @Override
            public void loadingIsNotRequired() {
                throw new RuntimeException("ObjectsAvailabilityLoadingTask should not throw an LoadingIsNotRequired exception");
            }
        });
        mainExecutorService.submit(task);
    }

    /**
     * Loads availability from the server when online, otherwise from the cache, and clears all
     * stored new offer and event ids in both cases. The first callback argument is true when the
     * answer came from the cache.
     */
    @Override
    public void resetNewObjectsCountAndUpdateAvailability(int cityId, int cardNumber, final ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback callback) {
        CompletionCallback<ObjectsAvailability> taskCallback = new CompletionCallback<ObjectsAvailability>() {
            @Override
            public void loadingCompleted(ObjectsAvailability result, boolean fromServer) {
                synchronized (newOffersAndEventsIdsMonitor) {
                    // Saving empty maps is how the stored new ids are cleared; both writes happen
                    // under the monitor so no reader sees only one of them cleared.
                    new CategoriesOffersCount(new HashMap<Integer, Set<Integer>>())
                            .saveToPreferences(categoryIdToNewOffersIdsPreferences);
                    new CategoriesEventsCount(new HashMap<String, Set<Integer>>())
                            .saveToPreferences(categoryTypeToNewEventsIdsPreferences);
                }
                callback.loadingCompleted(!fromServer, result.haveOffers(), result.haveCoupons(), result.haveTickets());
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        };
        final AbstractLoadingTask<ObjectsAvailability> cachedLoadingTask =
                new CachedObjectsAvailabilityLoadingTask(getHelper(), cityId)
                .addCompletionCallback(taskCallback);
        executeLoading(new ObjectsSynopsisLoadingTask(context, getHelper(), cityId, cardNumber)
                .addCompletionCallback(new WsCompletionCallback<ObjectsAvailability>() {
            @Override
            public void loadingCompleted(ObjectsAvailability result, boolean fromServer) {
                // Only server answers reach this callback, so geofences are reloaded here before
                // the shared handling.
                reloadGeofences();
                taskCallback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                taskCallback.loadingFailed(e);
            }

            @Override
            public void loadingIsNotRequired() {
                throw new RuntimeException("ObjectsAvailabilityLoadingTask should not throw an LoadingIsNotRequired exception");
            }
        }), cachedLoadingTask, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isNetworkAvailable();
            }
        }, mainExecutorService, mainCachedExecutorService);
    }

    /**
     * Reads availability from the database only, on the cached executor; the first callback
     * argument is true when the answer did not come from the server.
     */
    @Override
    public void checkObjectsAvailability(int cityId,
            final ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback callback) {
        AbstractLoadingTask<ObjectsAvailability> task = new CachedObjectsAvailabilityLoadingTask(
                getHelper(), cityId).addCompletionCallback(new CompletionCallback<ObjectsAvailability>() {
            @Override
            public void loadingCompleted(ObjectsAvailability result, boolean fromServer) {
                callback.loadingCompleted(!fromServer, result.haveOffers(), result.haveCoupons(), result.haveTickets());
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        });
        mainCachedExecutorService.submit(task);
    }

    @Override
    public void sendVote(boolean vote, int memberId, int cardNumber, final CompletionCallback<Boolean> callback) {
        // Sends the member vote on the server executor and passes on its Boolean answer; a
        // not-modified answer is treated as an error.
        AbstractWsLoadingTask<Boolean> task = new MemberVoteSendingTask(context, getHelper(),
                memberId, cardNumber, vote).addCompletionCallback(new WsCompletionCallback<Boolean>() {
            @Override
            public void loadingCompleted(Boolean result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }

            @Override
            public void loadingIsNotRequired() {
                throw new RuntimeException("MemberVoteSendingTask should not throw an LoadingIsNotRequired exception");
            }
        });
        mainExecutorService.submit(task);
    }

    @Override
    public void loadLuxuryPrice(int cardNumber, final CompletionCallback<Float> callback) {
        // Loads the price for the given card from the server only, with no cache fallback;
        // failures go straight to the callback.
        AbstractWsLoadingTask<Float> task = new LuxuryPriceLoadingTask(context, getHelper(), cardNumber)
                .addCompletionCallback(new WsCompletionCallback<Float>() {
                    @Override
                    public void loadingCompleted(Float result, boolean fromServer) {
                        callback.loadingCompleted(result, fromServer);
                    }

                    @Override
                    public void loadingFailed(Exception e) {
                        callback.loadingFailed(e);
                    }

                    @Override
                    public void loadingIsNotRequired() {
                        throw new RuntimeException("LuxuryPriceLoadingTask should not throw an LoadingIsNotRequired exception");
                    }
                });
        mainExecutorService.submit(task);
    }

    /**
     * Calls the caller first, then asks GeofencingService to reload geofences, and only when the
     * data came from the server, the case in which stored places may have changed.
     */
    private <T> CompletionCallback<T> wrapReloadGeofencesCallback(final CompletionCallback<T> callback) {
        return new CompletionCallback<T>() {
            @Override
            public void loadingCompleted(T result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
                if (fromServer) {
                    reloadGeofences();
                }
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        };
    }

    /**
     * Sends the reload request as a start command to GeofencingService; used by the wrappers, by
     * single-object loads and after each whole-city download.
     */
    private void reloadGeofences() {
        Intent intent = new Intent(context, GeofencingService.class);
        intent.setAction(GeofencingService.RELOAD_GEOFENCES_ACTION);
        context.startService(intent);
    }

    /**
     * Downloads a whole city: members categories then all members, and in parallel offers
     * categories, which wait for members before loading all offers plus coupon and ticket events.
     * Latches with timeouts hold doCall until this finishes, and then the city is marked
     * downloaded. Progress adds 15 + 30 for members, 15 + 25 for offers and 7 + 7 for events (15/2
     * as an int).
     */
    private class AllCategoriesUpdateTask extends AbstractLoadingTask<Void> {

        /**
         * A new pool for each run, created in doCall and shut down in its finally block.
         */
        private ExecutorService internalExecutor;

        private final int MEMBERS_CATEGORIES_LOADED_PERCENTAGE = 15;

        private final int OFFERS_CATEGORIES_LOADED_PERCENTAGE = 15;

        private final int ALL_MEMBERS_LOADED_PERCENTAGE = 30;

        private final int ALL_OFFERS_LOADED_PERCENTAGE = 25;

        private final int ALL_EVENTS_LOADED_PERCENTAGE = 15;

        /**
         * The number of event types loaded below, COUPON and TICKET; it sizes the latch and splits
         * the events share of progress.
         */
        private final int NUMBER_OF_EVENTS_CATEGORIES = 2;

        /**
         * Running total sent to progress listeners; atomic because the steps finish on different
         * pool threads.
         */
        private final AtomicInteger progress = new AtomicInteger();

        /**
         * Copy-on-write so listeners can attach from other threads while pool threads iterate the
         * list.
         */
        private final List<UiProgressCallback> progressCallbacks = new CopyOnWriteArrayList<>();

        /**
         * Set when members categories or the members step throws; the offers branch reads it after
         * allMembersLatch to skip offers and events.
         */
        private volatile boolean membersLoadingFailed = false;

        private final int cityId;

        private final int cardNumber;

        private final boolean forceLoad;

        private final boolean throwExceptionIfOffline;

        public AllCategoriesUpdateTask(DatabaseHelper dbHelper, int cityId, int cardNumber,
                boolean forceLoad, boolean throwExceptionIfOffline) {
            super(dbHelper, true);
            this.cityId = cityId;
            this.cardNumber = cardNumber;
            this.forceLoad = forceLoad;
            this.throwExceptionIfOffline = throwExceptionIfOffline;
        }

        public void addProgressCallback(UiProgressCallback callback) {
            Preconditions.checkNotNull(callback);
            this.progressCallbacks.add(callback);
        }

        public void removeProgressCallback(UiProgressCallback callback) {
            this.progressCallbacks.remove(callback);
        }

        /**
         * Adds the delta and reports the new total to every listener, on whichever thread finished
         * the step.
         */
        private void onProgressChanged(int delta) {
            int newProgress = this.progress.addAndGet(delta);
            for (UiProgressCallback progressCallback : this.progressCallbacks) {
                progressCallback.onProgressChanged(newProgress);
            }
        }

        /**
         * When throwExceptionIfOffline is set, the server is probed first and the task fails
         * without touching any data. Work happens only when forced or when the city is not yet
         * marked downloaded; otherwise the task returns null at once.
         */
        @Override
        protected Void doCall() throws Exception {
            final long startTime = System.currentTimeMillis();
            Log.d(TAG, "updating members, offers and events");
            if (this.throwExceptionIfOffline && !Utils.isServerAvailable(DefaultDataLoader.this.context)) {
                throw new RuntimeException("server is not available");
            }
            if (this.forceLoad || !isCityDownloaded()) {
                int nThreads = 4;
                Log.d(TAG, "creating thread pool with " + nThreads + " threads");
                // A separate pool, because this task occupies the single main thread while it
                // waits on mainLatch; nested loads queued on that thread could not start until
                // doCall returned.
                this.internalExecutor = Executors.newFixedThreadPool(nThreads);
                try {
                    // mainLatch opens when the offers branch is done, and allMembersLatch when the
                    // members branch is done.
                    final CountDownLatch mainLatch = new CountDownLatch(1);
                    final CountDownLatch allMembersLatch = new CountDownLatch(1);
                    // A zero delta makes listeners receive the starting total before any step
                    // finishes.
                    onProgressChanged(0);
                    internalLoadMembersCategories(this.cityId, Optional.<List<Integer>>absent(),
                            new CompletionCallback<List<Category>>() {
                                @Override
                                public void loadingCompleted(List<Category> categories, boolean fromServer) {
                                    try {
                                        onProgressChanged(MEMBERS_CATEGORIES_LOADED_PERCENTAGE);
                                        loadMembers(categories);
                                        Log.d(TAG, "loading members completed, took: "
                                                + (System.currentTimeMillis() - startTime) + " ms");
                                    } catch (Exception e) {
                                        Log.e(TAG, "failed to load all members", e);
                                        // The flag makes the offers branch skip offers and events;
                                        // the finally block still releases the latch.
                                        membersLoadingFailed = true;
                                        return;
                                    } finally {
                                        allMembersLatch.countDown();
                                    }
                                }

                                @Override
                                public void loadingFailed(Exception e) {
                                    Log.e(TAG, "failed to load members categories", e);
                                    membersLoadingFailed = true;
                                    allMembersLatch.countDown();
                                }

                                // With no categories there is nothing to load, but the members
                                // share is still added so progress reaches its total. Otherwise
                                // all members come in one request for
                                // Category.ALL_MEMBERS_CATEGORY_ID, server first; a failed request
                                // counts as progress without setting membersLoadingFailed.
                                private void loadMembers(List<Category> categories) throws InterruptedException {
                                    if (categories.isEmpty()) {
                                        Log.w(TAG, "Skip members loading because no categories to load");
                                        onProgressChanged(ALL_MEMBERS_LOADED_PERCENTAGE);
                                    } else {
                                        final CountDownLatch membersLatch = new CountDownLatch(1);
                                        internalLoadMembers(Category.ALL_MEMBERS_CATEGORY_ID,
                                                cityId, cardNumber, new CompletionCallback<List<Member>>() {
                                                    @Override
                                                    public void loadingCompleted(List<Member> result, boolean fromServer) {
                                                        onProgressChanged(ALL_MEMBERS_LOADED_PERCENTAGE);
                                                        membersLatch.countDown();
                                                    }

                                                    @Override
                                                    public void loadingFailed(Exception e) {
                                                        Log.e(TAG, "failed to load members", e);
                                                        onProgressChanged(ALL_MEMBERS_LOADED_PERCENTAGE);
                                                        membersLatch.countDown();
                                                    }
                                                }, internalExecutor, internalExecutor, true);
                                        // The timeout result is ignored, so after two minutes this
                                        // branch finishes as if the members were done.
                                        membersLatch.await(2, TimeUnit.MINUTES);
                                    }
                                }
                            }, this.internalExecutor, this.internalExecutor, true);

                    internalLoadOffersCategories(this.cityId, Optional.<List<Integer>>absent(),
                            new CompletionCallback<List<Category>>() {
                                @Override
                                public void loadingCompleted(List<Category> categories, boolean fromServer) {
                                    try {
                                        onProgressChanged(OFFERS_CATEGORIES_LOADED_PERCENTAGE);
                                        // Offers and events wait up to two minutes for the members
                                        // branch; on timeout the flag is still false and they go
                                        // ahead.
                                        allMembersLatch.await(2, TimeUnit.MINUTES);
                                        if (!membersLoadingFailed) {
                                            loadOffersAndEvents(categories);
                                            Log.d(TAG, "updating members, offers and events completed, took: "
                                                    + (System.currentTimeMillis() - startTime) + " ms");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "failed to load members categories", e);
                                        return;
                                    } finally {
                                        mainLatch.countDown();
                                    }
                                }

                                @Override
                                public void loadingFailed(Exception e) {
                                    Log.e(TAG, "failed to load members categories", e);
                                    mainLatch.countDown();
                                }

                                // One latch slot for offers and one for each event type. Every
                                // step counts down on success or failure, and the wait is capped
                                // at two minutes.
                                private void loadOffersAndEvents(List<Category> offersCategories) throws InterruptedException {
                                    final CountDownLatch offersAndEventsCategoriesLatch = new CountDownLatch(
                                            1 + NUMBER_OF_EVENTS_CATEGORIES);
                                    loadOffers(offersCategories, offersAndEventsCategoriesLatch);
                                    loadEvents(Category.Type.COUPON, offersAndEventsCategoriesLatch);
                                    loadEvents(Category.Type.TICKET, offersAndEventsCategoriesLatch);
                                    offersAndEventsCategoriesLatch.await(2, TimeUnit.MINUTES);
                                }

                                // All offers are fetched under Category.ALL_OFFERS_CATEGORY_ID
                                // with fromCacheFirst false, so the server is used when
                                // isOffersUpdateRequired reports stale and the cache otherwise.
                                private void loadOffers(List<Category> categories, final CountDownLatch offersLatch) {
                                    if (categories.isEmpty()) {
                                        Log.w(TAG, "Skip offers loading because no categories to load");
                                        onProgressChanged(ALL_OFFERS_LOADED_PERCENTAGE);
                                        offersLatch.countDown();
                                    } else {
                                        internalLoadOffersOfCategory(Category.ALL_OFFERS_CATEGORY_ID,
                                                cityId, new CompletionCallback<List<Offer>>() {
                                                    @Override
                                                    public void loadingCompleted(List<Offer> result, boolean fromServer) {
                                                        onProgressChanged(ALL_OFFERS_LOADED_PERCENTAGE);
                                                        offersLatch.countDown();
                                                    }

                                                    @Override
                                                    public void loadingFailed(Exception e) {
                                                        Log.e(TAG, "failed to load offers", e);
                                                        onProgressChanged(ALL_OFFERS_LOADED_PERCENTAGE);
                                                        offersLatch.countDown();
                                                    }
                                                }, internalExecutor, internalExecutor, false);
                                    }
                                }

                                // fromCacheFirst false sends internalLoadEvents down the
                                // server-first path, and each type adds 7 to progress on success
                                // or failure.
                                private void loadEvents(final Category.Type categoryType, final CountDownLatch eventsLatch) {
                                    internalLoadEvents(cityId, cardNumber, new CompletionCallback<List<Event>>() {
                                        @Override
                                        public void loadingCompleted(List<Event> result, boolean fromServer) {
                                            onProgressChanged(ALL_EVENTS_LOADED_PERCENTAGE / NUMBER_OF_EVENTS_CATEGORIES);
                                            eventsLatch.countDown();
                                        }

                                        @Override
                                        public void loadingFailed(Exception e) {
                                            Log.e(TAG, "failed to load events of type: " + categoryType, e);
                                            onProgressChanged(ALL_EVENTS_LOADED_PERCENTAGE / NUMBER_OF_EVENTS_CATEGORIES);
                                            eventsLatch.countDown();
                                        }
                                    }, categoryType, internalExecutor, internalExecutor, false);
                                }

                            }, this.internalExecutor, this.internalExecutor, true);

                    // Waits at most three minutes. The city is marked downloaded and geofences
                    // reloaded however the wait ended, including after a timeout or a branch that
                    // logged a failure.
                    mainLatch.await(3, TimeUnit.MINUTES);
                    markCityAsDownloaded();
                    DefaultDataLoader.this.reloadGeofences();
                } finally {
                    // shutdown lets the loads already queued finish but accepts no new work.
                    this.internalExecutor.shutdown();
                }
            }
            return null;
        }

        /**
         * Reads the stored downloaded flag; the city row must exist, because the result of
         * queryForId is used without a null check.
         */
        private boolean isCityDownloaded() {
            RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();
            City city = cityDao.queryForId(this.cityId);
            return city.isDownloaded();
        }

        /**
         * Re-reads the row before setting the flag, so the update writes the other columns as they
         * are stored in the database.
         */
        private void markCityAsDownloaded() {
            RuntimeExceptionDao<City, Integer> cityDao = getDbHelper().getCityDao();
            City city = cityDao.queryForId(this.cityId);
            city.setDownloaded(true);
            cityDao.update(city);
        }
    }

    /**
     * Repeats the freshness check when the queued task actually runs, since state can change while
     * it waits in a single-thread queue. For example, with two identical requests queued back to
     * back, once the first has stored its timestamp the second reads the cache. It returns
     * whichever task's result.
     */
    private static class UpdateRequiredCheckingTask<T> implements Callable<T> {

        private final Callable<T> loadingTask;

        private final Callable<T> cachedLoadingTask;

        private final Callable<Boolean> updateRequiredCallable;

        public UpdateRequiredCheckingTask(Callable<T> loadingTask, Callable<T> cachedLoadingTask,
                Callable<Boolean> updateRequiredCallable) {
            this.loadingTask = loadingTask;
            this.cachedLoadingTask = cachedLoadingTask;
            this.updateRequiredCallable = updateRequiredCallable;
        }

        @Override
        public T call() throws Exception {
            return updateRequiredCallable.call().booleanValue() ? loadingTask.call() : cachedLoadingTask.call();
        }
    }
}
