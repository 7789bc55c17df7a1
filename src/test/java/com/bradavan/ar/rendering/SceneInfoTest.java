/*
 * Checks how RenderingManager delivers scene info to the listener when ARNativeWrapper reports a
 * found marker or pattern code. Scenes come from marker records written for CloudServer. A scene
 * with cacheEnabled keeps its first content even after the server's copy changes, while an
 * uncached scene is fetched again. A scene with a newer engine version only triggers
 * sceneEngineToUpdate. Once loaded, GetSceneInfo returns the same object the listener was given.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.data.LocalRecognitionService;

import org.junit.Test;

/** Scene info for a found marker or pattern code, from the local store or the cloud. */
public class SceneInfoTest extends RenderingTestBase {

    @Test
    public void foundMarkerGetsItsSceneFromTheCloud() throws Exception {
        marker("cat_m1", false, scene("s1", 0, true, 1, "play v1"));
        RenderingManager manager = startManager();

        ARNativeWrapper.LocalMarkerFound(1, "cat_m1");
        idle();

        assertEquals("s1", _listener.scene.getSceneId());
        assertEquals("play v1", _listener.scene.getSceneScriptContent());
        // the renderer's later asks get the loaded scene
        assertSame(_listener.scene, manager.GetSceneInfo("cat_m1", -1));
    }

    @Test
    public void sceneIsFoundWhenTheRecognitionPartMadeTheDatabase() throws Exception {
        // The local recognition store is opened before the marker record exists, so the scene
        // lookup starts from a database the recognition side created.
        new LocalRecognitionService(_activity).getMarker("cat_m1");
        marker("cat_m1", false, scene("s1", 0, true, 1, "play v1"));
        startManager();

        ARNativeWrapper.LocalMarkerFound(1, "cat_m1");
        idle();
        assertEquals("s1", _listener.scene.getSceneId());
    }

    @Test
    public void storedSceneIsUsedUntilObsolete() throws Exception {
        marker("cat_m1", false, scene("s1", 0, true, 1, "cached v1"));
        marker("cat_m2", false, scene("s2", 0, false, 1, "uncached v1"));
        RenderingManager manager = startManager();
        manager.GetSceneInfo("cat_m1", -1);
        idle();
        manager.GetSceneInfo("cat_m2", -1);
        idle();

        // Both records are replaced with v2 scripts after each scene was fetched once.
        marker("cat_m1", false, scene("s1", 0, true, 1, "cached v2"));
        marker("cat_m2", false, scene("s2", 0, false, 1, "uncached v2"));
        // The call itself returns null and delivers its result to the listener after idling. The
        // cached scene keeps its v1 script, and the uncached one brings back v2.
        assertNull(manager.GetSceneInfo("cat_m1", -1));
        idle();
        assertEquals("cached v1", _listener.scene.getSceneScriptContent());
        manager.GetSceneInfo("cat_m2", -1);
        idle();
        assertEquals("uncached v2", _listener.scene.getSceneScriptContent());
    }

    @Test
    public void patternCodeSceneForANewerEngineAsksForAnUpdate() throws Exception {
        marker("cat_m3", true, scene("s3", 7, true, 2, "newer"));
        startManager();

        // The marker has the AR logo enabled, so finding it alone loads no scene; the pattern code
        // 7 then selects scene s3.
        ARNativeWrapper.LocalMarkerFound(3, "cat_m3");
        idle();
        assertNull(_listener.scene);
        ARNativeWrapper.PMarkCodeFound(3, "cat_m3", 7);
        idle();

        // Scene s3 asks for engine version 2, which leads to exactly one sceneEngineToUpdate call
        // and no scene delivered.
        assertEquals(1, _listener.engineToUpdate);
        assertNull(_listener.scene);
    }
}
