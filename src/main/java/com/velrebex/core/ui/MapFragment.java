/*
 * Lets the user pick a place on a map, either editing an existing UserLocation or adding a new
 * one, then name it and hand it back through MapFragmentInterface. Map taps, the initial position
 * and chosen search suggestions all go through gotoLocation. That method places a single marker
 * and reverse-geocodes its title in the background. The search button forward-geocodes the typed
 * text into up to three suggestions in the auto-complete drop-down. Save copies the marker's
 * position and address title plus the typed name into mUserLocation, so a save succeeds only after
 * the current marker has received a title.
 */
package com.velrebex.core.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;

import java.io.IOException;
import java.util.List;

public class MapFragment extends BaseAppFragment implements OnMapReadyCallback {

    MapView mapView;
    GoogleMap map;
    /**
     * Zoom used by every gotoLocation, starting at 17. onCameraChange keeps it equal to the
     * camera's zoom, so a new marker keeps the user's zoom.
     */
    private float mZoomLevel = 17;
    /**
     * Options of the current marker, replaced on each gotoLocation. Its title is the address Save
     * requires, and its identity is used to discard late reverse-geocode results.
     */
    private MarkerOptions mMarkerOptions;
    private MapMode mMapMode = MapMode.AddNewLocation;
    private MapFragmentInterface mActionListener;
    /**
     * Fallback centre when there is no last-known location or it comes back as (0, 0).
     */
    private static final LatLng NEW_YORK = new LatLng(40.7128, -74.0059);
    private LatLng mCurrentLocation = NEW_YORK;
    private EditText mNewNameEditText;
    private UserLocation mUserLocation;
    private AutoCompleteTextView mAutoCompleteTextView;
    private Geocoder mGeoCoder;
    private LocationManager locationManager;

    /**
     * Sets mode, location and listener directly on the new instance. The save handler writes into
     * the location it receives here.
     */
    public static MapFragment newInstance(MapMode mapMode, UserLocation location, MapFragmentInterface actionListener){
        MapFragment fragment = new MapFragment();
        fragment.mUserLocation = location;
        fragment.mMapMode = mapMode;
        fragment.mActionListener = actionListener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once so that every background reverse lookup in gotoLocation can reuse it.
        mGeoCoder = new Geocoder(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // MapView needs the fragment's lifecycle calls forwarded; onResume, onDestroy and
        // onLowMemory do the same below.
        mapView.onCreate(savedInstanceState);

        // onMapReady runs later. Until then the map field is null and gotoLocation does nothing.
        mapView.getMapAsync(this);
        initUi(v);
        // Paired with restoreLockModePrevious in onDestroy.
        stopNavigationDrawer();
        return v;
    }

    @Override
    protected void initUi(final View v) {

        View saveButton = v.findViewById(R.id.mapSaveNewLocationButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    // Checks run in order: first a marker with a non-blank address title, then a
                    // non-blank name. Each failure shows its own toast and saves nothing.
                    if (mMarkerOptions == null || mMarkerOptions.getTitle() == null || mMarkerOptions.getTitle().trim().length() == 0) {
                        Toast.makeText(v.getContext(), getString(R.string.enter_location), Toast.LENGTH_LONG).show();
                    } else if (mNewNameEditText.getText() ==null || mNewNameEditText.getText().toString().trim().length() == 0) {
                        Toast.makeText(v.getContext(), getString(R.string.enter_location_name), Toast.LENGTH_LONG).show();
                    } else {
                        // The name is stored trimmed and the address title exactly as geocoded.
                        // The current time is recorded, and the location is flagged as not added
                        // by the server.
                        mUserLocation.setLocationName(mNewNameEditText.getText().toString().trim());
                        mUserLocation.setLatLng(mMarkerOptions.getPosition());
                        mUserLocation.setAddress(mMarkerOptions.getTitle());
                        mUserLocation.setTimeMillis(System.currentTimeMillis());
                        mUserLocation.setAddedByServer(false);
                        mActionListener.onSaveClicked(mUserLocation);
                    }
                }
            }
        });



        View cancelButton = v.findViewById(R.id.mapCancelLocationButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCancelClicked();
                }
            }
        });

        mNewNameEditText = (EditText)v.findViewById(R.id.mapNewNameEditText);
        // In edit mode the existing name is prefilled; with no location the field stays empty.
        if (mUserLocation != null) {
            mNewNameEditText.setText(mUserLocation.getLocationName());
        }

        mAutoCompleteTextView = (AutoCompleteTextView) v.findViewById(R.id.mapSearchAutoCompleteTextView);

        View searchButton = v.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored here, and searchForAddress also rejects an empty string.
                if(mAutoCompleteTextView.getText()!=null && mAutoCompleteTextView.getText().length() > 0) {
                    searchForAddress(mAutoCompleteTextView.getText().toString());
                }
            }
        });

    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        restoreLockModePrevious();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        // Either coarse or fine permission is enough to turn on the my-location layer. With
        // neither it stays off and no permission is requested.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        
        // Each tap moves the single marker to the tapped point.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                gotoLocation(latLng);
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Recording the zoom here lets the next gotoLocation animate without resetting the
                // zoom the user chose.
                mZoomLevel = cameraPosition.zoom;
            }
        });

        // Top padding is 45 dp converted to pixels, then doubled. At a density of 2.0 that gives
        // 90 px, then 180 px, which shifts the map's controls and camera centre down by that
        // amount.
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        topPadding = topPadding * 2;
        map.setPadding(0, topPadding, 0, 0);

        MapsInitializer.initialize(getActivity());

        // Edit mode centres on the stored location, while add mode tries the device's last-known
        // location.
        if (mMapMode == MapMode.EditLocation && mUserLocation != null) {
            gotoLocation(mUserLocation.getLatLng());
        } else if (mMapMode == MapMode.AddNewLocation && mCurrentLocation != null) {
            mCurrentLocation = _getLocation(getContext());

            // _getLocation returns (0, 0) when no fix is available, so that value counts as
            // missing and is replaced by NEW_YORK.
            if (mCurrentLocation == null || (mCurrentLocation.latitude == 0 && mCurrentLocation.longitude == 0)) {
                mCurrentLocation = NEW_YORK;
            }

            gotoLocation(mCurrentLocation);


        }

    }

    private void searchForAddress(String a_address) {
        // The lookup runs in a background task, so the UI thread does not wait on the geocoder.
        if(a_address != null && !a_address.equals("")) {
            new GeocoderTask().execute(a_address);
        }
    }


    private void gotoLocation(final LatLng a_lat_lng) {
        if (map != null && a_lat_lng != null){

            // A fresh MarkerOptions is made on each call. The final local copy lets the async
            // result check that it still belongs to the latest marker.
            mMarkerOptions = new MarkerOptions();
            mMarkerOptions.position(a_lat_lng);
            final MarkerOptions markerOptions = mMarkerOptions;

            // clear removes the previous marker, so only one marker is on the map at a time.
            map.clear();
            // The camera animates over 1000 ms to the point, at the last recorded zoom.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(a_lat_lng, mZoomLevel), 1000, null);
            final Marker marker = map.addMarker(mMarkerOptions);

            new AsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    try {
                        // Runs off the UI thread. On IOException the marker keeps no title.
                        return mGeoCoder.getFromLocation(a_lat_lng.latitude, a_lat_lng.longitude, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // Drops the result if the fragment is detached or a newer gotoLocation has
                    // replaced mMarkerOptions in the meantime, so a slow lookup cannot title the
                    // wrong marker.
                    if (getContext() == null || markerOptions != mMarkerOptions) {
                        return;
                    }
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder stringBuilder = new StringBuilder();
                        // Address lines are joined with ", ". For example, a max index of 1 gives
                        // "line0, line1", while -1 gives an empty title that Save rejects as
                        // blank.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            stringBuilder.append(address.getAddressLine(i));
                            if (i < address.getMaxAddressLineIndex()) {
                                stringBuilder.append(", ");
                            }
                        }

                        String result = stringBuilder.toString();
                        mMarkerOptions.title(result);
                        if (marker != null) {
                            marker.setTitle(result);
                        }
                    }
                }
            }.execute();

            // Tapping the marker's info window copies its title into the search box.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if(mAutoCompleteTextView != null){
                        mAutoCompleteTextView.setText(marker.getTitle());
                    }
                }
            });


        }


    }

    @Override
    public boolean onBackPressed() {
        if ( getMainActivity() == null) {
            return true;
        }else {
            getMainActivity().removeOnlyLastFromBackstack(false);
            getMainActivity().hideKeyboard();
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden when the view goes away, so it does not stay open over the next
        // screen.
        if (getMainActivity() != null)
            getMainActivity().hideKeyboard();
    }

    // define how to display the results in a dropdown
    private class MapAddressSuggestionAdapter extends ArrayAdapter<Address> {

        private View view;
        private LayoutInflater inflater;

        /**
         * Constructor
         *
         * @param context list context
         * @param addresses input data
         */
        public MapAddressSuggestionAdapter(Context context, List<Address> addresses) {
            super(context, 0, addresses);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no view to recycle; a recycled row reuses the
            // ViewHolder stored in its tag.
            view = convertView;
             Address address = getItem(position);
            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.address_suggestion_item, parent, false);
                holder = new ViewHolder();
                holder.txtName = (TextView) view.findViewById(R.id.address_name_text);
                view.setTag(holder);
            } else {
                holder =(ViewHolder) view.getTag();
            }

            String addressLine1 = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
            String addressLine2 = address.getMaxAddressLineIndex() >= 1 ? address.getAddressLine(1) : "";
            String addressText = String.format("%s, %s, %s", addressLine1, addressLine2,address.getCountryName());
            holder.txtName.setText(addressText);
            return view;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        class ViewHolder {
            TextView txtName;
        }

    }

    /**
     * Forward-geocodes the search text off the UI thread. Back on it, the task attaches up to
     * three matches to the search box as suggestions.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getContext());
            // Stays null on IOException, which onPostExecute reports as no location found.
            List<Address> addresses = null;
            try {
                // Getting a maximum of 3 Address that matches the input text
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // The result is dropped if the fragment detached during the lookup.
            if (getContext() == null) {
                return;
            }


            if(addresses==null || addresses.size()==0){
                Toast.makeText(getContext(), getContext().getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
            } else {

                // Show the found addresses as suggestions
                MapAddressSuggestionAdapter mapAddressSuggestionAdapter = new MapAddressSuggestionAdapter(getContext(), addresses);

                mAutoCompleteTextView.setAdapter(mapAddressSuggestionAdapter);

                // When an address is selected move the map to this location
                mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the adapter, so it is the same Address shown in the
                        // tapped row.
                        Address address = (Address) parent.getAdapter().getItem(position);

                        if (getMainActivity() != null) {
                            getMainActivity().hideKeyboard();
                        }

                        // The map moves first; then the search box is set to the same formatted
                        // text the row displayed.
                        gotoLocation(new LatLng(address.getLatitude(),address.getLongitude()));

                        String addressLine1 = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
                        String addressLine2 = address.getMaxAddressLineIndex() >= 1 ? address.getAddressLine(1) : "";
                        String addressText = String.format("%s, %s, %s", addressLine1, addressLine2,address.getCountryName());

                        mAutoCompleteTextView.setText(addressText);
                    }
                });

                // The drop-down is opened directly, so the results show without further typing.
                mAutoCompleteTextView.showDropDown();

            }
        }
    }

    /**
     * Reads the best provider's last-known fix, with no criteria limits and no requirement that
     * the provider be enabled. It returns (0, 0) when there is no fix or the permission check
     * throws, and onMapReady treats (0, 0) as no location.
     */
    private LatLng _getLocation(Context a_context) {
        locationManager = (LocationManager) a_context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, false);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(bestProvider);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        double lat = 0;
        double lon = 0;

        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        return new LatLng(lat, lon);
    }

    /**
     * Host callbacks. onSaveClicked receives the UserLocation given to newInstance, filled in with
     * the new values.
     */
    public interface MapFragmentInterface {
        void onSaveClicked(UserLocation a_location);
        void onCancelClicked();
    }

    /**
     * Chooses only the starting position in onMapReady; saving works the same way in both modes.
     */
    public enum MapMode {
        AddNewLocation,
        EditLocation,
    }


}
