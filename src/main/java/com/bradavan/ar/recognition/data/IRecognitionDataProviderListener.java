package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Receives the results of the RecognitionDataProvider requests on the main thread.
 */
public interface IRecognitionDataProviderListener extends INetworkInfoProvider {
    void getMarkerCallback(Marker marker);
    void getCameraParamCallback(double[] params);
    void findMarkerCallback(Marker marker);
    void findSimilarMarkerCallback(String[] markersId);
}
