package com.google.android.gms.maps;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps' SupportMapFragment (not served here), a support library
 * Fragment: shows a stand-in MapView; getMapAsync calls back once that view exists.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMapOptions _options;
    private final List<OnMapReadyCallback> _callbacks = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment._options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options go to MapView and are ignored there, unlike Play services, where they
        // configure the map type, compass and gestures.
        return new MapView(getActivity(), _options);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : _callbacks)
            ((MapView) view).getMapAsync(callback);
        _callbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            ((MapView) getView()).getMapAsync(callback);
        else
            _callbacks.add(callback);
    }
}
