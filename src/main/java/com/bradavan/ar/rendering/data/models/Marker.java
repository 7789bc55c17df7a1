/*
 * Extends the recognition-layer marker with the list of scenes the renderer attaches to it. Both
 * constructors pass the base fields straight to the parent, and only the scene list is held here.
 */
package com.bradavan.ar.rendering.data.models;

import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import java.util.Date;
import java.util.List;

public class Marker extends com.bradavan.ar.recognition.data.models.Marker {
    private List<MarkerScene> _markerScenes;

    /**
     * Copies every base field from an existing recognition marker, but the scene list stays null
     * until setMarkerScenes is called.
     */
    public Marker(com.bradavan.ar.recognition.data.models.Marker marker) {
        super(marker.getMarkerId(), marker.isArLogoEnabled(), marker.getMarkerDescriptor(), marker.getCustomData(), marker.getPublishedFrom(),marker.getPublishedTo(), marker.isCacheEnabled(), marker.getUpdateDate(),marker.getDownloadDate(), marker.getDatabase());
    }

    public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData, Date publishedFrom, Date publishedTo, boolean cacheEnabled, Date updateDate, Date downloadDate, MarkerDatabase database, List<MarkerScene> markerScenes) {
        super(markerId, arLogoEnabled, markerDescriptor, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, database);
        _markerScenes = markerScenes;
    }

    public List<MarkerScene> getMarkerScenes() {
        return _markerScenes;
    }

    public void setMarkerScenes(List<MarkerScene> _markerScenes) {
        this._markerScenes = _markerScenes;
    }
}
