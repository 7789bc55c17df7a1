/*
 * Shared setup for Robolectric rendering tests. Before each test it sets the licence flag behind
 * its check and makes AsyncTasks run on the caller's thread. It empties the static video registry,
 * starts CloudServer on a fresh records folder and builds an Activity up to started. A test writes
 * marker and media records with marker, scene and media, then calls startManager, which starts
 * recognition against that server and reports to a Listener that keeps what each callback was
 * given. tearDown stops the server and clears the licence flag.
 */
package com.bradavan.ar.rendering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.bradavan.ar.recognition.Licensed;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Shared setup of the rendering tests: behind the licence check, AsyncTasks run inline, an
 * Activity, the cloud stand-in on records written by the test, and an app listener that keeps
 * what it is told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RenderingTestBase {

    /**
     * Gives each test new folders for records and packages; JUnit deletes them afterwards.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    protected File _records;
    protected CloudServer _cloud;
    protected ActivityController<Activity> _controller;
    protected Activity _activity;
    protected Listener _listener = new Listener();

    @Before
    public void setUp() throws Exception {
        Licensed.behindCheck(true);
        // Every AsyncTask body runs inside execute on the calling thread, so background work has
        // finished when the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // VideoAssets is static and outlives a test, so it is emptied to keep an earlier test's
        // videos from being found by id.
        RenderingNativeWrapper.VideoAssets.clear();
        _records = _tmp.newFolder();
        _cloud = CloudServer.start(_records);
        // Created and started but not resumed; tests that need a resumed Activity resume it
        // through _controller.
        _controller = Robolectric.buildActivity(Activity.class).create().start();
        _activity = _controller.get();
    }

    @After
    public void tearDown() throws Exception {
        _cloud.stop();
        // The flag is set through a static call, so it is turned off here to keep it from carrying
        // into later tests.
        Licensed.behindCheck(false);
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock;
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RenderingManager startManager() {
        return startManager(new RenderingManager(_activity, _activity.getAssets()));
    }

    protected RenderingManager startManager(RenderingManager manager) {
        // Local storage and continuous scanning, with cloud info pointing at this test's server
        // URL and database code "cat"; callbacks go to _listener.
        manager.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, new CloudRecognitionInfo(_cloud.getUrl(), "cat") { }), _listener);
        return manager;
    }

    /** A marker record of the cloud stand-in, in database "cat", with the given scenes. */
    protected void marker(String id, boolean arLogo, String... scenes) throws Exception {
        // Joins the scene objects with commas and no trailing comma; with no scenes the array is
        // empty.
        StringBuilder list = new StringBuilder();
        for (String s : scenes)
            list.append(list.length() > 0 ? "," : "").append(s);
        // Written as raw JSON under markers/<id>.json; the id is inserted unescaped, so it must
        // not contain quotes. arLogo sets arLogoEnabled, and the database is always "cat".
        write(new File(_records, "markers/" + id + ".json"), "{\"id\":\"" + id + "\",\"descriptor\":\"ZA==\",\"customData\":\"{}\","
                + "\"updateDate\":\"2026-01-10T09:00:00\",\"cacheEnabled\":true,\"arLogoEnabled\":" + arLogo + ","
                + "\"publishedFrom\":\"2026-01-01T00:00:00\",\"publishedTo\":\"2099-12-31T23:59:59\","
                + "\"database\":{\"id\":\"1\",\"code\":\"cat\",\"customData\":\"\",\"cloud\":true},\"scenes\":[" + list + "]}");
    }

    static String scene(String sceneId, int patternCode, boolean cacheEnabled, int engineVersion, String script) {
        // Builds one scene object; the script is inserted unescaped into a JSON string. For
        // example, scene("s1", 0, true, 1, "show v1") gives sceneId "s1", pattern code 0, caching
        // on and engine version 1.
        return "{\"sceneId\":\"" + sceneId + "\",\"patternCode\":" + patternCode + ",\"updateDate\":\"2026-01-10T09:00:00\","
                + "\"cacheEnabled\":" + cacheEnabled + ",\"sceneJSON\":{\"id\":\"" + sceneId + "\",\"engineVersion\":" + engineVersion
                + ",\"scriptContent\":\"" + script + "\",\"noMediaElements\":false}}";
    }

    /** A media record of the cloud stand-in with its file. */
    protected void media(String id, String content) throws Exception {
        // The record names <id>.bin as its file, which is written next to it with the given
        // content.
        write(new File(_records, "media/" + id + ".json"), "{\"id\":\"" + id + "\",\"file\":\"" + id + ".bin\"}");
        write(new File(_records, "media/" + id + ".bin"), content);
    }

    static void write(File file, String content) throws Exception {
        // Creates missing parent folders, so a first record in markers/ or media/ needs no setup;
        // an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** A video file in the media folder, known to Robolectric's MediaPlayer (one second long). */
    protected String videoFile(String mediaId) throws Exception {
        // The file lies at the app data path plus media/<id> and holds only the text "video".
        // Playback is simulated by Robolectric's MediaPlayer from the registered MediaInfo, not
        // decoded from the file.
        String path = RecognitionManager.getAppDataPath(_activity) + "media/" + mediaId;
        write(new File(path), "video");
        // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so the player is
        // prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return path;
    }

    /**
     * Keeps the last value of each callback, except engineToUpdate, which counts calls;
     * isConnectionAvailable answers with online, true unless a test changes it.
     */
    static class Listener implements IRenderingListener {
        boolean online = true;
        SceneInfo scene;
        int engineToUpdate;
        boolean renderReady;
        String tooMuchRAM;
        String event;

        public boolean isConnectionAvailable(Context context) { return online; }
        public void sceneInfoLoaded(SceneInfo s) { scene = s; }
        public void sceneEngineToUpdate() { engineToUpdate++; }
        public void sceneRenderReady() { renderReady = true; }
        public void tooMuchRAM(String sceneId) { tooMuchRAM = sceneId; }
        public void arEventHandler(String senderId, RenderingManager.ArEventType eventType, String eventArgument) {
            event = senderId + " " + eventType + " " + eventArgument;
        }
        public void ARLogoFound(String markerId, int code) { }
        public void markerFound(Marker m) { }
        public void markerTrackingLost(String markerId) { }
        public void executingCloudSearch() { }
        public void cloudMarkerNotFound() { }
        public void markerNotFound() { }
        public void internetConnectionNeeded() { }
    }
}
