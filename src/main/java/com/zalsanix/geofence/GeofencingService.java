/*
 * Registers Google Play geofences for the current city's members, offers and events that have
 * geofence monitoring enabled, and posts a notification when the device enters one. Start intents,
 * the provider-enabled listener and the start-up reload all hand their work to one executor. Any
 * task that needs the Google API client first waits on a latch, which opens when the client
 * connects or when the service is destroyed. The request ids of registered geofences are kept in a
 * set that is saved to preferences on destroy and restored on create. An empty set is read as
 * "nothing registered", which is what lets later events register geofences again.
 */
package com.zalsanix.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalsanix.CopApplication;
import com.zalsanix.MainActivity;
import com.zalsanix.Preferences;
import com.zalsanix.R;
import com.zalsanix.geofence.model.IGeofenceInfo;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.location.DefaultCityIdResolver;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.notification.ObjectType;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.SingleThreadLoopExecutor;
import com.zalsanix.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

/**
 * The service cannot be bound, since onBind returns null, so start intents and its own listeners
 * are its only inputs.
 */
public class GeofencingService extends Service {
    /**
     * Both names hold the same simple class name; CLASS_NAME is used only to prefix the action
     * strings below.
     */
    private static final String
            TAG = GeofencingService.class.getSimpleName(),
            CLASS_NAME = GeofencingService.class.getSimpleName();
    /**
     * handleIntent compares these against the intent action. Any other action does nothing beyond
     * the connection wait.
     */
    public static final String
            HANDLE_GEOFENCE_ALARM_ACTION = CLASS_NAME + ".HANDLE_GEOFENCE_ALARM_ACTION",
            RELOAD_GEOFENCES_ACTION = CLASS_NAME + ".RELOAD_GEOFENCES_ACTION";
    /**
     * The minimum number of whole days between two notifications for the same geofence info. It is
     * also the default when no notification was ever shown, so a first entry always passes the
     * check (3 >= 3).
     */
    private static final long MIN_PERIOD_FOR_GEOFENCE_REPEAT_DAYS = 3;
    private CityIdResolver cityIdResolver;
    private GoogleApiClient googleApiClient;
    private PendingIntent geofencePendingIntent;
    private DatabaseHelper databaseHelper;
    private NotificationManager notificationManager;
    private LocationManager locationManager;
    private Preferences preferences;
    /**
     * Holds the request ids last sent to the API. It is emptied by removeGeofences and by a
     * GEOFENCE_NOT_AVAILABLE result, and an empty set is what allows reloadGeofencesIfNotAdded to
     * add geofences.
     */
    private Set<String> monitoringGeofenceIds;
    private LocationListener locationListener;
    private ExecutorService cityIdResolverExecutor;
    /**
     * Count of one: it is opened either by onConnected or by onDestroy. Once open it stays open,
     * so every later await returns at once, even if the client has disconnected since.
     */
    private final CountDownLatch servicesStartedCountDownLatch = new CountDownLatch(1);
    private final Executor executor = new SingleThreadLoopExecutor();
    /**
     * Notification id bases per object type. The object id is added to its type's base, so the
     * three types do not overwrite each other while ids stay below 16777215. For example, an offer
     * with id 5 gets 16777220 and a member with id 5 gets 33554435.
     */
    private static final int NEW_EVENT_PUSH_NOTIFICATION_MIN_ID = 0;
    private static final int NEW_OFFER_PUSH_NOTIFICATION_MIN_ID = 16777215;
    private static final int NEW_MEMBER_PUSH_NOTIFICATION_MIN_ID = 33554430;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // After the system restarts a sticky service it can deliver a null intent. There is
        // nothing to handle then, and the saved ids are reloaded by onCreate instead.
        if (intent != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleIntent(intent);
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "geofencing service was started");
        // connect() returns before the client is connected; the onConnected callback later opens
        // the latch that queued tasks are waiting on.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        // This executor belongs to the resolver and is shut down in onDestroy.
        cityIdResolverExecutor = Executors.newSingleThreadExecutor();
        cityIdResolver = new DefaultCityIdResolver(
                this,
                cityIdResolverExecutor,
                Utils.getDefaultSharedPreferences(this),
                getDatabaseHelper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        preferences = new Preferences(this);
        // Restores the ids saved in onDestroy, so a restarted service knows geofences are already
        // registered.
        // Synchronized, because the add result callback clears it on the main thread.
        monitoringGeofenceIds = Collections.synchronizedSet(Sets.newHashSet(preferences.getMonitoringGeofenceIdsList()));
        // The reload is only queued here and runs after the connection wait on the executor.
        reloadGeofencesOnStart();
        configureLocationProviderListener();
    }

    /**
     * Only onProviderEnabled acts. It queues reloadGeofencesIfNotAdded, which adds geofences only
     * when the id set is empty, for example after a GEOFENCE_NOT_AVAILABLE error cleared it.
     * Updates are requested with zero minimum time and distance.
     */
    private void configureLocationProviderListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // empty
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // empty
            }

            @Override
            public void onProviderEnabled(String provider) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        reloadGeofencesIfNotAdded();
                    }
                });
            }

            @Override
            public void onProviderDisabled(String provider) {
                // empty
            }
        };
        // Providers that this device lacks are skipped. requestLocationUpdates throws
        // IllegalArgumentException for a provider that does not exist.
        List<String> allProviders = locationManager.getAllProviders();
        if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else {
            Log.d(TAG, "network provider doesn't exist on this device, skipping its notifications");
        }
        if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else {
            Log.d(TAG, "gps provider doesn't exist on this device, skipping its notifications");
        }
    }

    /**
     * A reload runs on start only when ids were restored, and it replaces the old registration
     * with data read fresh from the database. With an empty set, registration waits for a
     * provider-enabled event or a RELOAD_GEOFENCES_ACTION intent.
     */
    private void reloadGeofencesOnStart() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!monitoringGeofenceIds.isEmpty()) {
                    if (!googleApiClient.isConnected()) {
                        waitGoogleApiConnection();
                    }
                    // A wait released by onDestroy without a connection does not reload.
                    if (googleApiClient.isConnected()) {
                        reloadGeofences();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "geofencing service was destroyed");
        locationManager.removeUpdates(locationListener);
        cityIdResolverExecutor.shutdown();
        // The helper is closed on the executor, after the tasks queued before it, so none of them
        // fetches a new one after destroy.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
            }
        });
        googleApiClient.disconnect();
        servicesStartedCountDownLatch.countDown();
        // The ids are written back to preferences here so that onCreate can restore them after a
        // restart.
        preferences.setMonitoringGeofenceIdsList(Lists.newArrayList(monitoringGeofenceIds));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every action waits for the connection first. HANDLE_GEOFENCE_ALARM_ACTION is still handled
     * if the wait ended without a connection, because the alarm path reads only the intent and the
     * database.
     */
    private void handleIntent(Intent intent) {
        if (!googleApiClient.isConnected()) {
            waitGoogleApiConnection();
        }
        String action = intent.getAction();
        if (HANDLE_GEOFENCE_ALARM_ACTION.equals(action)) {
            handleGeofencingAlarm(intent);
        } else if (RELOAD_GEOFENCES_ACTION.equals(action) && googleApiClient.isConnected()) {
            // A task released by onDestroy without a connection does not reload.
            reloadGeofences();
        }
    }

    /**
     * Blocks the executor thread with no timeout, until a connection or until destroy. An
     * interrupt is rethrown by Throwables.propagate wrapped in a RuntimeException.
     */
    private void waitGoogleApiConnection() {
        try {
            servicesStartedCountDownLatch.await();
        } catch (InterruptedException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Opened lazily through OpenHelperManager. onDestroy sets this field, on the executor, to
     * whatever Utils.closeDatabaseHelper returns.
     */
    private DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * The intent is created once and then reused for every add call. Entry alarms start this
     * service with HANDLE_GEOFENCE_ALARM_ACTION, which handleIntent routes to
     * handleGeofencingAlarm. FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and
     * replaces its extras.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofencingService.class);
        intent.setAction(HANDLE_GEOFENCE_ALARM_ACTION);
        geofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    private GeofencingRequest createGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, the API reports an entry at once for any geofence the device
        // is already inside when it is added. A reload while inside one can therefore notify,
        // subject to the repeat-day check.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Removal must come first: it unregisters and clears the old ids before addGeofences records
     * the new ones. The result of the remove call is not awaited.
     */
    private void reloadGeofences() {
        Log.d(TAG, "reloading geofences");
        removeGeofences();
        addGeofences();
    }

    private void reloadGeofencesIfNotAdded() {
        if (monitoringGeofenceIds.isEmpty()) {
            reloadGeofences();
        }
    }

    /**
     * The set is cleared as soon as the remove request is sent, whatever that request's outcome.
     */
    private void removeGeofences() {
        if (!monitoringGeofenceIds.isEmpty()) {
            removeGeofencesFromGoogleApi(Lists.newArrayList(monitoringGeofenceIds));
            monitoringGeofenceIds.clear();
        }
    }

    /**
     * If no city id resolves, nothing is added and the set stays empty, so a later
     * provider-enabled event retries. The three queries run as soon as this chain is built; the
     * factory conversions run lazily during the loop below. One info can yield several geofences.
     */
    private void addGeofences() {
        Optional<Integer> cityIdOrNone = cityIdResolver.getCityId();
        if (cityIdOrNone.isPresent()) {
            final GeofenceInfoFactory factory = new GeofenceInfoFactory(getDatabaseHelper());
            Iterable<IGeofenceInfo> geofenceInfos = FluentIterable.from(loadMembers(cityIdOrNone.get()))
                    .transform(new Function<Member, IGeofenceInfo>() {
                        @Override
                        public IGeofenceInfo apply(Member input) {
                            return factory.createGeofenceInfo(input);
                        }
                    })
                    .append(FluentIterable.from(loadOffers(cityIdOrNone.get()))
                            .transform(new Function<Offer, IGeofenceInfo>() {
                                @Override
                                public IGeofenceInfo apply(Offer input) {
                                    return factory.createGeofenceInfo(input);
                                }
                            })
                    )
                    .append(FluentIterable.from(loadEvents(cityIdOrNone.get()))
                            .transform(new Function<Event, IGeofenceInfo>() {
                                @Override
                                public IGeofenceInfo apply(Event input) {
                                    return factory.createGeofenceInfo(input);
                                }
                            }));
            List<Geofence> geofencesToAdd = Lists.newArrayList();
            for (IGeofenceInfo info : geofenceInfos) {
                for (Geofence geofence : info.createGeofences(getDatabaseHelper())) {
                    geofencesToAdd.add(geofence);
                }
            }
            // Ids are recorded before the add request is sent. A later GEOFENCE_NOT_AVAILABLE
            // result clears them again through the result callback.
            monitoringGeofenceIds.addAll(Lists.transform(geofencesToAdd, new Function<Geofence, String>() {
                @Override
                public String apply(Geofence input) {
                    return input.getRequestId();
                }
            }));
            addGeofencesToGoogleApi(geofencesToAdd);
        }
    }

    @Nullable
    private List<Member> loadMembers(int cityId) {
        try {
            return getDatabaseHelper().getMemberDao().queryBuilder()
                    .where().eq("city_id", cityId)
                    .and().eq("geofenceMonitoringEnable", true)
                    .query();
        } catch (SQLException e) {
            Throwables.propagate(e);
            return null;
        }
    }

    @Nullable
    private List<Offer> loadOffers(int cityId) {
        try {
            QueryBuilder<Offer, Integer> queryBuilder = getDatabaseHelper().getOfferDao().queryBuilder();
            Where<Offer, Integer> where = queryBuilder.where();
            where
                    .eq("city_id", cityId)
                    .and()
                    .eq("geofenceMonitoringEnable", true);
            filterOffersByDates(where.and());
            return queryBuilder.query();
        } catch (SQLException e) {
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * Keeps offers whose range overlaps today in the default time zone: "from" must be before the
     * start of tomorrow and "to" on or after the start of today. For example, at 14:30 on day D,
     * an offer whose "to" is D 00:00 is kept, and one whose "from" is D+1 00:00 is not.
     */
    private Where<Offer, Integer> filterOffersByDates(Where<Offer, Integer> where) throws SQLException {
        int calendarUnit = Calendar.DATE;
        Date now = new Date();
        return where
                .lt("from",
                        DateUtils.add(DateUtils.truncate(now, calendarUnit), calendarUnit, 1))
                .and()
                .ge("to",
                        DateUtils.truncate(now, calendarUnit)
                );
    }

    @Nullable
    private List<Event> loadEvents(int cityId) {
        try {
            return getDatabaseHelper().getEventDao().queryBuilder()
                    .where().eq("city_id", cityId)
                    .and().eq("geofenceMonitoringEnable", true)
                    .query();
        } catch (SQLException e) {
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * An empty list is never sent to the API. The count is logged when the request is made, before
     * its result arrives.
     */
    private void addGeofencesToGoogleApi(List<Geofence> geofences) {
        if (!geofences.isEmpty()) {
            LocationServices.GeofencingApi.addGeofences(
                    googleApiClient,
                    createGeofencingRequest(geofences),
                    getGeofencePendingIntent()
            ).setResultCallback(geofenceAddingResultCallback);
            Log.d(TAG, geofences.size() + " geofences were added");
        } else {
            Log.d(TAG, "no geofences to monitor");
        }
    }

    /**
     * The pending result of the remove call is not checked.
     */
    private void removeGeofencesFromGoogleApi(List<String> geofencesIds) {
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                geofencesIds
        );
    }

    /**
     * GEOFENCE_NOT_AVAILABLE empties the id set so that a later provider-enabled event registers
     * geofences again. Any other error is only logged. Among successful events, only entry
     * transitions lead to notifications.
     */
    private void handleGeofencingAlarm(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Received geofence error event with code: " + geofencingEvent.getErrorCode());
            if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                processGeofenceNotAvailableCode();
            }
        } else if (Geofence.GEOFENCE_TRANSITION_ENTER == geofencingEvent.getGeofenceTransition()) {
            showGeofencesIfRequired(geofencingEvent.getTriggeringGeofences());
        }
    }

    /**
     * Several triggering geofences may share one key. The info with the strictly higher priority
     * wins, and a tie keeps the first one seen. For example, priorities 2 and 5 under the same key
     * show only the priority-5 info.
     */
    private void showGeofencesIfRequired(List<Geofence> geofences) {
        // keep only the highest-priority info per geofence key
        Map<String, IGeofenceInfo> geofencesToShow = new HashMap<>();
        GeofenceInfoFactory factory = new GeofenceInfoFactory(getDatabaseHelper());
        for (Geofence geofence : geofences) {
            Optional<IGeofenceInfo> infoOrNone = factory.createGeofenceInfo(geofence.getRequestId());
            if (!infoOrNone.isPresent()) {
                Log.e(TAG, "Failed to load underlying object for geofence with id: " + geofence.getRequestId());
                continue;
            }
            IGeofenceInfo info = infoOrNone.get();
            String geofenceKey = info.getGeofenceKey();
            IGeofenceInfo otherInfo = geofencesToShow.get(geofenceKey);
            if (otherInfo == null || info.getPriority() > otherInfo.getPriority()) {
                geofencesToShow.put(geofenceKey, info);
            }
        }

        for (IGeofenceInfo geofenceInfo : geofencesToShow.values()) {
            long daysAfterLastGeofenceNotification = MIN_PERIOD_FOR_GEOFENCE_REPEAT_DAYS;
            if (geofenceInfo.getLastGeofenceInfoShownDate() != null) {
                // TimeUnit.convert truncates, so 2 days and 23 hours counts as 2 and does not
                // notify. A last-shown date in the future gives a negative value and also does not
                // notify.
                long difference = new Date().getTime() - geofenceInfo.getLastGeofenceInfoShownDate().getTime();
                daysAfterLastGeofenceNotification = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
            }
            if (daysAfterLastGeofenceNotification >= MIN_PERIOD_FOR_GEOFENCE_REPEAT_DAYS) {
                showGeofenceNotification(geofenceInfo);
            }
        }
    }

    private void processGeofenceNotAvailableCode() {
        // This does not unregister anything. It only marks the geofences as not added so that
        // reloadGeofencesIfNotAdded will register them again.
        monitoringGeofenceIds.clear();
    }

    private void showGeofenceNotification(IGeofenceInfo geofenceInfo) {
        // When the app is in the foreground, the method returns before the last-shown date is
        // stamped. The next entry can therefore still notify.
        if (getCopApplication().isInForeground()) {
            Log.d(TAG, "Application is in foreground, skipping geofence notification");
            return;
        }
        int id = geofenceInfo.getId();
        IGeofenceInfo.Type type = geofenceInfo.getGeofenceType();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setAutoCancel(true);
        builder.setContentIntent(MainActivity.createPushNewObjectPendingIntent(this, id, objectTypeFromGeofenceType(type)));
        builder.setContentText(geofenceInfo.getGeofenceMessage());
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // The pattern waits 1000 ms and then vibrates for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});

        if (type == IGeofenceInfo.Type.EVENT) {
            builder.setContentTitle(getString(R.string.event_geofence_notification_title));
            notificationManager.notify(NEW_EVENT_PUSH_NOTIFICATION_MIN_ID + id, builder.build());
        } else if (type == IGeofenceInfo.Type.OFFER) {
            builder.setContentTitle(getString(R.string.offer_geofence_notification_title));
            notificationManager.notify(NEW_OFFER_PUSH_NOTIFICATION_MIN_ID + id, builder.build());
        } else if (type == IGeofenceInfo.Type.MEMBER) {
            builder.setContentTitle(getString(R.string.member_geofence_notification_title));
            notificationManager.notify(NEW_MEMBER_PUSH_NOTIFICATION_MIN_ID + id, builder.build());
        } else {
            Log.w(TAG, "unsupported geofence type: " + type);
            return;
        }

        Utils.screenLightUp(this);
        // The date is stored only after a notification has been posted, so the repeat-day check
        // counts from this moment.
        geofenceInfo.setLastGeofenceInfoShownDate(new Date(), getDatabaseHelper());
    }

    private ObjectType objectTypeFromGeofenceType(IGeofenceInfo.Type geofenceType) {
        ObjectType result;
        switch (geofenceType) {
            case EVENT:
                result = ObjectType.EVENT;
                break;
            case MEMBER:
                result = ObjectType.MEMBER;
                break;
            case OFFER:
                result = ObjectType.OFFER;
                break;
            // Any type other than the three known ones throws here.
            default:
                throw new RuntimeException("unsupported geofence type: " + geofenceType);
        }
        return result;
    }

    private CopApplication getCopApplication() {
        return (CopApplication) getApplication();
    }

    /**
     * Suspension and connection failure both stop the service. Its onDestroy then releases any
     * task that is waiting on the latch.
     */
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            servicesStartedCountDownLatch.countDown();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            stopSelf();
        }
    };
    private final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            stopSelf();
        }
    };
    /**
     * Only GEOFENCE_NOT_AVAILABLE is acted on. After any other failure the ids stay in the set, so
     * reloadGeofencesIfNotAdded will not add them again.
     */
    private final ResultCallback<Status> geofenceAddingResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            int statusCode = status.getStatusCode();
            if (statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                processGeofenceNotAvailableCode();
            }
        }
    };

}
