/*
 * Shows a Google map as a MapView, MapFragment or SupportMapFragment and keeps one marker on it
 * for each geo element, with a highlighted icon for the selected marker and a one-time zoom to the
 * user's first location fix. Elements given to setGeoElements become markers once onMapReady
 * delivers the map, and updateUI later adds or removes markers by set difference. Markers are tied
 * to elements through _geoElementChecker, which maps marker id to element id, while
 * _lastPressedMarker holds the selection shared by selectMarker, deselectMarker and the map's
 * click listeners. Location callbacks are forwarded in from outside, and onDestroy clears and
 * nulls the collections and the map.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

class GoogleMapManager implements com.google.android.gms.maps.OnMapReadyCallback {
    private ProgressDialog _progress;
    private LocationManager _lm;
    private SupportMapFragment _supportMapFragment;
    private MapFragment _mapFragment;
    private MapView _mapView;
    private Marker _customMarker;
    /**
     * Markers currently on the map; lookups by element go through their ids, not through object
     * identity with elements.
     */
    private Set<Marker> _customMarkerList;
    private GoogleMap _googleMapToReturn;
    private LatLng _markerLatLng;
    private IMarkerClickListener _markerClickListener;
    private Set<GeoElement> _geoElements;
    private int _width, _height;
    private Context _context;
    /**
     * Lets only the first setGeoElements call replace _geoElementChecker, so later calls keep the
     * existing marker mapping.
     */
    private Boolean _isFirstTime = true;
    /**
     * Maps marker id to element id; reverse lookups from element to marker scan it linearly
     * through getKeyFromValue.
     */
    private HashMap<String, String> _geoElementChecker;
    /**
     * The one marker drawn with the selected icon, or null; cleared when that marker is removed or
     * deselected.
     */
    private Marker _lastPressedMarker;
    private boolean _thereIsAMarkerClicked = false;
    private Timer _timer;
    private Boolean _network_enabled;
    private Boolean _gps_enabled;
    private Double _userLatitude;
    private Double _userLongitude;
    private MarkerViewAdapter _markerViewAdapter;
    private long _minTime = 0;
    private float _minDistance = 0;
    /**
     * Set once the camera has moved to the first fix, so later fixes never re-centre the map.
     */
    private boolean _zoomed = false;

    public static final int REQUEST_CODE_LOCATION = 2;

    GoogleMapManager(Context context, MarkerViewAdapter markerAdapter, IMarkerClickListener markerClickListener) {
        _context = context;
        _markerClickListener = markerClickListener;
        _markerViewAdapter = markerAdapter;
        _customMarkerList = new HashSet<>();
        _geoElementChecker = new HashMap<>();
        getDisplayDimensions();
    }

    private Context getContext() {
        return _context;
    }

    /**
     * Renders a new bitmap on every call: markerBitmap starts null, so the branch always runs, and
     * selected chooses the adapter's selected view instead of its normal one.
     */
    public Bitmap getBitmapFromCache(GeoElement geoElement, boolean selected) {
        Bitmap markerBitmap = null;
        if(markerBitmap == null) {
            View markerView;
            if(selected)
                markerView = _markerViewAdapter.getSelectedView(geoElement);
            else
                markerView = _markerViewAdapter.getView(geoElement);
            markerBitmap = createBitmapFromView(_context, markerView);
        }
        return markerBitmap;
    }

    /**
     * Repeat calls return the same MapView, so getMapAsync is registered only on the first call.
     */
    public MapView createMap() {
        if (_mapView != null) {
            return _mapView;
        }
        _mapView = new MapView(_context, getGoogleMapOptions());
        _mapView.getMapAsync(this);
        return _mapView;
    }

    /**
     * Must be called before getMapFragmentAsync, which uses the _mapFragment stored here.
     */
    MapFragment createMapFragment() {
        _mapFragment = MapFragment.newInstance(getGoogleMapOptions());
        return _mapFragment;
    }

    MapFragment getMapFragmentAsync() {
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    /**
     * Must be called before getSupportMapFragmentAsync, which uses the _supportMapFragment stored
     * here.
     */
    public SupportMapFragment createSupportMapFragment() {
        _supportMapFragment = SupportMapFragment.newInstance(getGoogleMapOptions());
        return _supportMapFragment;
    }

    public SupportMapFragment getSupportMapFragmentAsync() {
        _supportMapFragment.getMapAsync(this);
        return _supportMapFragment;
    }

    private GoogleMapOptions getGoogleMapOptions() {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        mapOptions.compassEnabled(false);
        mapOptions.rotateGesturesEnabled(true);
        mapOptions.tiltGesturesEnabled(true);
        mapOptions.zoomControlsEnabled(false);
        mapOptions.useViewLifecycleInFragment(true);
        return mapOptions;
    }

    public GoogleMap getGoogleMap() {
        return _googleMapToReturn;
    }

    public void setLocationUpdatesParameters(long minTime, float minDistance) {
        _minTime = minTime;
        _minDistance = minDistance;
    }

    /**
     * Finds the marker whose id maps to the element's id and swaps icons; if it is already
     * selected only the flag is set, and if no marker matches nothing changes, not even the flag.
     */
    void selectMarker(GeoElement position){

        for(Marker currentMarker : _customMarkerList){
            if( !currentMarker.getId().equals(getKeyFromValue(_geoElementChecker, position.getId())))
                continue;
            if(_lastPressedMarker != currentMarker) {

                if (_lastPressedMarker != null) {
                    Bitmap markerBitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                }
                _lastPressedMarker = currentMarker;
                Bitmap markerBitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
            }
            _thereIsAMarkerClicked = true;
            break;
        }
    }

    /**
     * Restores the normal icon on the selected marker, if any, and always clears the flag.
     */
    void deselectMarker() {
        if(_lastPressedMarker != null) {
            Bitmap markerBitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
            _lastPressedMarker = null;
        }
        _thereIsAMarkerClicked = false;
    }

    /**
     * Markers are added only when the map is ready; before that each element is skipped and not
     * recorded, so it gets no marker until a later updateUI or onMapReady creates one.
     */
    private void createMarkers(Set<GeoElement> geoElements) {
        if (geoElements == null){
            return;
        }
        Bitmap markerBitmap;
        for (GeoElement geoElement : geoElements){
            markerBitmap = getBitmapFromCache(geoElement, false);
            _markerLatLng = new LatLng(geoElement.getGeoLocation().getLatitude(),
                    geoElement.getGeoLocation().getLongitude());
            if (_googleMapToReturn != null) {
                _customMarker = _googleMapToReturn.addMarker(new MarkerOptions()
                        .position(_markerLatLng).title(geoElement.getName()));
                _customMarkerList.add(_customMarker);
                // The mapping must be stored before any icon swap, because
                // getGeoElementFromHashMap resolves elements through it.
                _geoElementChecker.put(_customMarker.getId(), geoElement.getId());
                _customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
            }
        }

    }

    /**
     * For each element, drops its id mapping and the matching marker from the map and from
     * _customMarkerList.
     */
    private void removeMarkers(Set<GeoElement> geoElements) {
        if (geoElements == null ){
            return;
        }
        String currentKey;
        for (GeoElement geoElement : geoElements){
            currentKey = (String) getKeyFromValue(_geoElementChecker, geoElement.getId());
            // If the element has no marker, currentKey is null; removing a null key does nothing
            // and no marker id equals null, so the inner loop finds nothing.
            _geoElementChecker.remove(currentKey);
            for(Marker currentMarker : _customMarkerList){
                if( !currentMarker.getId().equals(currentKey))
                    continue;
                currentMarker.remove();
                if(currentMarker == _lastPressedMarker) _lastPressedMarker = null;
                // The break right after removing from _customMarkerList is needed, since
                // continuing the for-each over a modified HashSet would throw
                // ConcurrentModificationException.
                _customMarkerList.remove(currentMarker);
                break;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _googleMapToReturn = googleMap;
        // Markers are built here only while the mapping is empty, so a map that already has
        // markers does not get duplicates; if setGeoElements was never called, createMarkers
        // returns at once.
        if (_geoElementChecker != null && _geoElementChecker.size() == 0) {
            createMarkers(_geoElements);
        }
        _googleMapToReturn.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                deselectMarker();
                // getClass() runs inside the anonymous listener, so the class passed is that
                // listener's class.
                _markerClickListener.onAugmentedOrMapMarkerDeselected(getClass());
            }
        });

        // An indeterminate spinner shown until the first fix; onLocationChanged, the provider
        // callbacks and onPause dismiss it.
        _progress = new ProgressDialog(_context);
        Window wind = _progress.getWindow();
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the map, and clearing
        // FLAG_DIM_BEHIND keeps the map undimmed.
        wind.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        wind.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        wind.setGravity( Gravity.BOTTOM);
        _progress.setIndeterminate(true);
        _progress.setMessage(_context.getResources().getString(R.string.searching_for_position));
        _progress.show();
        _progress.onStart();

        //check which location providers are enabled:
        _lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        _gps_enabled = _lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        _network_enabled = _lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);



        // Needs location permission to be granted already; without it the maps library throws
        // SecurityException.
        _googleMapToReturn.setMyLocationEnabled(true);

        // ask the user to enable a provider if none is enabled
        if (!_gps_enabled && !_network_enabled) {
            // No fix can arrive with both providers off, so the spinner is closed and the user is
            // offered the system settings screen.
            _progress.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(_context.getResources().getString(R.string.provider_disabled));
            alert.setMessage(_context.getResources().getString(R.string.activate_provider));
            alert.setPositiveButton(_context.getResources().getString(R.string.settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            _context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }

        // Same icon swap as selectMarker, driven by taps; returning true consumes the click so the
        // default info window and camera move do not happen.
        _googleMapToReturn.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if(_lastPressedMarker != marker) {

                    if (_lastPressedMarker != null) {
                        Bitmap markerBitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                    }
                    _lastPressedMarker = marker;

                    if (_lastPressedMarker != null) {
                        Bitmap markerBitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                    }
                }
                _thereIsAMarkerClicked = true;
                // The listener always hears about the tap, even when the tapped marker was already
                // selected.
                _markerClickListener.onAugmentedOrMapClickListener(getGeoElementFromHashMap(marker), getClass());

                return true;
            }
        });
    }

    /**
     * Returns the first key whose value equals the given one, in key-set iteration order, or null
     * if none does.
     */
    public static Object getKeyFromValue(Map hm, Object value){

        for(Object o:hm.keySet()){
            if(hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private Location convertLatLngToLocation(LatLng markerPosition){
        Location location = new Location("");
        location.setLatitude(markerPosition.latitude);
        location.setLongitude(markerPosition.longitude);
        return location;
    }

    /**
     * Stores the coordinates and, until _zoomed is set, dismisses the spinner and animates to zoom
     * 15 on the fix; if the map is not ready yet, _zoomed stays false so the next fix tries again.
     */
    public void onLocationChanged(Location location) {
        _userLatitude = location.getLatitude();
        _userLongitude = location.getLongitude();

        if(!_zoomed){
            if(_progress != null)
                _progress.dismiss();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(_userLatitude, _userLongitude)).zoom(15.0f).build();
            if(_googleMapToReturn != null) {
                _googleMapToReturn.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
                _zoomed = true;
            }
        }
    }

    public void onProviderDisabled(String provider) {
        if(_progress != null)
            _progress.dismiss();
    }

    public void onProviderEnabled(String provider) {
        if(_progress != null)
            _progress.dismiss();
    }

    /**
     * Resolves a marker to its element by scanning _geoElements for the mapped id; the last match
     * wins, and with no match a new GeoElement with all-null arguments is returned.
     */
    public GeoElement getGeoElementFromHashMap(Marker marker){
        String element = _geoElementChecker.get(marker.getId());
        GeoElement currentGeoElement = new GeoElement(null, null, null);
        for(GeoElement _geoE : _geoElements){
            if(element.equals(_geoE.getId())) {
                currentGeoElement = _geoE;
            }
        }
        return currentGeoElement;
    }

    public void onPause(){

        if (_progress != null && _progress.isShowing()) {
            _progress.dismiss();
        }

    }

    /**
     * Stores the caller's set itself, not a copy; only the first call sizes a fresh mapping to it.
     */
    public void setGeoElements(Set<GeoElement> mGeoelements){
        this._geoElements = mGeoelements;
        if(_isFirstTime){
            this._geoElementChecker = new HashMap<>(_geoElements.size());
            _isFirstTime = false;
        }

    }

    /**
     * Syncs markers with a new set using GeoElement equality: with old {A, B} and new {B, C}, A's
     * marker is removed and C's is created while B keeps its marker; with no previous set every
     * element is created.
     */
    public void updateUI(Set<GeoElement> newGeoElement){
        if(newGeoElement == null)
            return;

        if(_geoElements != null) {

            //delete all the markers that are not in the new list
            Set<GeoElement> markerToDelete = new HashSet<>(_geoElements);
            markerToDelete.removeAll(newGeoElement);
            removeMarkers(markerToDelete);

            //check if there are new items in the list, and in that case create the new markers
            Set<GeoElement> markerToCreate = new HashSet<>(newGeoElement);
            markerToCreate.removeAll(_geoElements);
            createMarkers(markerToCreate);
        }
        else
            createMarkers(newGeoElement);

        // Keeps the caller's set as the new baseline for the next diff and for
        // getGeoElementFromHashMap.
        _geoElements = newGeoElement;
    }

    private void getDisplayDimensions() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        _height = metrics.heightPixels;
        _width = metrics.widthPixels;
    }

    /**
     * The context is cast to Activity, so it must be one. A view with positive measured size has
     * the bitmap of its R.id.image ImageView scaled to the adapter's dp size converted to pixels;
     * otherwise the view's drawing cache is used.
     */
    private Bitmap createBitmapFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Current width and height are passed straight in as measure specs, so a view not yet laid
        // out measures with zero specs and its measured size comes from its content.
        view.measure(view.getWidth(), view.getHeight());
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap;
        if(view.getMeasuredWidth() > 0 && view.getMeasuredHeight() >0) {
            BitmapDrawable bitmapdraw = (BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable();
            Bitmap b = bitmapdraw.getBitmap();
            bitmap = Bitmap.createScaledBitmap(b, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
        }
        else {
            view.setDrawingCacheEnabled(true);
            bitmap = view.getDrawingCache();
        }

        return bitmap;
    }

    /**
     * Works only after createMap has built _mapView.
     */
    public void setVisibility(int visibility){
        _mapView.setVisibility(visibility);
    }

    /**
     * clear() empties the very set handed to setGeoElements or updateUI, so a caller still holding
     * it sees it emptied.
     */
    public void onDestroy(){
        if(_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }
        if(_customMarkerList != null) {
            _customMarkerList.clear();
            _customMarkerList = null;
        }
        if(_geoElementChecker != null) {
            _geoElementChecker.clear();
            _geoElementChecker = null;
        }
        if(_googleMapToReturn != null) {
            _googleMapToReturn.clear();
            _googleMapToReturn = null;
        }
        if(_markerViewAdapter != null){
            _markerViewAdapter.destroy();
            _markerViewAdapter = null;
        }
        _markerClickListener = null;
    }
}
