/*
 * Runs the app's main screen: a TabHost with invisible indicators whose sections are switched
 * mainly from a drawer menu, each section backed by one long-lived fragment from mainFragments
 * that is added once and then only hidden or shown. onCreate publishes a data loader and a city
 * resolver on the application object, then opens a tab chosen from the launch intent. Local
 * broadcasts from the notification service update menu badges and hide empty sections. The
 * isActive flag, true between onStart and onStop, gates asynchronous callbacks, and tab switches
 * end in showFragment, which keeps currentTabFragmentTag and the menu selection in step.
 */
package com.zalsanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zalsanix.card.MyCardFragment;
import com.zalsanix.categories.ICategoriesCatalog;
import com.zalsanix.events.CouponDetailsFragment;
import com.zalsanix.events.EventsTabFragment;
import com.zalsanix.events.TicketDetailsFragment;
import com.zalsanix.geofence.GeofencingService;
import com.zalsanix.info.InfoTabFragment;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.location.DefaultCityIdResolver;
import com.zalsanix.map.MapFragment;
import com.zalsanix.members.MemberDetailsFragment;
import com.zalsanix.members.MembersTabFragment;
import com.zalsanix.model.Card;
import com.zalsanix.model.City;
import com.zalsanix.model.Event;
import com.zalsanix.model.Member;
import com.zalsanix.model.Offer;
import com.zalsanix.model.category.Category;
import com.zalsanix.model.taxi.ProviderInfo;
import com.zalsanix.notification.GcmPushSubscriber;
import com.zalsanix.notification.ObjectsAvailabilityNotificationManager;
import com.zalsanix.notification.ObjectsAvailabilityNotificationService;
import com.zalsanix.offers.OfferDetailsFragment;
import com.zalsanix.offers.OffersTabFragment;
import com.zalsanix.persistence.CategoriesEventsCount;
import com.zalsanix.persistence.CityChangeNotifier;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.DefaultDataLoader;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.ObjectsAvailabilityNotificationsLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.ProvidersManager;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.search.SearchTabFragment;
import com.zalsanix.settings.SettingsTabFragment;
import com.zalsanix.taxi.TaxiTabFragment;
import com.zalsanix.utils.BaseFragmentActivity;
import com.zalsanix.utils.DialogUtils;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.YandexMetrica;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements CityIdResolver by delegating every call to the DefaultCityIdResolver built in
 * initializeServices, so code holding this activity can resolve and change the city through it.
 */
public class TabsFragmentActivity extends BaseFragmentActivity
        implements TabHost.OnTabChangeListener, CityIdResolver {

    /**
     * Serves both as the intent extra that supplies the card and as the saved-state key that keeps
     * it across recreation; initializeCard prefers the intent value.
     */
    public static final String CARD_KEY = "card";
    /**
     * Intent actions handled by handleIntent; each one switches to the card tab first and then
     * loads the object whose id arrives in the matching id extra.
     */
    public static final String SHOW_EVENT_ACTION =
            "com.zalsanix.TabsFragmentActivity.SHOW_EVENT_ACTION";
    public static final String SHOW_MEMBER_ACTION =
            "com.zalsanix.TabsFragmentActivity.SHOW_MEMBER_ACTION";
    public static final String SHOW_OFFER_ACTION =
            "com.zalsanix.TabsFragmentActivity.SHOW_OFFER_ACTION";
    /**
     * Id extras are read with a default of -1, and handleIntent skips loading for any value below
     * 0.
     */
    public static final String EVENT_ID_EXTRA =
            "com.zalsanix.TabsFragmentActivity.EVENT_ID_EXTRA";
    public static final String MEMBER_ID_EXTRA =
            "com.zalsanix.TabsFragmentActivity.MEMBER_ID_EXTRA";
    public static final String OFFER_ID_EXTRA =
            "com.zalsanix.TabsFragmentActivity.OFFER_ID_EXTRA";
    /**
     * Opens the catalog tab through the tab history and asks its fragment to show the luxury
     * category.
     */
    public static final String ACTION_SHOW_LUXURY =
            "com.zalsanix.TabsFragmentActivity.ACTION_SHOW_LUXURY";
    /**
     * Boolean extra read only from the launching intent in onCreate; intents delivered later to
     * onNewIntent never show the welcome dialog.
     */
    public static final String IS_FIRST_LAUNCH_EXTRA_KEY = "isFirstLaunch";
    private static final String TAG = "TabsFragmentActivity";
    /**
     * Saved-state key for the ProviderInfo that identifies the chosen taxi provider, written in
     * onSaveInstanceState and read in restoreTaxiProviderState.
     */
    public static final String TAXI_PROVIDER_INFO_FILED = "taxiProviderInfoFiled";
    /**
     * Each tag is used at once as a TabHost tab id, a key in mainFragments, a slide menu entry and
     * the fragment-manager tag searched by fragmentWithTag, so a tag must match across all four.
     */
    public static final String MY_CARD_TAG = "my_card";
    public static final String SEARCH_TAG = "search";
    public static final String CATALOG_TAG = "catalog";
    public static final String OFFERS_TAG = "offers";
    public static final String COUPONS_TAG = "coupons";
    public static final String TICKETS_TAG = "tickets";
    public static final String MAP_TAG = "map";
    public static final String TAXI_TAG = "taxi";
    public static final String SETTINGS_TAG = "settings";
    public static final String INFO_TAG = "info";

    /**
     * Created in initializeServices and shared through the application object; disposed on a
     * background thread in onDestroy.
     */
    private DefaultDataLoader dataLoader;
    /**
     * Needs the executor and the database helper at construction, which is why initializeServices
     * runs before anything that reads the city.
     */
    private CityIdResolver cityIdResolver;
    /**
     * One root fragment per tab, built once; showFragment adds an instance to the fragment manager
     * the first time its tag is shown and afterwards only hides and shows it.
     */
    private final Map<String, Fragment> mainFragments = Maps.newHashMap();
    /**
     * Tag of the fragment last shown by showFragment; it is null until the first showFragment
     * call.
     */
    private String currentTabFragmentTag;
    private TabHost tabHost;
    private DrawerLayout drawerLayout;
    private Card card;
    private SlideMenuAdapter slideMenuAdapter;
    private DatabaseHelper databaseHelper;
    /**
     * Supplies the regular font for the drawer title and the welcome dialog; it must exist before
     * configureSlideMenu runs.
     */
    private UIAttributesFactory uiAttributesFactory;
    /**
     * Single background thread handed to the city resolver; shut down in onDestroy and awaited
     * before the database helper is closed.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Tabs left through showTabByTag, used as a stack that Back pops from the end. Only
     * showTabByTag pushes, so tabs opened from the menu through openTabByTag add no history.
     */
    private final LinkedList<String> previousTabFragmentTags = Lists.newLinkedList();

    /**
     * Built once in onCreate and shown when Back has neither a fragment that handles it nor a
     * previous tab to return to.
     */
    private AlertDialog exitConfirmationDialog;
    /**
     * True between onStart and onStop; asynchronous callbacks check it before touching the UI.
     */
    private boolean isActive;

    /**
     * Stops background notifications in onStart and starts them again in onStop, so they run only
     * while this screen is not visible.
     */
    private ObjectsAvailabilityNotificationManager objectsAvailabilityNotificationManager;

    /**
     * Chosen through the setters; kept with the session so both survive recreation through
     * onSaveInstanceState and restoreTaxiProviderState.
     */
    private Provider taxiProvider;
    private Session taxiSession;

    /**
     * Milliseconds of the last menu availability refresh; it starts at 0, so the first check with
     * a known city always passes the interval test.
     */
    private long lastMenuUpdateTimestamp;

    /**
     * Recomputes the offers badge from the data loader whenever the notification service
     * broadcasts a changed count of new offers.
     */
    private BroadcastReceiver newOffersCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOffersTabBadge();
        }
    };

    /**
     * Recomputes both the coupons and the tickets badge, since a single broadcast covers all event
     * counts.
     */
    private BroadcastReceiver newEventsCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEventsTabBadge();
        }
    };

    /**
     * A missing extra counts as not empty, so the offers item is then shown; a true value hides it
     * and, if it was selected, moves the user to the card tab.
     */
    private BroadcastReceiver offersAreEmptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEmpty = intent.getBooleanExtra(ObjectsAvailabilityNotificationService.IS_EMPTY_EXTRA, false);
            setMenuItemVisibility(OFFERS_TAG, !isEmpty);
        }
    };

    /**
     * Same rule as for offers, applied to the tickets menu item.
     */
    private BroadcastReceiver ticketsAreEmptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEmpty = intent.getBooleanExtra(ObjectsAvailabilityNotificationService.IS_EMPTY_EXTRA, false);
            setMenuItemVisibility(TICKETS_TAG, !isEmpty);
        }
    };

    /**
     * Same rule as for offers, applied to the coupons menu item.
     */
    private BroadcastReceiver couponsAreEmptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEmpty = intent.getBooleanExtra(ObjectsAvailabilityNotificationService.IS_EMPTY_EXTRA, false);
            setMenuItemVisibility(COUPONS_TAG, !isEmpty);
        }
    };

    public Provider getTaxiProvider() {
        return taxiProvider;
    }

    public void setTaxiProvider(Provider taxiProvider) {
        this.taxiProvider = taxiProvider;
    }

    public Session getTaxiSession() {
        return taxiSession;
    }

    public void setTaxiSession(Session taxiSession) {
        this.taxiSession = taxiSession;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the framework from re-creating previously
        // saved fragments, so the instances from initializeFragments are the only ones added; the
        // saved Bundle is still read below for the card and the taxi state.
        super.onCreate(null);

        // Order matters: the loader must exist before initializeFragments and handleIntent use it,
        // the font factory before configureSlideMenu, and the slide menu before any showFragment
        // call, which updates the menu selection.
        initializeServices();
        setContentView(R.layout.fragment_activity_tabs);
        uiAttributesFactory = new UIAttributesFactory(this);
        configureSlideMenu();
        // The card must be set before initializeFragments, which passes it to the card fragment
        // and both event fragments.
        initializeCard(savedInstanceState);
        initializeFragments();
        // The tab-change listener is attached only after all tabs are added, so building the host
        // shows no fragment; the first fragment appears through handleIntent below.
        initializeTabHost();
        exitConfirmationDialog = createExitConfirmationDialog();

        showWelcomeDialogIfRequired();
        // For a plain launch this picks the initial tab from cached counts; for a show action it
        // opens the card tab and starts loading the requested object.
        handleIntent(getIntent());
        registerBroadcastReceivers();
        addCityChangeListener();
        setupAppRate();
        // Runs after the UI is built; the provider is looked up from the saved ProviderInfo and
        // its session is read from the same Bundle.
        restoreTaxiProviderState(savedInstanceState);
        subscribeToPushNotifications();

        // Created at the end of onCreate, which still precedes onStart, the first place that uses
        // it.
        objectsAvailabilityNotificationManager = new ObjectsAvailabilityNotificationManager(this);
    }

    /**
     * Does nothing on a fresh start. The Optional from ProvidersManager is iterated as a set of
     * zero or one element, so when no provider matches the saved info both fields stay unchanged.
     */
    private void restoreTaxiProviderState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ProviderInfo providerInfo = savedInstanceState.getParcelable(TAXI_PROVIDER_INFO_FILED);
            for (Provider provider : ProvidersManager.getProvider(providerInfo, this).asSet()) {
                taxiProvider = provider;
                taxiSession = provider.restoreSession(savedInstanceState);
            }
        }
    }

    /**
     * Opens the first section that has content, in priority order coupons, tickets, offers, using
     * the same counts that feed the menu badges. Example: 0 coupons and 3 tickets opens the
     * tickets tab with a cleared back stack. With all three at 0, only the card tab case below can
     * show anything.
     */
    private void showInitialFragment() {
        if (dataLoader.getCategoriesEventsCount().getItemsCountForCategory(Category.Type.COUPON.getValue()) > 0) {
            openTabByTag(COUPONS_TAG, true);
        } else if (dataLoader.getCategoriesEventsCount().getItemsCountForCategory(Category.Type.TICKET.getValue()) > 0) {
            openTabByTag(TICKETS_TAG, true);
        } else if (dataLoader.getCategoriesOffersCount().getTotalItemsCount() > 0) {
            openTabByTag(OFFERS_TAG, true);
        } else if (tabHost.getCurrentTabTag().equals(MY_CARD_TAG)) {
            showFragment(MY_CARD_TAG);
        }
    }

    /**
     * Throttled refresh that runs only when a city id is known and at least
     * slide_menu_refresh_interval_minutes have passed. Example: with an interval of 5 the
     * threshold is 60 * 1000 * 5 = 300000 ms, so a resume 4 minutes after the last refresh does
     * nothing.
     */
    private void updateSlideMenuItemsIfRequired() {
        Optional<Integer> cityId = cityIdResolver.getCityId();
        if (cityId.isPresent()
                && (System.currentTimeMillis() - lastMenuUpdateTimestamp)
                >= 60 * 1000 * getResources().getInteger(R.integer.slide_menu_refresh_interval_minutes)) {

            // The timestamp is set before the asynchronous checks start, so a failing check still
            // waits a full interval before the next attempt.
            lastMenuUpdateTimestamp = System.currentTimeMillis();
            dataLoader.checkObjectsAvailability(cityId.get(),
                    new ObjectsAvailabilityNotificationsLoader.ObjectsAvailabilityLoadingCompletionCallback() {
                        @Override
                        public void loadingCompleted(final boolean fromCache, final boolean haveOffers, final boolean haveCoupons,
                                                     final boolean haveTickets) {
                            // The result is posted to the main looper so the menu changes run on
                            // the UI thread, and they are skipped if the activity has stopped by
                            // the time the post runs.
                            final Handler handler = new Handler(TabsFragmentActivity.this.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isActive) {
                                        setMenuItemVisibility(OFFERS_TAG, haveOffers);
                                        setMenuItemVisibility(COUPONS_TAG, haveCoupons);
                                        setMenuItemVisibility(TICKETS_TAG, haveTickets);
                                    }
                                }
                            });
                        }

                        @Override
                        public void loadingFailed(Exception ex) {
                            Log.e(TAG, "failed to check objects availability", ex);
                        }
                    });

            // Taxi availability is checked on the same schedule through its own server call.
            updateTaxiMenuItemVisibility();

            // Asks the notification service to recount new offers and events; the receivers
            // registered in registerBroadcastReceivers handle the service's count and emptiness
            // broadcasts.
            Intent updateIntent = new Intent(this, ObjectsAvailabilityNotificationService.class);
            updateIntent.setAction(ObjectsAvailabilityNotificationService.UPDATE_NEW_OFFERS_AND_EVENTS_COUNT_ACTION);
            startService(updateIntent);
        }
    }

    private void updateTaxiMenuItemVisibility() {
        // Taxi stays hidden until the server confirms it for the current city. It also stays
        // hidden when no city is known or the check fails. Only while the user is on the taxi tab
        // is it not hidden beforehand, so that only a negative answer moves the user away.
        if (!slideMenuAdapter.getSelection().equals(TAXI_TAG)) {
            // Hiding here does not move the user, because the item is not the current selection.
            setMenuItemVisibility(TAXI_TAG, false);
        }

        Optional<Integer> cityId = cityIdResolver.getCityId();
        if (cityId.isPresent()) {
            dataLoader.checkTaxiAvailability(cityId.get(), new CompletionCallback<Boolean>() {
                @Override
                public void loadingCompleted(final Boolean result, boolean fromServer) {
                    Handler handler = new Handler(TabsFragmentActivity.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread; a false result while taxi is selected sends
                            // the user to the card tab through setMenuItemVisibility.
                            setMenuItemVisibility(TAXI_TAG, result);
                        }
                    });
                }

                @Override
                public void loadingFailed(Exception exception) {
                    Log.e(TAG, "failed to check taxi availability", exception);
                }
            });
        }
    }

    /**
     * Hiding the item that is currently selected first opens the card tab with a cleared back
     * stack, so the user is never left in a section missing from the menu; showing an item, or
     * hiding an unselected one, only updates the adapter.
     */
    private void setMenuItemVisibility(String tag, boolean visible) {
        if (!visible && slideMenuAdapter.getSelection().equals(tag)) {
            openTabByTag(MY_CARD_TAG, true);
        }

        slideMenuAdapter.setItemVisibility(tag, visible);
    }

    /**
     * Items are added in display order; clicks map a list position back to its tag through
     * getTagByPosition.
     */
    private void configureSlideMenu() {
        TextView drawerTitleTextView = (TextView) findViewById(R.id.drawerTitleBar);
        drawerTitleTextView.setTypeface(uiAttributesFactory.createRegularFont());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        slideMenuAdapter = new SlideMenuAdapter(this, uiAttributesFactory);
        slideMenuAdapter.add(MY_CARD_TAG, R.drawable.menu_mycard, R.drawable.menu_mycard_selected,
                R.string.card_menu_item_text);
        slideMenuAdapter.add(SEARCH_TAG, R.drawable.menu_search, R.drawable.menu_search_selected,
                R.string.search_menu_item_text);
        slideMenuAdapter.add(CATALOG_TAG, R.drawable.menu_catalog, R.drawable.menu_catalog_selected,
                R.string.catalog_menu_item_text);
        slideMenuAdapter.add(TICKETS_TAG, R.drawable.menu_ticket, R.drawable.menu_ticket_selected,
                R.string.tickets_menu_item_text);
        slideMenuAdapter.add(TAXI_TAG, R.drawable.menu_taxi, R.drawable.menu_taxi_selected,
                R.string.taxi_menu_item_text);
        slideMenuAdapter.add(OFFERS_TAG, R.drawable.menu_offer, R.drawable.menu_offer_selected,
                R.string.offers_menu_item_text);
        slideMenuAdapter.add(COUPONS_TAG, R.drawable.menu_coupon, R.drawable.menu_coupon_selected,
                R.string.coupons_menu_item_text);
        slideMenuAdapter.add(MAP_TAG, R.drawable.menu_map, R.drawable.menu_map_selected,
                R.string.map_menu_item_text);
        slideMenuAdapter.add(SETTINGS_TAG, R.drawable.menu_settings, R.drawable.menu_settings_selected,
                R.string.settings_menu_item_text);
        slideMenuAdapter.add(INFO_TAG, R.drawable.menu_info, R.drawable.menu_info_selected,
                R.string.info_menu_item_text);
        ListView menuList = (ListView) findViewById(R.id.menuList);
        menuList.setAdapter(slideMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                TabsFragmentActivity.this.onMenuItemClick(position);
            }
        });
    }

    /**
     * The tab switch waits until the drawer has fully closed: a one-shot listener opens the tab in
     * onDrawerClosed and then removes itself, so later closes trigger nothing. A second click
     * before the drawer closes replaces the listener, so only the last clicked position is opened.
     */
    private void onMenuItemClick(final int position) {
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                String tag = slideMenuAdapter.getTagByPosition(position);
                // Every section except taxi returns to its root screen; the taxi tab keeps
                // whatever screens it had stacked.
                openTabByTag(tag, !tag.equals(TAXI_TAG));
                drawerLayout.setDrawerListener(null);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        drawerLayout.closeDrawers();
    }

    /**
     * A city change returns the current tab to its root with animation, resets the new-object
     * counts in the notification service and checks taxi availability for the new city.
     */
    private void addCityChangeListener() {
        CityChangeNotifier cityChangeNotifier = getCityChangeNotifier();
        cityChangeNotifier.addCityChangeListener(new CityChangeNotifier.CityChangeListener() {
            @Override
            public void onCityChanged() {
                clearBackStackIfAvailable(fragmentWithTag(getCurrentTabFragmentTag()), true);
                resetNewObjectsCountAndUpdateAvailability();
                updateTaxiMenuItemVisibility();
            }
        });
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app process reach
     * them; onDestroy unregisters the same five receivers.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(newOffersCountChangedReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.NEW_OFFERS_COUNT_CHANGED_BROADCAST_ACTION));
        localBroadcastManager.registerReceiver(newEventsCountChangedReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.NEW_EVENTS_COUNT_CHANGED_BROADCAST_ACTION));
        localBroadcastManager.registerReceiver(offersAreEmptyReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.OFFERS_ARE_EMPTY_BROADCAST_ACTION));

        localBroadcastManager.registerReceiver(ticketsAreEmptyReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.TICKETS_ARE_EMPTY_BROADCAST_ACTION));

        localBroadcastManager.registerReceiver(couponsAreEmptyReceiver,
                new IntentFilter(ObjectsAvailabilityNotificationService.COUPONS_ARE_EMPTY_BROADCAST_ACTION));
    }

    /**
     * The service resets its counts and re-checks availability; results come back through the
     * broadcast receivers.
     */
    private void resetNewObjectsCountAndUpdateAvailability() {
        Intent resetIntent = new Intent(this, ObjectsAvailabilityNotificationService.class);
        resetIntent.setAction(ObjectsAvailabilityNotificationService.RESET_NEW_OBJECTS_COUNT_AND_UPDATE_AVAILABILITY_ACTION);
        startService(resetIntent);
    }

    /**
     * The card from the launching intent wins; the saved card is used only when the intent carries
     * none. With neither, checkNotNull throws a NullPointerException and onCreate stops.
     */
    private void initializeCard(Bundle savedInstanceState) {
        card = (Card) getIntent().getSerializableExtra(CARD_KEY);
        if (savedInstanceState != null) {
            Card savedCard = (Card) savedInstanceState.getSerializable(CARD_KEY);
            if (card == null) {
                card = savedCard;
            }
        }
        Preconditions.checkNotNull(card, "failed to initialize card");
    }

    /**
     * The loader and resolver are published on the application object, where reloadCard and
     * subscribeToPushNotifications read the loader back; getHelper opens the database helper here
     * on its first call.
     */
    private void initializeServices() {
        SharedPreferences sharedPreferences = Utils.getDefaultSharedPreferences(this);
        dataLoader = new DefaultDataLoader(this, sharedPreferences);
        cityIdResolver = new DefaultCityIdResolver(this, executorService, sharedPreferences, getHelper());
        CopApplication application = (CopApplication) getApplication();
        application.setDataLoader(dataLoader);
        application.setCityIdResolver(cityIdResolver);
        startGeofencingService();
    }

    /**
     * Asks the geofencing service to reload its geofences on every creation of this activity.
     */
    private void startGeofencingService() {
        Intent intent = new Intent(this, GeofencingService.class);
        intent.setAction(GeofencingService.RELOAD_GEOFENCES_ACTION);
        startService(intent);
    }

    /**
     * Saves the card and, when a taxi provider is set, its code name and logo id as a ProviderInfo
     * that restoreTaxiProviderState uses to find the provider again; a session is saved only
     * together with a provider.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(CARD_KEY, card);

        if (taxiProvider != null) {
            ProviderSettings providerSettings = taxiProvider.getSettings();
            ProviderInfo providerInfo = new ProviderInfo();
            providerInfo.setCodeName(providerSettings.getCodeName());
            providerInfo.setLogoId(providerSettings.getLogoImageId());
            outState.putParcelable(TAXI_PROVIDER_INFO_FILED, providerInfo);

            if (taxiSession != null) {
                taxiProvider.saveSession(outState, taxiSession);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Each show action first moves to the card tab, so the user waits there while the object loads
     * and stays there if loading fails or the object belongs to another city.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_SHOW_LUXURY.equals(action)) {
            showLuxuryCategory();
        } else if (SHOW_EVENT_ACTION.equals(action)) {
            openTabByTag(MY_CARD_TAG, true);
            int eventId = intent.getIntExtra(EVENT_ID_EXTRA, -1);
            if (eventId > -1) {
                showEvent(eventId);
            }
        } else if (SHOW_OFFER_ACTION.equals(action)) {
            openTabByTag(MY_CARD_TAG, true);
            int offerId = intent.getIntExtra(OFFER_ID_EXTRA, -1);
            if (offerId > -1) {
                showOffer(offerId);
            }
        } else if (SHOW_MEMBER_ACTION.equals(action)) {
            openTabByTag(MY_CARD_TAG, true);
            int memberId = intent.getIntExtra(MEMBER_ID_EXTRA, -1);
            if (memberId > -1) {
                showMember(memberId);
            }
        } else {
            // Any other action, including a plain launcher start, selects the initial tab from the
            // cached counts.
            showInitialFragment();
        }
    }

    /**
     * showTabByTag records the current tab, so Back returns to it. When the tab changes,
     * showFragment executes its transaction at once, so the catalog fragment is attached before
     * its showLuxuryCategory runs; the cast relies on initializeFragments creating a
     * MembersTabFragment for this tag.
     */
    private void showLuxuryCategory() {
        showTabByTag(CATALOG_TAG);

        MembersTabFragment categoriesFragment = (MembersTabFragment) mainFragments.get(CATALOG_TAG);
        categoriesFragment.showLuxuryCategory();
    }

    /**
     * Each resume may refresh menu visibility, subject to the interval throttle in
     * updateSlideMenuItemsIfRequired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);

        VKUIHelper.onResume(this);
        updateSlideMenuItemsIfRequired();
    }

    @Override
    protected void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }

    /**
     * Results are forwarded to the VK SDK helper so its login flows can complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void openSlideMenu() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Tapping the dialog content or outside it cancels the dialog; nothing else records that it
     * was shown.
     */
    private void showWelcomeDialogIfRequired() {
        final boolean isFirstLaunch = getIntent().getBooleanExtra(IS_FIRST_LAUNCH_EXTRA_KEY, false);
        if (isFirstLaunch) {
            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.view_welcome_dialog);
            dialog.findViewById(R.id.contentView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            TextView htmlTextView = (TextView) dialog.findViewById(R.id.dialogText);
            htmlTextView.setTypeface(uiAttributesFactory.createRegularFont());
            htmlTextView.setText(getResources().getString(R.string.welcome_dialog_text));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Chain run on every onStart: load cities, then resolve the city id, then refresh menu
     * visibility and preload all categories for that city. Each step checks isActive, so a stop
     * during loading ends the chain at the next step.
     */
    private void startCitiesLoading() {
        dataLoader.loadCities(new UiCompletionCallback<List<City>>(this) {
            @Override
            protected void uiLoadingCompleted(List<City> result) {
                if (isActive) {
                    cityIdResolver.resolveCityId(new Callback() {
                        @Override
                        public void onCityIdResolved(final Integer cityId) {
                            if (isActive) {
                                updateSlideMenuItemsIfRequired();
                                dataLoader.loadAllCategories(cityId, Utils.getCardNumber(TabsFragmentActivity.this),
                                        new CompletionCallback<Void>() {

                                            @Override
                                            public void loadingCompleted(Void result, boolean fromServer) {
                                                Log.d(TAG, "categories, members and events were preloaded");
                                            }

                                            @Override
                                            public void loadingFailed(Exception exception) {
                                                Log.e(TAG, "categories, members and events preloading failed", exception);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onCityIdResolvingFailed() {
                            Log.e(TAG, "city resolving failed");
                        }
                    });
                }
            }

            @Override
            protected void uiLoadingFailed(Exception ex) {
                Log.e(TAG, "cities preloading failed", ex);
            }
        });
    }

    /**
     * Each tab gets exactly one root fragment; the tickets and coupons tabs share
     * EventsTabFragment and differ only in category type.
     */
    private void initializeFragments() {
        mainFragments.put(MY_CARD_TAG, new MyCardFragment(card, dataLoader, getHelper()));
        mainFragments.put(CATALOG_TAG, new MembersTabFragment(getHelper()));
        mainFragments.put(OFFERS_TAG, new OffersTabFragment(getHelper()));
        mainFragments.put(TICKETS_TAG, new EventsTabFragment(Category.Type.TICKET, card));
        mainFragments.put(COUPONS_TAG, new EventsTabFragment(Category.Type.COUPON, card));
        mainFragments.put(MAP_TAG, new MapFragment(this, dataLoader));
        mainFragments.put(TAXI_TAG, new TaxiTabFragment());
        mainFragments.put(SETTINGS_TAG, new SettingsTabFragment());
        mainFragments.put(INFO_TAG, new InfoTabFragment());
        mainFragments.put(SEARCH_TAG, new SearchTabFragment());
    }

    /**
     * Tabs use empty indicator views and the shared tabcontent container, so the TabHost only
     * tracks the current tag; the drawer menu is the visible navigation and showFragment places
     * the fragments in realtabcontent.
     */
    private void initializeTabHost() {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabSpec tabSpec = tabHost.newTabSpec(MY_CARD_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(CATALOG_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(OFFERS_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TICKETS_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(COUPONS_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(MAP_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAXI_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(SETTINGS_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(INFO_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(SEARCH_TAG).setIndicator(new View(this));
        tabSpec.setContent(android.R.id.tabcontent);
        tabHost.addTab(tabSpec);

        tabHost.setOnTabChangedListener(this);
    }

    /**
     * When the tab is already current, TabHost fires no change event, so the fragment is shown
     * directly, after an animated return to its root if clearBackStack is set. Otherwise
     * setCurrentTabByTag triggers onTabChanged, which shows the fragment synchronously; its stack
     * is then reset without animation when asked or when empty, and a catalog fragment may open
     * its category when it has only one.
     */
    private void openTabByTag(String tag, boolean clearBackStack) {
        if (tabHost.getCurrentTabTag() != null && tabHost.getCurrentTabTag().equals(tag)) {
            if (clearBackStack) {
                clearBackStackIfAvailable(fragmentWithTag(getCurrentTabFragmentTag()), true);
            }
            showFragment(tag);
        } else {
            tabHost.setCurrentTabByTag(tag);
            Fragment fragment = fragmentWithTag(getCurrentTabFragmentTag());
            if (fragment instanceof BackNavigationFragmentManager) {
                BackNavigationFragmentManager backNavigationTabFragment =
                        (BackNavigationFragmentManager) fragment;
                if (backNavigationTabFragment.hasEmptyBackStack() || clearBackStack) {
                    clearBackStackIfAvailable(fragment, false);
                }
            }
            if (fragment instanceof ICategoriesCatalog) {
                (((ICategoriesCatalog) fragment)).openCategoryIfSingle();
            }
        }
    }

    /**
     * Called by TabHost on each actual tab change, including those made by setCurrentTabByTag in
     * this class.
     */
    public void onTabChanged(String tabId) {
        showFragment(tabId);
    }

    /**
     * Back is handled in order: close an open drawer, let the current fragment handle it, return
     * to the tab recorded by showTabByTag, and finally ask for exit confirmation.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            boolean backPressWasHandled = false;
            Fragment fragment = fragmentWithTag(getCurrentTabFragmentTag());
            if (fragment instanceof BackButtonHandler) {
                backPressWasHandled = ((BackButtonHandler) fragment).onBackButtonPressed();
            }

            if (!backPressWasHandled) {
                if (!showPreviousTab()) {
                    exitConfirmationDialog.show();
                }
            }
        }
    }

    private boolean canShowPreviousTab() {
        return !previousTabFragmentTags.isEmpty();
    }

    /**
     * Switching through setCurrentTabByTag lets onTabChanged show the fragment; the popped tag is
     * not pushed back, so repeated Back presses walk the history down to empty.
     */
    private boolean showPreviousTab() {
        boolean result = false;
        if (canShowPreviousTab()) {
            tabHost.setCurrentTabByTag(previousTabFragmentTags.removeLast());
            result = true;
        }
        return result;
    }

    /**
     * Hides the fragment of the current tag and shows the requested one, adding its mainFragments
     * instance under the tag on first use. Pending transactions run immediately so callers can use
     * the fragment right after this returns. commitAllowingStateLoss lets the switch run even
     * after state was saved, at the cost of losing it if the activity is recreated.
     */
    private void showFragment(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = fragmentWithTag(getCurrentTabFragmentTag());
        if (fragment != null) {
            ft.hide(fragment);
        }
        fragment = fragmentWithTag(tag);
        if (fragment == null) {
            ft.add(R.id.realtabcontent, mainFragments.get(tag), tag);
        } else {
            ft.show(fragment);
        }

        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        setCurrentTabFragmentTag(tag);

        slideMenuAdapter.setSelection(tag);
    }

    /**
     * Fragments with their own stack go back to their root; fragments that only handle Back get
     * one simulated Back press instead; any other fragment is left as it is.
     */
    private void clearBackStackIfAvailable(Fragment fragment, boolean animated) {
        if (fragment instanceof BackNavigationFragmentManager) {
            ((BackNavigationFragmentManager) fragment).goToRoot(animated);
        } else if (fragment instanceof BackButtonHandler) {
            ((BackButtonHandler) fragment).onBackButtonPressed();
        }
    }

    /**
     * Looks in the fragment manager, not mainFragments, so it finds a fragment only after
     * showFragment has added it.
     */
    private Fragment fragmentWithTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String getCurrentTabFragmentTag() {
        return currentTabFragmentTag;
    }

    private void setCurrentTabFragmentTag(String currentTabFragmentTag) {
        this.currentTabFragmentTag = currentTabFragmentTag;
    }

    /**
     * Lazily obtains the ORMLite helper through OpenHelperManager; onDestroy later replaces the
     * field with the result of Utils.closeDatabaseHelper.
     */
    protected DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Yes finishes the activity; No only dismisses the dialog and leaves the current tab
     * unchanged.
     */
    private AlertDialog createExitConfirmationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.exit_confirmation_text);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TabsFragmentActivity.this.finish();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached first so no tab change during teardown runs showFragment.
        tabHost.setOnTabChangedListener(null);

        VKUIHelper.onDestroy(this);

        // The executor stops taking new tasks and the loader is disposed before waiting. The
        // database helper is closed only after queued tasks have had up to 30 seconds to finish,
        // so they do not run against a closed database. The waits run on a background thread, so
        // they do not block the main thread.
        executorService.shutdown();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataLoader.dispose();
                waitForExecutorShutdown();
                databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
            }
        }).start();

        // Removes the same five receivers that registerBroadcastReceivers added.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(newOffersCountChangedReceiver);
        localBroadcastManager.unregisterReceiver(newEventsCountChangedReceiver);
        localBroadcastManager.unregisterReceiver(offersAreEmptyReceiver);
        localBroadcastManager.unregisterReceiver(couponsAreEmptyReceiver);
        localBroadcastManager.unregisterReceiver(ticketsAreEmptyReceiver);
    }

    /**
     * Blocks the background thread for up to 30 seconds; the outcome only changes the log message,
     * and an interrupt ends the wait early, after which the database helper is still closed.
     */
    private void waitForExecutorShutdown() {
        try {
            boolean terminated = executorService.awaitTermination(30, TimeUnit.SECONDS);
            if (terminated) {
                Log.d(TAG, "loading tasks were completed before termination");
            } else {
                Log.d(TAG, "failed to complete loading tasks before termination");
            }
        } catch (InterruptedException ex) {
        }
    }


    /**
     * The four CityIdResolver methods all forward to the resolver created in initializeServices.
     */
    @Override
    public void resolveCityId(Callback callback) {
        cityIdResolver.resolveCityId(callback);
    }

    @Override
    public Optional<Integer> getCityId() {
        return cityIdResolver.getCityId();
    }

    @Override
    public void setCityId(Integer cityId) {
        cityIdResolver.setCityId(cityId);
    }

    @Override
    public CityChangeNotifier getCityChangeNotifier() {
        return cityIdResolver.getCityChangeNotifier();
    }

    /**
     * Pushes the current tab onto the history before switching. Example: from the card tab,
     * showLuxuryCategory leaves the history as [my_card]; Back pops it and the card tab is shown
     * again.
     */
    private void showTabByTag(String tag) {
        previousTabFragmentTags.addLast(tabHost.getCurrentTabTag());
        tabHost.setCurrentTabByTag(tag);
    }

    /**
     * On the current tab the fragment is pushed with animation and clearTop onto the existing
     * stack; on another tab the tab is entered through the history and the fragment is added
     * without animation.
     */
    public void showAsInitialFragmentOnAnotherTab(String tag, Fragment fragment) {
        boolean showingTheSameTab = getCurrentTabFragmentTag().equals(tag);
        showTabWithInitialFragment(tag, fragment, showingTheSameTab,
                !showingTheSameTab, true);
    }

    /**
     * Enters the tab through the history and adds the fragment without animation.
     */
    public void showTabWithInitialFragment(String tag, Fragment fragment) {
        showTabWithInitialFragment(tag, fragment, false, true,
                false);
    }

    /**
     * The tab's root fragment must manage its own back navigation, or checkArgument throws
     * IllegalArgumentException. With clearBackStack the tab is entered through showTabByTag and
     * addFragment is used; without it openTabByTag keeps the tab's stack and pushFragment places
     * the fragment on top, honouring clearTop.
     */
    public void showTabWithInitialFragment(String tag, Fragment fragment, boolean animated,
                                           boolean clearBackStack, boolean clearTop) {
        Fragment taskFragment = mainFragments.get(tag);
        Preconditions.checkArgument(taskFragment instanceof BackNavigationFragmentManager);

        BackNavigationFragmentManager backNavigationFragment = (BackNavigationFragmentManager) taskFragment;
        if (clearBackStack) {
            showTabByTag(tag);
            backNavigationFragment.addFragment(fragment, animated);
        } else {
            openTabByTag(tag, false);
            backNavigationFragment.pushFragment(fragment, animated, clearTop);
        }
    }

    /**
     * A progress dialog covers the load made with the card number. Details open only when the
     * event belongs to the current city; otherwise the user stays on the card tab with no message.
     * Coupons open on the coupons tab, posters and tickets share the tickets tab, and any other
     * type throws the exception its type supplies. A null event or a failure shows an alert while
     * active.
     */
    private void showEvent(int eventId) {
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.please_wait), getString(R.string.event_loading));
        dataLoader.loadEvent(eventId, card.getNumber(),
                new UiCompletionCallback<Event>(this) {
                    @Override
                    protected void uiLoadingCompleted(Event event) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (isActive) {
                            if (event != null) {
                                Optional<Integer> cityId = getCityId();
                                // equals compares the boxed values, and an unknown current city
                                // also skips the details.
                                if (cityId.isPresent() && cityId.get().equals(event.getCityId())) {
                                    switch (event.getType()) {
                                        case COUPON:
                                            showTabWithInitialFragment(
                                                    TabsFragmentActivity.COUPONS_TAG,
                                                    new CouponDetailsFragment(event, NavigationSource.NOTIFICATION),
                                                    false, false, false);
                                            break;
                                        case POSTER:
                                        case TICKET:
                                            showTabWithInitialFragment(
                                                    TICKETS_TAG,
                                                    new TicketDetailsFragment(event, NavigationSource.NOTIFICATION),
                                                    false, false, false);
                                            break;
                                        default:
                                            throw event.getType().newUnsupportedEventTypeException();
                                    }
                                }
                            } else {
                                onEventLoadingFailed();
                            }
                        }

                    }

                    @Override
                    protected void uiLoadingFailed(Exception ex) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (isActive) {
                            onEventLoadingFailed();
                        }

                    }

                    private void onEventLoadingFailed() {
                        DialogUtils.showAlertDialog(TabsFragmentActivity.this,
                                getString(R.string.load_event_error_message_title),
                                getString(R.string.load_event_error_message_text));
                    }
                });
    }

    /**
     * Same flow as showEvent, without the card number: an offer from the current city opens
     * OfferDetailsFragment on the offers tab.
     */
    private void showOffer(int offerId) {
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.please_wait), getString(R.string.offer_loading));
        dataLoader.loadOffer(offerId,
                new UiCompletionCallback<Offer>(this) {
                    @Override
                    protected void uiLoadingCompleted(Offer result) {
                        progressDialog.dismiss();
                        if (isActive) {
                            if (result != null) {
                                Optional<Integer> cityId = getCityId();
                                if (cityId.isPresent() && cityId.get().equals(result.getCityId())) {
                                    showTabWithInitialFragment(
                                            TabsFragmentActivity.OFFERS_TAG,
                                            new OfferDetailsFragment(result, NavigationSource.NOTIFICATION),
                                            false, false, false);
                                }
                            } else {
                                onOfferLoadingFailed();
                            }
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception exception) {
                        progressDialog.dismiss();

                        if (isActive) {
                            onOfferLoadingFailed();
                        }
                    }

                    private void onOfferLoadingFailed() {
                        DialogUtils.showAlertDialog(TabsFragmentActivity.this,
                                getString(R.string.load_offer_error_message_title),
                                getString(R.string.load_offer_error_message_text));
                    }
                }
        );
    }

    /**
     * Same flow for members, using the card number from Utils; the member opens on the catalog tab
     * with no category preselected, and the city check uses the member's city object.
     */
    private void showMember(int memberId) {
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.please_wait), getString(R.string.member_loading));
        dataLoader.loadMember(memberId, Utils.getCardNumber(TabsFragmentActivity.this),
                new UiCompletionCallback<Member>(this) {
                    @Override
                    protected void uiLoadingCompleted(Member result) {
                        progressDialog.dismiss();
                        if (isActive) {
                            if (result != null) {
                                Optional<Integer> cityId = getCityId();
                                if (cityId.isPresent() && cityId.get().equals(result.getCity().getId())) {
                                    showTabWithInitialFragment(
                                            TabsFragmentActivity.CATALOG_TAG,
                                            new MemberDetailsFragment(result,
                                                    result.getCity().getId(), Optional.<Category>absent(), NavigationSource.NOTIFICATION),
                                            false, false, false);
                                }
                            } else {
                                onMemberLoadingFailed();
                            }
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception exception) {
                        progressDialog.dismiss();
                        if (isActive) {
                            onMemberLoadingFailed();
                        }
                    }

                    private void onMemberLoadingFailed() {
                        DialogUtils.showAlertDialog(TabsFragmentActivity.this,
                                getString(R.string.load_member_error_message_title),
                                getString(R.string.load_member_error_message_text));
                    }
                }
        );

    }

    /**
     * Marks the activity active before starting asynchronous loads so their callbacks pass the
     * isActive checks; background notifications stay off while the screen is visible, and badges
     * are recomputed from the data loader's current counts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        isActive = true;
        objectsAvailabilityNotificationManager.stopBackgroundNotifications();

        startCitiesLoading();
        updateOffersTabBadge();
        updateEventsTabBadge();
    }

    /**
     * Example: a total of 7 new offers shows the badge "7"; a total of 0 hides it.
     */
    private void updateOffersTabBadge() {
        Integer newOffersCount = dataLoader.getCategoriesOffersCount().getTotalItemsCount();
        if (newOffersCount > 0) {
            slideMenuAdapter.showBadge(OFFERS_TAG, newOffersCount.toString());
        } else {
            slideMenuAdapter.hideBadge(OFFERS_TAG);
        }
    }

    /**
     * Coupons and tickets get separate badges from per-category counts keyed by the category type
     * value; the same counts decide the initial tab in showInitialFragment.
     */
    private void updateEventsTabBadge() {
        CategoriesEventsCount categoriesEventsCount = dataLoader.getCategoriesEventsCount();

        int newCouponsCount = categoriesEventsCount.getItemsCountForCategory(Category.Type.COUPON.getValue());
        if (newCouponsCount > 0) {
            slideMenuAdapter.showBadge(COUPONS_TAG, Integer.toString(newCouponsCount));
        } else {
            slideMenuAdapter.hideBadge(COUPONS_TAG);
        }

        int newTicketsCount = categoriesEventsCount.getItemsCountForCategory(Category.Type.TICKET.getValue());
        if (newTicketsCount > 0) {
            slideMenuAdapter.showBadge(TICKETS_TAG, Integer.toString(newTicketsCount));
        } else {
            slideMenuAdapter.hideBadge(TICKETS_TAG);
        }
    }

    /**
     * Tells the notification service which offers to reset; the collection is copied into an
     * ArrayList because the intent extra accepts only that type.
     */
    public void resetNewOfferIds(Collection<Integer> offerIds) {
        Intent resetIntent = new Intent(this, ObjectsAvailabilityNotificationService.class);
        resetIntent.setAction(ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_ACTION);
        resetIntent.putIntegerArrayListExtra(ObjectsAvailabilityNotificationService.RESET_NEW_OFFERS_OFFER_IDS_EXTRA,
                new ArrayList<>(offerIds));
        startService(resetIntent);
    }

    /**
     * Same as resetNewOfferIds for event ids, using the events action and extra.
     */
    public void resetNewEventIds(Collection<Integer> eventIds) {
        Intent resetIntent = new Intent(this, ObjectsAvailabilityNotificationService.class);
        resetIntent.setAction(ObjectsAvailabilityNotificationService.RESET_NEW_EVENTS_ACTION);
        resetIntent.putIntegerArrayListExtra(ObjectsAvailabilityNotificationService.RESET_NEW_EVENTS_EVENT_IDS_EXTRA,
                new ArrayList<>(eventIds));
        startService(resetIntent);
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so callbacks arriving after this skip UI work; background
        // notifications resume while the screen is not visible.
        isActive = false;

        objectsAvailabilityNotificationManager.startBackgroundNotifications();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only when returning from a stop, not on first creation.
        reloadCard();
    }

    /**
     * Loads the card through the application's loader; both callbacks are empty, so the result is
     * not applied to the card field here.
     */
    private void reloadCard() {
        CopApplication app = (CopApplication) getApplication();
        app.getDataLoader().loadCard(new CompletionCallback<Card>() {
            @Override
            public void loadingCompleted(Card result, boolean fromServer) {
            }

            @Override
            public void loadingFailed(Exception ex) {
            }
        });
    }

    /**
     * Thresholds come from integer resources; monitor() records this launch before
     * showRateDialogIfMeetsConditions decides whether to prompt.
     */
    private void setupAppRate() {
        AppRate.with(this)
                .setInstallDays(getResources().getInteger(R.integer.app_rate_install_days))
                .setLaunchTimes(getResources().getInteger(R.integer.app_rate_launch_times))
                .setRemindInterval(getResources().getInteger(R.integer.app_rate_remind_interval_days))
                .setShowNeutralButton(true)
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Shows the keyboard only when the requesting fragment is the visible screen of the current
     * tab, so a fragment on a hidden tab or lower in a stack cannot raise it.
     */
    public void openKeyboardForFragment(Fragment fragment, EditText view) {
        Fragment currentTabFragment = fragmentWithTag(getCurrentTabFragmentTag());
        if (currentTabFragment instanceof BackNavigationFragment) {
            BackNavigationFragment backNavigationTabFragment = (BackNavigationFragment) currentTabFragment;
            if (backNavigationTabFragment.getCurrentFragment() == fragment) {
                KeyboardUtils.showKeyboard(view);
            }
        }
    }

    /**
     * Uses the loader published on the application object by initializeServices, which is the same
     * instance as the dataLoader field.
     */
    private void subscribeToPushNotifications() {
        CopApplication application = (CopApplication) getApplication();
        IDataLoader dataLoader = application.getDataLoader();
        GcmPushSubscriber pushSubscriber = new GcmPushSubscriber(this, dataLoader);
        pushSubscriber.subscribe();
    }


}
