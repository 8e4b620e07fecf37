/*
 * Lets the user set one taxi route endpoint, made of a street object, a house and a porch, on a
 * screen with a Yandex map. onCreateView reads the arguments that newInstance stored, then finds,
 * configures and refreshes the views before attaching listeners. The address can change through
 * map taps, location updates when autodetect is on, the delete-house button, or broadcasts from
 * the street and house picker fragments that this screen pushes onto the tab stack. Each change
 * updates the address field and calls refreshViews. Finishing sends ADDRESS_CHANGED_ACTION with
 * the address and route, then goes back.
 */
package com.zalsanix.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.BackButtonListener;
import com.zalsanix.R;
import com.zalsanix.TitleBar;
import com.zalsanix.location.CityIdResolver;
import com.zalsanix.model.City;
import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.utils.KeyboardUtils;
import com.zalsanix.utils.UIAttributesFactory;
import com.google.common.base.Optional;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class EditAddressFragment extends BaseTaxiFragment {

    public static final String TAG = EditAddressFragment.class.getSimpleName();

    /**
     * These keys name both the fragment arguments and, for ADDRESS_FIELD and ROUTE_FIELD, the
     * extras of the outgoing broadcast.
     */
    public static final String ADDRESS_FIELD = "address";
    public static final String EDIT_PORCH_FIELD = "editPorch";
    public static final String AUTODETECT_ADDRESS_FIELD = "autodetectAddress";
    public static final String ROUTE_FIELD = "route";

    /**
     * Only these two route values set a street icon in configureUi; any other value keeps the icon
     * from the layout.
     */
    public static final String ROUTE_FROM = "routeFrom";
    public static final String ROUTE_TO = "routeTo";

    public static final String ADDRESS_CHANGED_ACTION = "addressChanged";

    private TitleBar titleBarContainer;
    private MapView yandexMap;

    private View streetContainer;
    private ImageView streetIcon;
    private View houseContainer;
    private View houseAndPorchContainer;
    private View houseAndPorchSeparator;
    private TextView street;
    private TextView house;
    private EditText porch;
    private TaxiButton doneButton;
    private ImageView deleteHouseButton;

    /**
     * Holds the working address. The porch, delete and receiver handlers change it in place, and
     * geocoding results replace it whole.
     */
    private Address address;
    private String route;

    private boolean editPorch;
    private boolean autodetectAddress;
    /**
     * Becomes true on the first map scroll and is never reset, so after any drag, location updates
     * stop recentring the map.
     */
    private boolean mapDragged;

    /**
     * The route must be non-null, because configureUi calls equals on it.
     */
    public static Fragment newInstance(String route, Address address, boolean editPorch, boolean autodetectAddress) {
        Fragment fragment = new EditAddressFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ADDRESS_FIELD, address);
        arguments.putString(ROUTE_FIELD, route);
        arguments.putBoolean(EDIT_PORCH_FIELD, editPorch);
        arguments.putBoolean(AUTODETECT_ADDRESS_FIELD, autodetectAddress);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_taxi_edit_address, container, false);

        // Must come before configureUi and refreshViews, which read address, route and editPorch.
        readArguments();

        findViews(fragmentView);
        configureUi();
        refreshViews();

        // Runs after findViews because every listener is attached to a view found there.
        // focusToCurrentCity only starts an asynchronous city lookup.
        setListeners();
        focusToCurrentCity();

        KeyboardUtils.setupAutoHidingKeyboardTappedOutside(fragmentView);

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once per fragment, as onDestroy removes them once; the view may be built more than once.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Expects the arguments set by newInstance. getArguments returns null for an instance created
     * any other way.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        address = arguments.getParcelable(ADDRESS_FIELD);
        route = arguments.getString(ROUTE_FIELD);
        editPorch = arguments.getBoolean(EDIT_PORCH_FIELD);
        autodetectAddress = arguments.getBoolean(AUTODETECT_ADDRESS_FIELD);
    }

    private void setListeners() {
        titleBarContainer.showActionButton(TitleBar.ButtonType.Back, new BackButtonListener(getActivity()));

        streetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker sends its result back as a STREET_CHANGED_ACTION broadcast, which
                // streetChangedReceiver handles; nothing is returned here.
                Fragment fragment = SelectStreetObjectFragment.newInstance(address.getStreetObject(), route);
                getTabFragment().pushFragment(fragment, EditAddressFragment.this, true);
            }
        });

        houseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current street object is passed so the picker can offer its houses. The
                // chosen house comes back through houseChangedReceiver.
                Fragment fragment = SelectHouseFragment.newInstance(address.getStreetObject(), address.getHouse());
                getTabFragment().pushFragment(fragment, EditAddressFragment.this, true);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed porch text reaches the address only here or on the keyboard Done action,
                // not while typing.
                address.setPorch(porch.getText().toString());

                // The broadcast goes out before goBack, so listeners get the address while this
                // fragment is still on the stack.
                sendAddressToReceivers();
                getTabFragment().goBack();
            }
        });

        final MapController mapController = yandexMap.getMapController();
        // A single tap reverse-geocodes the tapped point with onlyIfHouseDetermined false, so a
        // street-only result still replaces the address. A scroll only records that the map was
        // dragged.
        mapController.getOverlayManager().addOverlay(new Overlay(mapController) {
            @Override
            public boolean onSingleTapUp(float x, float y) {
                GeoPoint tappedPoint = mapController.getGeoPoint(new ScreenPoint(x, y));
                loadAddressFromLocation(tappedPoint, false);
                // Returning true consumes the tap.
                return true;
            }

            @Override
            public boolean onScroll(float x1, float y1, float x2, float y2) {
                mapDragged = true;
                return super.onScroll(x1, y1, x2, y2);
            }

            @Override
            public int compareTo(Object another) {
                return 0;
            }
        });

        if (autodetectAddress) {
            MyLocationItem myLocation = mapController.getOverlayManager().getMyLocation();
            myLocation.addMyLocationListener(new OnMyLocationListener() {
                @Override
                public void onMyLocationChange(MyLocationItem itemLayer) {
                    GeoPoint geoPoint = itemLayer.getGeoPoint();

                    // Autofill runs only while the street object is still new, so a street the
                    // user picked is never overwritten. Results without a house are dropped.
                    if (address.getStreetObject().isNew()) {
                        loadAddressFromLocation(geoPoint, true);
                    }

                    // The map follows each location change until the user first scrolls it.
                    if (!mapDragged) {
                        yandexMap.getMapController().setPositionAnimationTo(geoPoint);
                    }
                }
            });
        }

        // The keyboard Done action finishes only when both street object and house are set. This
        // is stricter than the done button, which refreshViews enables once a street is chosen.
        porch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(porch);

                    if (!address.getStreetObject().isNew() && !address.getHouse().isNew()) {
                        address.setPorch(porch.getText().toString());

                        sendAddressToReceivers();
                        getTabFragment().goBack();
                    }

                    // Done is consumed even when nothing is finished, so the editor takes no
                    // default action.
                    return true;
                }
                return false;
            }
        });

        // Clears the house and porch but keeps the street object, then lets refreshViews derive
        // the enabled states again from the cleared house.
        deleteHouseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                address.getHouse().setId("");
                address.getHouse().setName("");
                address.setPorch("");

                refreshViews();
            }
        });
    }

    private void findViews(View view) {
        titleBarContainer = (TitleBar) view.findViewById(R.id.titleBarContainer);
        yandexMap = (MapView) view.findViewById(R.id.yandexMap);

        streetContainer = view.findViewById(R.id.streetContainer);
        streetIcon = (ImageView) view.findViewById(R.id.streetIcon);
        houseContainer = view.findViewById(R.id.houseContainer);
        houseAndPorchContainer = view.findViewById(R.id.houseAndPorchContainer);
        houseAndPorchSeparator = view.findViewById(R.id.houseAndPorchSeparator);

        street = (TextView) view.findViewById(R.id.street);
        house = (TextView) view.findViewById(R.id.house);
        porch = (EditText) view.findViewById(R.id.porch);
        doneButton = (TaxiButton) view.findViewById(R.id.doneButton);
        deleteHouseButton = (ImageView) view.findViewById(R.id.deleteHouseButton);
    }

    private void configureUi() {
        UIAttributesFactory uiAttributesFactory = new UIAttributesFactory(getActivity());
        Typeface regularFont = uiAttributesFactory.createRegularFont();

        street.setTypeface(regularFont);
        doneButton.getLabel().setTypeface(regularFont);

        titleBarContainer.setLogo(getTaxiLogo());
        titleBarContainer.alignTitleCenter();

        // This sets the start state only; refreshViews overrides porch enablement whenever the
        // street object is of type HOUSE.
        porch.setEnabled(editPorch);

        yandexMap.getMapController().setZoomCurrent(getDefaultZoomLevel());

        if (route.equals(ROUTE_FROM)) {
            streetIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_from_address));
        } else if (route.equals(ROUTE_TO)) {
            streetIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_to_address));
        }
    }

    /**
     * Rebuilds all address-dependent view state. For a HOUSE-type street object with a new house,
     * the house row is enabled, the porch is disabled, the delete button is hidden and done is
     * enabled. For other types, the house and porch section is hidden and done depends only on the
     * street.
     */
    private void refreshViews() {
        final StreetObject streetObject = address.getStreetObject();
        street.setText(streetObject.getName());
        street.requestLayout();

        if (streetObject.getType() == StreetObject.Type.HOUSE) {
            houseAndPorchContainer.setVisibility(View.VISIBLE);
            houseAndPorchSeparator.setVisibility(View.VISIBLE);

            house.setText(address.getHouse().getName());
            houseContainer.setEnabled(!streetObject.isNew());

            // Sets the porch field from the address, so an address replaced by geocoding also
            // overwrites porch text the user has typed.
            porch.setText(address.getPorch());
            porch.setEnabled(editPorch && !address.getHouse().isNew());

            deleteHouseButton.setVisibility(address.getHouse().isNew() ? View.GONE : View.VISIBLE);

            doneButton.setEnabled(!streetObject.isNew());
        } else {
            houseAndPorchContainer.setVisibility(View.GONE);
            houseAndPorchSeparator.setVisibility(View.GONE);

            doneButton.setEnabled(!streetObject.isNew());
        }
    }

    /**
     * If the city id can't be resolved, the map stays at its current position.
     */
    private void focusToCurrentCity() {
        getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
            @Override
            public void onCityIdResolved(Integer cityId) {
                centerToCity(cityId);
            }

            @Override
            public void onCityIdResolvingFailed() {
                // Skip
            }
        });
    }

    /**
     * The route extra lets listeners tell whether the from or the to endpoint changed.
     */
    private void sendAddressToReceivers() {
        Intent addressChangedIntent = new Intent(ADDRESS_CHANGED_ACTION);
        addressChangedIntent.putExtra(ADDRESS_FIELD, address);
        addressChangedIntent.putExtra(ROUTE_FIELD, route);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(addressChangedIntent);
    }

    /**
     * Runs three asynchronous steps: a Yandex reverse geocode of the point, resolution of the
     * current city id, then a session lookup that turns the GeoCode into an Address. Nothing
     * changes until the last step succeeds.
     */
    private void loadAddressFromLocation(final GeoPoint geoPoint, final boolean onlyIfHouseDetermined) {
        final MapController mapController = yandexMap.getMapController();

        GeoCodeListener addressGeocoder = new GeoCodeListener() {
            @Override
            public boolean onFinishGeoCode(final GeoCode geoCode) {
                // A null GeoCode means nothing was found for the point, so the chain stops here.
                if (geoCode == null) {
                    return false;
                }

                getCityIdResolver().resolveCityId(new CityIdResolver.Callback() {
                    @Override
                    public void onCityIdResolved(Integer cityId) {
                        City selectedCity = getDbHelper().getCityDao().queryForId(cityId);

                        // Only accept geocoded addresses within the current city
                        String subtitle = geoCode.getSubtitle();
                        // A case-insensitive substring test: a subtitle of "Country, Kazan"
                        // matches the city name "KAZAN". A point in another city is ignored.
                        if (subtitle.toLowerCase().contains(selectedCity.getName().toLowerCase())) {
                            loadAddressFromYandex(geoCode, onlyIfHouseDetermined);
                        }
                    }

                    @Override
                    public void onCityIdResolvingFailed() {
                        // Skip
                    }
                });

                return false;
            }

            private void loadAddressFromYandex(GeoCode geoCode, final boolean onlyIfHouseDetermined) {
                getSession().getAddress(new FragmentCompletionCallback<Optional<Address>>(EditAddressFragment.this) {
                    @Override
                    protected void uiLoadingCompleted(Optional<Address> result, boolean fromServer) {
                        // asSet holds zero or one element, so this loop runs at most once; an
                        // absent result leaves the address unchanged.
                        for (final Address yandexAddress : result.asSet()) {
                            // Location autofill keeps a result only if it has a house; map taps
                            // accept any result.
                            if (onlyIfHouseDetermined && yandexAddress.getHouse().isEmpty()) {
                                continue;
                            }

                            // Replaces the whole address, porch included, and not just the fields
                            // that differ.
                            address = yandexAddress;
                            refreshViews();
                        }
                    }

                    @Override
                    protected void uiLoadingFailed(Exception exception) {
                        // no action
                    }
                }, geoCode);
            }
        };
        // Starts the geocode; the listener above runs later with the result.
        mapController.getDownloader().getGeoCode(addressGeocoder, geoPoint);
    }

    /**
     * Called from onCreate and undone in onDestroy, so the receivers outlive any one view. Both
     * receivers touch views, which assumes their broadcasts arrive while the view exists.
     */
    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        broadcastManager.registerReceiver(streetChangedReceiver, new IntentFilter(SelectStreetObjectFragment.STREET_CHANGED_ACTION));
        broadcastManager.registerReceiver(houseChangedReceiver, new IntentFilter(SelectHouseFragment.HOUSE_CHANGED_ACTION));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        broadcastManager.unregisterReceiver(streetChangedReceiver);
        broadcastManager.unregisterReceiver(houseChangedReceiver);
    }

    /**
     * A new street object invalidates the old house, so the house id and name are cleared; the
     * porch is kept.
     */
    private final BroadcastReceiver streetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StreetObject selectedStreetObject = intent.getParcelableExtra(SelectStreetObjectFragment.STREET_FIELD);
            address.setStreetObject(selectedStreetObject);
            address.getHouse().setId("");
            address.getHouse().setName("");

            // A HOUSE-type street object still needs a house, so the screen stays open. Any other
            // type completes the address, which is broadcast before going back.
            if (selectedStreetObject.getType() == StreetObject.Type.HOUSE) {
                refreshViews();
            } else {
                sendAddressToReceivers();
                getTabFragment().goBack();
            }
        }
    };

    /**
     * Only the house is replaced; the street object and porch stay as they were.
     */
    private final BroadcastReceiver houseChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            House selectedHouse = intent.getParcelableExtra(SelectHouseFragment.HOUSE_FIELD);
            address.setHouse(selectedHouse);

            refreshViews();
        }
    };

    /**
     * Centres the map on the stored coordinates of the city row with this id.
     */
    private void centerToCity(Integer cityId) {
        City city = getDbHelper().getCityDao().queryForId(cityId);
        GeoPoint geoPoint = new GeoPoint(city.getLatitude(), city.getLongitude());
        yandexMap.getMapController().setPositionAnimationTo(geoPoint);
    }

    private int getDefaultZoomLevel() {
        return getResources().getInteger(R.integer.default_zoom_level);
    }
}
