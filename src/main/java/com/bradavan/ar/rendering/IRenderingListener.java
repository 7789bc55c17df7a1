/*
 * Callbacks a recognition listener must also implement to receive rendering events;
 * RenderingManager casts its listener to this type before calling them.
 */
package com.bradavan.ar.rendering;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.rendering.data.SceneInfo;

public interface IRenderingListener extends IRecognitionListener {

    void arEventHandler(String senderId, RenderingManager.ArEventType eventType, String eventArgument);

    void sceneInfoLoaded(SceneInfo scene);

    void tooMuchRAM(String sceneId);

    void sceneEngineToUpdate();

    void sceneRenderReady();
}
