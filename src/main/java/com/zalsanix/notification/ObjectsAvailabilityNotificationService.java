/*
 * Runs as a started Android service that turns incoming intent actions into work on new offers and
 * events. It asks the loader for new-object counts or availability for the resolved city, and for
 * some actions the card number too. It then posts a rate-limited summary notification or
 * per-object push notifications, or clears ids along with their notifications. Results reach the
 * rest of the app as local broadcasts, either count-changed signals or per-kind empty flags
 * carried in IS_EMPTY_EXTRA. onCreate builds the notification manager, loader, city resolver and
 * executor that the actions rely on, the database helper is opened lazily and shared, and
 * onDestroy releases them.
 */
package com.zalsanix.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalsanix.MainActivity;
import com.zalsanix.R;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.location.DefaultCityIdResolver;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.CategoriesEventsCount;
import com.zalsanix.persistence.CategoriesOffersCount;
import com.zalsanix.persistence.DefaultDataLoader;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.ObjectsAvailabilityNotificationsLoader;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ObjectsAvailabilityNotificationService extends Service {

    /**
     * Actions accepted by onStartCommand; any other non-null action makes it throw, and the reset
     * and push actions also throw when their required extras are missing.
     */
    public static final String UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION = "com.zalsanix.UPDATE_NEW_OFFERS_AND_EVENTS_COUNT";
    public static final String RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY_ACTION = "com.zalsanix.RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY";
    public static final String RESET_NEW_OFFERS_ACTION = "com.zalsanix.RESET_NEW_OFFERS_COUNT";
    public static final String RESET_NEW_OFFERS_OFFER_IDS_EXTRA = "com.zalsanix.RESET_NEW_OFFERS_OFFER_IDS_EXTRA";
    public static final String RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION = "com.zalsanix.RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION";
    public static final String RESET_NEW_OFFERS_FOR_CATEGORIES_CATEGORY_IDS_EXTRA = "com.zalsanix.RESET_NEW_OFFERS_FOR_CATEGORIES_CATEGORY_IDS_EXTRA";
    public static final String RESET_NEW_EVENTS_ACTION = "com.zalsanix.RESET_NEW_EVENTS_ACTION";
    public static final String RESET_NEW_EVENTS_EVENT_IDS_EXTRA = "com.zalsanix.RESET_NEW_EVENTS_EVENT_IDS_EXTRA";
    /**
     * Push action whose intent must carry an ObjectType, an object id other than -1 and a
     * non-empty message.
     */
    public static final String NEW_OBJECT_PUSH_BROADCAST_ACTION = "com.zalsanix.NEW_OBJECT_PUSH_BROADCAST_ACTION";
    public static final String OBJECT_PUSH_TYPE_EXTRA = "com.zalsanix.OBJECT_PUSH_TYPE_EXTRA";
    public static final String OBJECT_PUSH_OBJECT_ID_EXTRA = "com.zalsanix.OBJECT_PUSH_OBJECT_ID_EXTRA";
    public static final String OBJECT_PUSH_MESSAGE_EXTRA = "com.zalsanix.OBJECT_PUSH_MESSAGE_EXTRA";
    public static final String CHECK_OBJECTS_AVAILABILITY_ACTION = "com.zalsanix.CHECK_OBJECTS_AVAILABILITY";
    public static final String CHECK_OBJECTS_AVAILABILITY_NOTIFY_ONLY_IF_AVAILABLE_EXTRA = "com.zalsanix.CHECK_OBJECTS_AVAILABILITY_NOTIFY_ONLY_AVAILABLE_EXTRA";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process see them; the
     * four ARE_EMPTY actions carry a boolean under IS_EMPTY_EXTRA, while the two count-changed
     * actions carry no extras.
     */
    public static final String NEW_OFFERS_COUNT_CHANGED_BROADCAST_ACTION = "com.zalsanix.NEW_OFFERS_COUNT_UPDATED_INTENT";
    public static final String NEW_EVENTS_COUNT_CHANGED_BROADCAST_ACTION = "com.zalsanix.NEW_EVENTS_COUNT_UPDATED_INTENT";
    public static final String COUPONS_ARE_EMPTY_BROADCAST_ACTION = "com.zalsanix.COUPONS_ARE_EMPTY_INTENT";
    public static final String OFFERS_ARE_EMPTY_BROADCAST_ACTION = "com.zalsanix.OFFERS_ARE_EMPTY_INTENT";
    public static final String EVENTS_ARE_EMPTY_BROADCAST_ACTION = "com.zalsanix.EVENTS_ARE_EMPTY_INTENT";
    public static final String TICKETS_ARE_EMPTY_BROADCAST_ACTION = "com.zalsanix.TICKETS_ARE_EMPTY_INTENT";
    public static final String IS_EMPTY_EXTRA = "com.zalsanix.IS_EMPTY_EXTRA";
    private static final String TAG = "ObjectsAvailability";
    /**
     * The last summary-notification time lives in its own private preference file, not in the
     * default preferences given to the loader.
     */
    private static final String LAST_NOTIFICATION_TIME_SETTING_NAME = "lastNotificationTime";
    private static final String NOTIFICATIONS_SETTINGS_PREFERENCES = "notificationsSettings";
    /**
     * Fixed id for the summary notification, so each new summary replaces the previous one and
     * every reset path can cancel it by this id.
     */
    private static final int NEW_OBJECTS_NOTIFICATION_ID = 1;
    /**
     * Offsets added to an object id to give each pushed event or offer its own notification id,
     * e.g. event 5 becomes 105 and offer 5 becomes 1048680; the cancel methods add the same
     * offsets.
     */
    private static final int NEW_EVENT_PUSH_NOTIFICATION_MIN_ID = 100;
    private static final int NEW_OFFER_PUSH_NOTIFICATION_MIN_ID = 1048675;
    private NotificationManager notificationManager;
    /**
     * Built over the default preferences in onCreate and disposed in onDestroy; every action
     * routes its data work through it.
     */
    private IDataLoader notificationsLoader;
    /**
     * Null until getHelper first runs, and set back from Utils.closeDatabaseHelper in onDestroy.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Supplies the city id for every loader call; when it yields nothing, the fetch and check
     * actions only log and the reset-availability action does nothing.
     */
    private CityIdResolver cityIdResolver;
    /**
     * Single-thread executor owned by this service and handed to the resolver; it is shut down in
     * onDestroy.
     */
    private ExecutorService cityIdResolverExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept for the service lifetime and used when posting; the cancel methods look up their
        // own manager instead.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        notificationsLoader = new DefaultDataLoader(this, prefs);
        // The executor must exist before the resolver is built, because the resolver receives it,
        // and passing getHelper() here opens the database helper at creation.
        cityIdResolverExecutor = Executors.newSingleThreadExecutor();
        cityIdResolver = new DefaultCityIdResolver(this, cityIdResolverExecutor, prefs, getHelper());
    }

    /**
     * Lazily opens the helper through OpenHelperManager and caches it, so later calls reuse one
     * instance until onDestroy closes it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is skipped and the service just returns START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            if (UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION.equals(action)) {
                loadNewObjectsCountAndNotifyIfRequired();
            } else if (RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY_ACTION.equals(action)) {
                resetNewObjectsCountAndUpdateAvailability();
            } else if (CHECK_OBJECTS_AVAILABILITY_ACTION.equals(action)) {
                // The extra defaults to false, so an intent without it gets all four availability
                // broadcasts.
                checkObjectsAvailability(intent.getBooleanExtra(CHECK_OBJECTS_AVAILABILITY_NOTIFY_ONLY_IF_AVAILABLE_EXTRA, false));
            } else if (RESET_NEW_OFFERS_ACTION.equals(action)) {
                final ArrayList<Integer> offerIds = intent.getIntegerArrayListExtra(RESET_NEW_OFFERS_OFFER_IDS_EXTRA);
                // A missing id list is treated as a caller error and throws, rather than resetting
                // nothing.
                if (offerIds == null) {
                    throw new RuntimeException("Intent with RESET_NEW_OFFERS_ACTION action should contain offer ids");
                }
                resetNewOfferIds(offerIds);
            } else if (RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION.equals(action)) {
                final ArrayList<Integer> categoryIds = intent.getIntegerArrayListExtra(RESET_NEW_OFFERS_FOR_CATEGORIES_CATEGORY_IDS_EXTRA);
                if (categoryIds == null) {
                    throw new RuntimeException("Intent with RESET_NEW_OFFERS_FOR_CATEGORIES_ACTION action should contain category ids");
                }
                resetNewOffersForCategoriesIds(categoryIds);
            } else if (RESET_NEW_EVENTS_ACTION.equals(action)) {
                final ArrayList<Integer> eventIds = intent.getIntegerArrayListExtra(RESET_NEW_EVENTS_EVENT_IDS_EXTRA);
                if (eventIds == null) {
                    throw new RuntimeException("Intent with RESET_NEW_EVENTS_CATEGORY_NAME_EXTRA " +
                            "action should contain event name");
                }
                resetNewEventIds(eventIds);
            } else if (NEW_OBJECT_PUSH_BROADCAST_ACTION.equals(action)) {
                // The type travels as a Serializable extra and is cast back; absent means null and
                // throws.
                final ObjectType type = (ObjectType) intent.getSerializableExtra(OBJECT_PUSH_TYPE_EXTRA);
                if (type == null) {
                    throw new RuntimeException("Intent with NEW_OBJECT_PUSH_BROADCAST_ACTION " +
                            "action should contain object type");
                }
                // -1 is the default for a missing extra, so an id of -1 cannot be told apart from
                // no id and is rejected.
                final int id = intent.getIntExtra(OBJECT_PUSH_OBJECT_ID_EXTRA, -1);
                if (id == -1) {
                    throw new RuntimeException("Intent with NEW_OBJECT_PUSH_BROADCAST_ACTION " +
                            "action should have object id");
                }
                final String message = intent.getStringExtra(OBJECT_PUSH_MESSAGE_EXTRA);
                // Both null and empty messages are rejected before anything is shown.
                if (Strings.isNullOrEmpty(message)) {
                    throw new RuntimeException("Intent with NEW_OBJECT_PUSH_BROADCAST_ACTION " +
                            "action should contain push message");
                }
                showObjectPushNotification(type, id, message);
            } else {
                // Unknown actions throw instead of being ignored, which surfaces a mistyped action
                // string at once.
                throw new RuntimeException("unsupported action: " + action);
            }
        }

        // START_NOT_STICKY means a killed process does not have this service restarted to repeat
        // these commands.
        return START_NOT_STICKY;
    }

    /**
     * Builds a tapped-to-dismiss notification that opens MainActivity for the pushed object, and
     * picks the title and notification id by type; any type other than EVENT or OFFER is only
     * logged and nothing is posted.
     */
    private void showObjectPushNotification(ObjectType type, int id, String message) {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.app_icon);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(MainActivity.createPushNewObjectPendingIntent(this, id, type));
        notificationBuilder.setContentText(message);
        switch (type) {
            case EVENT:
                notificationBuilder.setContentTitle(getString(R.string.new_event_push_title_notification));
                // Using offset plus object id means a second push for the same event replaces the
                // first instead of stacking.
                notificationManager.notify(NEW_EVENT_PUSH_NOTIFICATION_MIN_ID + id, notificationBuilder.build());
                break;
            case OFFER:
                notificationBuilder.setContentTitle(getString(R.string.new_offer_push_title_notification));
                notificationManager.notify(NEW_OFFER_PUSH_NOTIFICATION_MIN_ID + id, notificationBuilder.build());
                break;
            default:
                Log.w(TAG, "unsupported push type: " + type);
        }
    }

    /**
     * Background fetch: needs a city id, passes the stored card number, and lets the loader
     * callback decide whether to notify, what to broadcast and what stored data to drop.
     */
    private void loadNewObjectsCountAndNotifyIfRequired() {
        Log.d(TAG, "running background objects fetch");

        final Optional<Integer> cityId = cityIdResolver.getCityId();
        final int cardNumber = Utils.getCardNumber(this);
        if (cityId.isPresent()) {
            notificationsLoader.loadNewOffersAndEventsCount(cityId.get(), cardNumber,
                    new ObjectsAvailabilityNotificationsLoader.ObjectsStateLoadingCompletionCallback() {
                        @Override
                        public void loadingCompleted(Map<Integer, Set<Integer>> categoryIdsToNewOffersIds,
                                                     Map<String, Set<Integer>> categoryTypeToNewEventsIds,
                                                     boolean notificationRequired, boolean haveOffers,
                                                     boolean haveCoupons, boolean haveTickets) {
                            // The loader decides whether new objects warrant a notification; this
                            // code only adds the time gate on top of that decision.
                            if (notificationRequired) {
                                final long currentTimeMs = System.currentTimeMillis();
                                // The interval comes from an integer resource in hours and is
                                // converted to milliseconds, e.g. 6 hours gives 21,600,000 ms,
                                // compared against now minus the stored time.
                                final int minNotificationsIntervalHours = getResources().getInteger(R.integer.min_new_objects_notification_interval_hours);
                                final long minNotificationsIntervalMs = TimeUnit.HOURS.toMillis(minNotificationsIntervalHours);
                                // The stored time defaults to 0 when nothing was saved, so the
                                // first notification always passes the interval check.
                                final long timeSinceLastNotificationMs = currentTimeMs - getLastNotificationTime();
                                boolean enoughTimePassedSinceLastNotification = timeSinceLastNotificationMs >= minNotificationsIntervalMs;
                                if (enoughTimePassedSinceLastNotification) {
                                    // Totals are counted across all categories from the maps the
                                    // loader returned.
                                    final Integer newOffersCount = new CategoriesOffersCount(categoryIdsToNewOffersIds).getTotalItemsCount();
                                    final Integer newEventsCount = new CategoriesEventsCount(categoryTypeToNewEventsIds).getTotalItemsCount();
                                    Log.d(TAG, String.format("sending new offers notification, new offers count: %s, new events count: %s,",
                                            newOffersCount, newEventsCount));
                                    sendNewObjectsNotification(newOffersCount, newEventsCount);
                                    // The time is saved only after a notification is sent, so
                                    // skipped or unrequired runs do not restart the interval.
                                    setLastNotificationTime(currentTimeMs);
                                } else {
                                    Log.i(TAG, "new objects notification was ignored because less than " + minNotificationsIntervalHours +
                                            " hours passed since last notification");
                                }
                            } else {
                                Log.d(TAG, "new offers and events notification is not required");
                            }
                            // Availability broadcasts go out whatever happened with the
                            // notification; events count as empty only when both coupons and
                            // tickets are missing.
                            sendOffersAreEmptyBroadcast(!haveOffers);
                            sendCouponsAreEmptyBroadcast(!haveCoupons);
                            sendTicketsAreEmptyBroadcast(!haveTickets);
                            sendEventsAreEmptyBroadcast(!haveCoupons && !haveTickets);
                            // When a kind is reported missing, its stored rows for the city are
                            // deleted: coupon events, ticket events or offer categories, each call
                            // passing an empty list as its last argument. cityId.get() is reached
                            // only because the callback was registered inside the isPresent
                            // branch.
                            if (!haveCoupons) {
                                getHelper().getCombinedDao().deleteAllEventsFromCity(cityId.get(),
                                        Category.Type.COUPON.getEventTypes(), Collections.<Integer>emptyList());
                            }
                            if (!haveTickets) {
                                getHelper().getCombinedDao().deleteAllEventsFromCity(cityId.get(),
                                        Category.Type.TICKET.getEventTypes(), Collections.<Integer>emptyList());
                            }
                            if (!haveOffers) {
                                getHelper().getCombinedDao().deleteAllOffersCategoriesFromCity(cityId.get(), ImmutableList.<Integer>of());
                            }
                        }

                        @Override
                        public void loadingFailed(Exception e) {
                            // Failure is only logged; no broadcasts are sent, so receivers keep
                            // their previous state.
                            Log.e(TAG, "failed to load new offers count", e);
                        }
                    });
        } else {
            Log.e(TAG, "background fetch can't be run because city id is not set");
        }
    }

    /**
     * Clears all new-object counts through the loader, then on completion cancels the summary
     * notification and broadcasts both count changes plus all four availability flags; fromCache
     * is not used, and without a city id nothing happens and nothing is logged.
     */
    private void resetNewObjectsCountAndUpdateAvailability() {
        final Optional<Integer> cityId = cityIdResolver.getCityId();
        final int cardNumber = Utils.getCardNumber(this);
        if (cityId.isPresent()) {
            notificationsLoader.resetNewObjectsCountAndUpdateAvailability(cityId.get(), cardNumber,
                    new ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback() {
                        @Override
                        public void loadingCompleted(boolean fromCache, boolean haveOffers, boolean haveCoupons, boolean haveTickets) {
                            cancelObjectsNotification();
                            sendNewOffersCountChangedBroadcast();
                            sendNewEventsCountChangedBroadcast();
                            sendOffersAreEmptyBroadcast(!haveOffers);
                            sendCouponsAreEmptyBroadcast(!haveCoupons);
                            sendTicketsAreEmptyBroadcast(!haveTickets);
                            sendEventsAreEmptyBroadcast(!haveCoupons && !haveTickets);
                        }

                        @Override
                        public void loadingFailed(Exception e) {
                            Log.e(TAG, "failed to update objects availability", e);
                        }
                    });
        }
    }

    /**
     * With notifyOnlyIfAvailable set, only "not empty" results are broadcast and empty ones are
     * suppressed. For example, offers present, coupons missing and tickets present gives offers
     * false, no coupons broadcast, tickets false and events false.
     */
    private void checkObjectsAvailability(final boolean notifyOnlyIfAvailable) {
        final Optional<Integer> cityId = cityIdResolver.getCityId();
        if (cityId.isPresent()) {
            notificationsLoader.checkObjectsAvailability(cityId.get(),
                    new ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback() {
                        @Override
                        public void loadingCompleted(boolean fromCache, boolean haveOffers, boolean haveCoupons, boolean haveTickets) {
                            if (!notifyOnlyIfAvailable || haveOffers) {
                                sendOffersAreEmptyBroadcast(!haveOffers);
                            }
                            if (!notifyOnlyIfAvailable || haveCoupons) {
                                sendCouponsAreEmptyBroadcast(!haveCoupons);
                            }
                            if (!notifyOnlyIfAvailable || haveTickets) {
                                sendTicketsAreEmptyBroadcast(!haveTickets);
                            }
                            // Events availability is derived from coupons or tickets, matching the
                            // rule used in the other callbacks.
                            if (!notifyOnlyIfAvailable || (haveCoupons || haveTickets)) {
                                sendEventsAreEmptyBroadcast(!(haveCoupons || haveTickets));
                            }
                        }

                        @Override
                        public void loadingFailed(Exception e) {
                            Log.e(TAG, "failed to check objects availability", e);
                        }
                    });
        } else {
            Log.e(TAG, "failed to check objects availability because city id is not set");
        }
    }

    /**
     * The loader reports whether anything was reset, and only then is the summary cancelled and
     * the offer count broadcast; per-offer push notifications are left alone here because only
     * category ids are known.
     */
    private void resetNewOffersForCategoriesIds(List<Integer> newOfferCategoriesIds) {
        final boolean newOffersReset = notificationsLoader.resetNewOfferForCategoriesIds(newOfferCategoriesIds);
        if (newOffersReset) {
            //cancel any pending notification for new offers
            cancelObjectsNotification();
            sendNewOffersCountChangedBroadcast();
            Log.d(TAG, "new offers ids were reset");
        }
    }

    private void resetNewOfferIds(List<Integer> newOfferIds) {
        final boolean newOffersReset = notificationsLoader.resetNewOfferIds(newOfferIds);
        if (newOffersReset) {
            //cancel any pending notification for new offers
            cancelObjectsNotification();
            // Each offer's push notification is cancelled using the same offset it was posted
            // with.
            for (int offerId : newOfferIds) {
                cancelOfferPushNotificationIfNeeded(offerId);
            }
            sendNewOffersCountChangedBroadcast();
            Log.d(TAG, "new offers ids were reset");
        }
    }


    private void resetNewEventIds(List<Integer> newEventIds) {
        final boolean newEventsReset = notificationsLoader.resetNewEventIds(newEventIds);
        if (newEventsReset) {
            //cancel any pending notification for new events
            cancelObjectsNotification();
            // Each event's push notification is cancelled using the same offset it was posted
            // with.
            for (int eventId : newEventIds) {
                cancelEventPushNotificationIfNeeded(eventId);
            }
            sendNewEventsCountChangedBroadcast();
            Log.d(TAG, "new events ids were reset");
        }
    }

    /**
     * Removes the shared summary notification; cancelling an id that is not showing has no effect.
     */
    private void cancelObjectsNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_OBJECTS_NOTIFICATION_ID);
    }

    private void cancelEventPushNotificationIfNeeded(int eventId) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_EVENT_PUSH_NOTIFICATION_MIN_ID + eventId);
    }

    private void cancelOfferPushNotificationIfNeeded(int offerId) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_OFFER_PUSH_NOTIFICATION_MIN_ID + offerId);
    }

    /**
     * Posts the summary under its fixed id, replacing any earlier one, then broadcasts count
     * changes only for the kinds whose count is above zero.
     */
    private void sendNewObjectsNotification(int newOffersCount, int newEventsCount) {
        final boolean hasNewEvents = newEventsCount > 0;
        final boolean hasNewOffers = newOffersCount > 0;

        PendingIntent resultPendingIntent = createPendingIntent();

        Notification notification = buildNotification(newOffersCount, newEventsCount, hasNewEvents, hasNewOffers, resultPendingIntent);
        notificationManager.notify(NEW_OBJECTS_NOTIFICATION_ID, notification);
        if (hasNewOffers) {
            sendNewOffersCountChangedBroadcast();
        }
        if (hasNewEvents) {
            sendNewEventsCountChangedBroadcast();
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh the same
     * PendingIntent, and the NEW_TASK and CLEAR_TASK flags start MainActivity in a fresh task.
     */
    private PendingIntent createPendingIntent() {
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Creates an explicit intent for an Activity in your app
        final Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(int newOffersCount, int newEventsCount, boolean hasNewEvents, boolean hasNewOffers,
                                           PendingIntent resultPendingIntent) {
        // Adds one inbox line per kind with a count above zero, each formatted by
        // Utils.formatNumberStringByTemplate from the count and three string resources.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if (hasNewOffers) {
            String newOffersTemplate = getString(R.string.new_offers_notification_1);
            String newOffersTemplate2 = getString(R.string.new_offers_notification_2);
            String newOffersTemplate5 = getString(R.string.new_offers_notification_5);

            inboxStyle.addLine(Utils.formatNumberStringByTemplate(newOffersCount, newOffersTemplate, newOffersTemplate2, newOffersTemplate5));
        }
        if (hasNewEvents) {
            String newEventsTemplate = getString(R.string.new_events_notification_1);
            String newEventsTemplate2 = getString(R.string.new_events_notification_2);
            String newEventsTemplate5 = getString(R.string.new_events_notification_5);
            inboxStyle.addLine(Utils.formatNumberStringByTemplate(newEventsCount, newEventsTemplate, newEventsTemplate2, newEventsTemplate5));
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.app_icon);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setStyle(inboxStyle);
        // The title follows which kinds are present; with neither present, no title is set.
        if (hasNewOffers && hasNewEvents) {
            notificationBuilder.setContentTitle(getString(R.string.new_offers_and_events_title_notification));
        } else if (hasNewOffers) {
            notificationBuilder.setContentTitle(getString(R.string.new_offers_title_notification));
        } else if (hasNewEvents) {
            notificationBuilder.setContentTitle(getString(R.string.new_events_title_notification));
        }
        return notificationBuilder.build();
    }

    /**
     * Carries no extras, so receivers must reload the counts themselves.
     */
    private void sendNewOffersCountChangedBroadcast() {
        final Intent intent = new Intent(NEW_OFFERS_COUNT_CHANGED_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendNewEventsCountChangedBroadcast() {
        final Intent intent = new Intent(NEW_EVENTS_COUNT_CHANGED_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The four ARE_EMPTY senders differ only in action and share IS_EMPTY_EXTRA, so a receiver can
     * handle them all with one extra key.
     */
    private void sendCouponsAreEmptyBroadcast(boolean isEmpty) {
        final Intent intent = new Intent(COUPONS_ARE_EMPTY_BROADCAST_ACTION);
        intent.putExtra(IS_EMPTY_EXTRA, isEmpty);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendTicketsAreEmptyBroadcast(boolean isEmpty) {
        final Intent intent = new Intent(TICKETS_ARE_EMPTY_BROADCAST_ACTION);
        intent.putExtra(IS_EMPTY_EXTRA, isEmpty);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendOffersAreEmptyBroadcast(boolean isEmpty) {
        final Intent intent = new Intent(OFFERS_ARE_EMPTY_BROADCAST_ACTION);
        intent.putExtra(IS_EMPTY_EXTRA, isEmpty);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendEventsAreEmptyBroadcast(boolean isEmpty) {
        final Intent intent = new Intent(EVENTS_ARE_EMPTY_BROADCAST_ACTION);
        intent.putExtra(IS_EMPTY_EXTRA, isEmpty);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns 0 when no notification time has ever been saved.
     */
    private long getLastNotificationTime() {
        SharedPreferences sharedPrefs = getSharedPreferences(NOTIFICATIONS_SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPrefs.getLong(LAST_NOTIFICATION_TIME_SETTING_NAME, 0);
    }

    private void setLastNotificationTime(long timeMs) {
        SharedPreferences sharedPrefs = getSharedPreferences(NOTIFICATIONS_SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new time.
        sharedPrefs.edit().putLong(LAST_NOTIFICATION_TIME_SETTING_NAME, timeMs).apply();
    }

    @Override
    public void onDestroy() {
        // Releases in turn the resolver's executor, the database helper (the field takes the value
        // closeDatabaseHelper returns), and the loader, before the superclass teardown.
        cityIdResolverExecutor.shutdown();
        databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
        notificationsLoader.dispose();
        super.onDestroy();
    }
}
