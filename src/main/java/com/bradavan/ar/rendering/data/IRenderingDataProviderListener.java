package com.bradavan.ar.rendering.data;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

/**
 * Receives the results of the RenderingDataProvider requests on the main thread: the recognition
 * callbacks plus scene info and media elements.
 */
public interface IRenderingDataProviderListener extends IRecognitionDataProviderListener {
    void getSceneInfoCallback(MarkerScene scene, JSONObject sceneJSON);
    void getMediaElementCallback(MediaElement mediaElement);
    void mediaElementFileReady(MediaElement mediaElement, String filePath);
    void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage);
}
