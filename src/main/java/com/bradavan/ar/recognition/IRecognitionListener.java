package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Recognition event callbacks. Implementers must also provide the INetworkInfoProvider methods.
 */
public interface IRecognitionListener extends INetworkInfoProvider {
    void ARLogoFound(String return_string, int pattern_code);
    void markerFound(Marker m);
    void markerTrackingLost(String markerId);
    void executingCloudSearch();
    void cloudMarkerNotFound();
    void markerNotFound();
    /**
     * Called when an internet connection is needed but not available.
     */
    void internetConnectionNeeded();
}
