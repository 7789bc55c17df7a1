/*
 * Callbacks reporting marker progress with the current marker, a final result, and errors marked
 * severe or not.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface IMarkerProgressListener {
    void onProgressChange(double progress, Marker marker);
    void onComplete(boolean result, String errorMessage);
    void onProgressError(String errorMessage, boolean severeError);
}
