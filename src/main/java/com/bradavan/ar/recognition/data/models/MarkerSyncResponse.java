package com.bradavan.ar.recognition.data.models;

/**
 * The web API's answer to a sync: ids of the markers to delete, update and download. An empty list
 * is null.
 */
public class MarkerSyncResponse {

    private String[] _markersToDelete;
    private String[] _markersToUpdate;
    private String[] _markersToDownload;

    public MarkerSyncResponse(String[] markersToDelete, String[] markersToUpdate, String[] markersToDownload) {
        _markersToDelete = markersToDelete;
        _markersToUpdate = markersToUpdate;
        _markersToDownload = markersToDownload;
    }

    public String[] getMarkersToDelete() {
        return _markersToDelete;
    }

    public String[] getMarkersToUpdate() {
        return _markersToUpdate;
    }

    public String[] getMarkersToDownload() {
        return _markersToDownload;
    }
}
