/*
 * Loads activity_bradavan_geo and, once initGeoFragment adds a GeoFragment to
 * R.id.activity_bradavan_geo_layout, forwards element lists, refreshes and location update
 * settings to it. Its IArGeoListener callbacks are empty.
 */
package com.bradavan.ar.geo;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * Hosts a GeoFragment in R.id.activity_bradavan_geo_layout and receives its callbacks.
 */
public class GeoActivity extends AppCompatActivity implements IArGeoListener{
    GeoFragment _geoFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bradavan_geo);	
	}
	
	/**
	 * Must run before the forwarding methods; setGeoElements and refreshActivityGeoElements do
	 * nothing while no fragment exists.
	 */
	public void initGeoFragment(){
		_geoFragment = new GeoFragment(this);
		getFragmentManager().beginTransaction().add(R.id.activity_bradavan_geo_layout, _geoFragment).commit();
    }
    public void initGeoFragment(MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter){
        _geoFragment = new GeoFragment(this, augmentedMarkerViewAdapter, mapMarkerViewAdapter);
        getFragmentManager().beginTransaction().add(R.id.activity_bradavan_geo_layout, _geoFragment).commit();
    }
    //setta i GeoElement che si vogliono visualizzare
	public void setGeoElements(List<GeoElement> list){
		if(_geoFragment != null)
			_geoFragment.setGeoElements(list);
	}

    public void refreshActivityGeoElements(){
        if(_geoFragment != null)
            _geoFragment.refreshGeoElements();
    }
	//setta i parametri di aggiornamento della posizione
    public void setLocationUpdateParameters(long minTime, float minDistance) {

        // Requires initGeoFragment to have run first, because _geoFragment is used here without a
        // null check.
        _geoFragment.setLocationUpdateParameters(minTime, minDistance);
    }


	/**
	 * These callbacks are empty, so clicks, map or camera taps and location changes are ignored
	 * unless a subclass overrides them.
	 */
	@Override
	public void onGeoElementClicked(GeoElement geoElement) {
	}

    @Override
    public void onMapOrCameraClicked() {

    }

    @Override
    public void onGeolocationChanged(Location geoLocation) {

    }


}
