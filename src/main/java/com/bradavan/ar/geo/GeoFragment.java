/*
 * Hosts a geolocation view and hands its listener, element list and marker adapters to a
 * GeoLocationManager that it owns. onCreateView first runs a one-time native setup with the
 * activity's assets. It then inflates the layout, initializes the manager on that view and pushes
 * the stored elements into it. Setters store their value and also forward it to the manager right
 * away, so a listener or element list set before the view exists is applied again in onCreateView.
 * Lifecycle callbacks are relayed to the manager until onDestroy releases it.
 */
package com.bradavan.ar.geo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * this is the Geolocation view,
 * it hands the geolocation objects and all markers management to a GeoLocationManager so
 * you can forget about them and just handle the IArGeoListener and update the markers collection when needed.
 */
public class GeoFragment extends Fragment {

    private IArGeoListener _geoListener;
    private List<GeoElement> _geoElements;
    private MarkerViewAdapter _customAugmentedMarkerViewAdapter;
    private MarkerViewAdapter _customMapMarkerViewAdapter;


    private GeoLocationManager _geoLocationManager=new GeoLocationManager();
    /**
     * Static, so the licence result and the init flag are shared by every instance. The flag is
     * set only after a successful check, so a failed check is run again on the next onCreateView.
     */
    private static boolean LicenceChecked;
    private static boolean NativeWrapperInitialized=false;


    public GeoFragment() {
    }

    public GeoFragment(IArGeoListener geoListener) {
        _geoListener=geoListener;
    }

    public GeoFragment(IArGeoListener geoListener, List<GeoElement> geoElements)
    {
        this(geoListener);
        _geoElements=geoElements;
    }

    /**
     * Leaves the element list null until setGeoElements supplies one. The custom adapters are used
     * only when both are non-null.
     */
    public GeoFragment(IArGeoListener geoListener, MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter){
        _geoListener=geoListener;
        _customAugmentedMarkerViewAdapter=augmentedMarkerViewAdapter;
        _customMapMarkerViewAdapter=mapMarkerViewAdapter;
    }

    public void setGeoListener(IArGeoListener geoListener) {
        _geoListener=geoListener;
        if (_geoLocationManager!=null)
            _geoLocationManager.setGeoListener(_geoListener);
    }

    public void setGeoElements(List<GeoElement> geoElements) {
        _geoElements=geoElements;
        if (_geoLocationManager!=null)
            _geoLocationManager.setGeoElements(_geoElements);
    }
    /**
     * These values are not kept on the fragment, so they reach the manager only through this call
     * and are not re-applied in onCreateView.
     */
    public void setLocationUpdateParameters(long minTime, float minDistance){
        if (_geoLocationManager!=null)
            _geoLocationManager.setLocationUpdateParameters(minTime, minDistance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the native library is initialized once per process; a failed licence check closes the activity
        if (!NativeWrapperInitialized) {
            LicenceChecked = GeoNativeWrapper.InitGeolocation(this.getActivity().getAssets());
            if (!LicenceChecked) {
                this.getActivity().finish();
                // Returning null gives the fragment no view while the activity finishes.
                return null;
            }
            NativeWrapperInitialized = true;
        }
        _geoLocationManager.setGeoListener(_geoListener);
        View v = inflater.inflate(R.layout.fragment_bradavan_geo, container, false);

        if (_customAugmentedMarkerViewAdapter!=null && _customMapMarkerViewAdapter!=null)
            _geoLocationManager.init(this.getActivity(), _customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter, (ViewGroup)v);
        else
            _geoLocationManager.init(this.getActivity(), (ViewGroup) v);

        // Elements are pushed after init so the manager already has its view. The list may be null
        // if neither a constructor nor setGeoElements supplied one.
        _geoLocationManager.setGeoElements(_geoElements);

        return v;

    }

    public void refreshGeoElements()
    {
        if (_geoLocationManager!=null)
            _geoLocationManager.refreshGeoElements();
    }

    public void deselctMarkers() {
        if (_geoLocationManager!=null)
            _geoLocationManager.deselectMarkers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_geoLocationManager!=null)
            _geoLocationManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_geoLocationManager!=null)
            _geoLocationManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_geoLocationManager!=null)
        {
            _geoLocationManager.onDestroy();
            // After this, every call guarded by a null check on the manager, such as the setters,
            // refresh and lifecycle relays, does nothing.
            _geoLocationManager=null;
        }
    }
}
