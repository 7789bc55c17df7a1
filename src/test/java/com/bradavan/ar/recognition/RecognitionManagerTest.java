/*
 * Tests RecognitionManager by starting sessions with LOCAL or GLOBAL storage and TAP_TO_SCAN or
 * CONTINUOUS_SCAN mode, then calling ARNativeWrapper's static callbacks as the native engine
 * would. Each test checks what reaches the app: the Listener's event log and found markers, the
 * local marker store, and the camera preference file. setUp builds a Robolectric activity, a
 * manager from Licensed and a cloud server over the shared records folder. tearDown stops both and
 * restores the static MarkerCacheSize and Licensed flag, because static state would otherwise
 * carry into the next test. Asynchronous work is waited on with Licensed.await or Licensed.settle
 * before asserting.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode;
import com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/** Recognition through RecognitionManager, the engine's callbacks and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionManagerTest {

    /** The app's listener: records each event. */
    static class Listener implements IRecognitionListener {
        /**
         * Events are kept in call order; tests compare its toString with lists such as
         * "[markerNotFound]", so order and spelling both matter.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Found markers are kept in order, so tests wait on its size and read the newest by index.
         */
        final List<Marker> found = new ArrayList<Marker>();
        /**
         * This is the answer isConnectionAvailable gives; setting it false drives the offline
         * paths, namely the local store lookup and internetConnectionNeeded.
         */
        boolean online = true;

        public boolean isConnectionAvailable(Context context) { return online; }
        public void ARLogoFound(String id, int code) { events.add("ARLogoFound " + id + " " + code); }
        public void markerFound(Marker m) { found.add(m); events.add("markerFound " + m.getId()); }
        public void markerTrackingLost(String id) { events.add("markerTrackingLost " + id); }
        public void executingCloudSearch() { events.add("executingCloudSearch"); }
        public void cloudMarkerNotFound() { events.add("cloudMarkerNotFound"); }
        public void markerNotFound() { events.add("markerNotFound"); }
        public void internetConnectionNeeded() { events.add("internetConnectionNeeded"); }
    }

    private Activity _activity;
    private RecognitionManager _manager;
    /**
     * JUnit makes a new test instance for each test method, so the listener's lists start empty
     * every test.
     */
    private Listener _listener = new Listener();
    private CloudServer _cloud;
    private CloudRecognitionInfo _cloudInfo;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its lifecycle to the resumed state before the manager
        // is built on it.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _manager = Licensed.manager(_activity);
        _cloud = CloudServer.start(new File("stubs/cloud-records"));
        // The database code "catalogue" is the one the found markers report as their database
        // code.
        _cloudInfo = new CloudRecognitionInfo(_cloud.getUrl(), "catalogue") {};
    }

    @After
    public void tearDown() throws Exception {
        // This stops any session a test left running, so the next test starts from a stopped
        // manager.
        _manager.stopRecognition();
        _cloud.stop();
        // The static cache limit is shared by all tests and one test lowers it to 1.
        RecognitionManager.MarkerCacheSize = 25;
        Licensed.behindCheck(false);
    }

    /** Runs the tap-to-scan timer task (index 1: 10 s, 2: 15 s) as its Timer would. */
    private void timeout(int task) throws Exception {
        // The task is loaded by its binary name RecognitionManager$<task> and built with the
        // manager as its one constructor argument. Index 1 must stay the 10 s task and index 2 the
        // 15 s task.
        TimerTask t = (TimerTask) Class.forName(RecognitionManager.class.getName() + "$" + task)
                .getDeclaredConstructor(RecognitionManager.class).newInstance(_manager);
        // The task runs at once on the test thread, with no Timer and no waiting.
        t.run();
    }

    private void start(RecognitionStorage storage, RecognitionMode mode) {
        // The cloud info is passed even for LOCAL storage.
        _manager.startRecognition(new RecognitionOptions(storage, mode, _cloudInfo), _listener);
    }

    /** The engine is handed a frame, then finds no local marker. */
    private void frameNotFoundLocally(String content) throws Exception {
        // The frame is copied before the not-found callback, so in GLOBAL storage the manager has
        // a frame to send to the cloud.
        ARNativeWrapper.CopyNewFrame(ByteBuffer.wrap(content.getBytes("US-ASCII")), 0);
        ARNativeWrapper.LocalMarkerNotFound();
    }

    @Test
    public void startChangeAndStopRecognition() throws Exception {
        // A LOCAL session accepts null cloud info.
        _manager.startRecognition(new RecognitionOptions(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN, null), _listener);
        assertTrue(_manager.isRecognitionRunning());
        // Changing options on a running session keeps it running.
        _manager.changeRecognitionOptions(new RecognitionOptions(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN, _cloudInfo));
        assertTrue(_manager.isRecognitionRunning());
        _manager.stopRecognition();
        assertFalse(_manager.isRecognitionRunning());
        // not running: the engine's "not found" asks nothing of the cloud
        frameNotFoundLocally("ZGVzY3JpcHRvciBvZiBtYXJrZXIgb25l");
        // A stopped manager reports nothing, not even executingCloudSearch.
        assertTrue(_listener.events.isEmpty());
    }

    @Test
    public void tapToScanTimeoutsRaiseMarkerNotFound() throws Exception {
        start(RecognitionStorage.LOCAL, RecognitionMode.TAP_TO_SCAN);
        // With LOCAL storage the first timeout alone ends the session and reports markerNotFound
        // once.
        timeout(1);
        assertFalse(_manager.isRecognitionRunning());
        assertEquals("[markerNotFound]", _listener.events.toString());

        // GLOBAL: the 10 s timeout waits for a cloud answer, the 15 s one ends the search anyway
        _listener.events.clear();
        start(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN);
        timeout(1);
        // In GLOBAL storage no cloud answer has come yet, so the first timeout leaves the session
        // running.
        assertTrue(_manager.isRecognitionRunning());
        timeout(2);
        assertFalse(_manager.isRecognitionRunning());
        assertEquals("[markerNotFound]", _listener.events.toString());

        _listener.events.clear();
        start(RecognitionStorage.GLOBAL, RecognitionMode.TAP_TO_SCAN);
        frameNotFoundLocally("an unknown picture");
        // This reads the package-visible _dataProvider and waits until the cloud request has
        // finished.
        Licensed.await(() -> !_manager._dataProvider.isFindMarkerRequestRunning());
        // Now that the cloud has answered not found, the first timeout ends the session, after the
        // two cloud events.
        timeout(1);
        assertFalse(_manager.isRecognitionRunning());
        assertEquals("[executingCloudSearch, cloudMarkerNotFound, markerNotFound]", _listener.events.toString());
    }

    @Test
    public void localMarkerFoundIsReportedWithCloudDataTrackedAndLost() throws Exception {
        start(RecognitionStorage.LOCAL, RecognitionMode.TAP_TO_SCAN);
        // Internal id 31 is the engine's number for marker1. The marker's data comes from the
        // cloud asynchronously, hence the wait.
        ARNativeWrapper.LocalMarkerFound(31, "marker1");
        Licensed.await(() -> _listener.found.size() == 1);
        Marker m = _listener.found.get(0);
        assertEquals("marker1", m.getId());
        assertEquals(31, m.getInternalId());
        assertEquals("{\"title\":\"Marker one\"}", m.getCustomData());
        assertEquals("catalogue", m.getDatabase().getCode());
        // The metadata was saved locally by the time the listener heard of the marker.
        assertTrue(m.isTracking());
        // the data was stored locally (metadata only: no descriptor was asked for)
        assertNotNull(new LocalRecognitionService(_activity).getMarker("marker1"));

        // found again: reported at once; then an AR logo code and the pose getters
        ARNativeWrapper.LocalMarkerFound(31, "marker1");
        // Pattern code 5 is stored on the current marker and also reported as ARLogoFound.
        ARNativeWrapper.PMarkCodeFound(31, "marker1", 5);
        assertEquals(5, RecognitionFragment.getCurrentMarker().getPatternCode());
        // A repeated find of internal id 31 hands back the same Marker object.
        assertSame(m, RecognitionFragment.getCurrentMarker());
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, RecognitionFragment.getCurrentModelViewMatrix(), 0);
        assertEquals(16, RecognitionFragment.getCurrentProjectionMatrix().length);

        // Losing tracking resets the pattern code to -1 and clears the current marker.
        ARNativeWrapper.MarkerTrackingLost(31, "marker1");
        assertFalse(m.isTracking());
        assertEquals(-1, m.getPatternCode());
        assertNull(RecognitionFragment.getCurrentMarker());
        assertFalse(RecognitionFragment.isTracking());
        assertEquals("[markerFound marker1, markerFound marker1, ARLogoFound marker1 5, markerTrackingLost marker1]",
                _listener.events.toString());

        // found again after it was lost: the provider's cache answers, the cloud is not asked
        _cloud.stop();
        ARNativeWrapper.LocalMarkerFound(31, "marker1");
        Licensed.await(() -> _listener.found.size() == 3);
        assertEquals("{\"title\":\"Marker one\"}", _listener.found.get(2).getCustomData());
    }

    @Test
    public void callbacksForAMarkerNotInTheActiveTableAreHeard() throws Exception {
        start(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN);
        // Internal id 40 was never found, yet its lost and logo callbacks are still forwarded.
        ARNativeWrapper.MarkerTrackingLost(40, "unseen");
        ARNativeWrapper.PMarkCodeFound(40, "unseen", 2);
        assertEquals("[markerTrackingLost unseen, ARLogoFound unseen 2]", _listener.events.toString());
    }

    @Test
    public void offlineMarkerComesFromTheLocalStore() throws Exception {
        _listener.online = false;
        // The fourth argument is false, so this database is not a cloud one.
        MarkerDatabase db = new MarkerDatabase("7", "shipped", "{}", false, new Date(), new Date());
        new LocalRecognitionService(_activity).saveMarker(new com.bradavan.ar.recognition.data.models.Marker(
                "local1", true, "", "local data", null, null, false, new Date(), new Date(), db), false);
        start(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN);
        // The listener is offline, so this lookup has only the saved row to use.
        ARNativeWrapper.LocalMarkerFound(32, "local1");
        Licensed.await(() -> _listener.found.size() == 1);
        assertEquals("local data", _listener.found.get(0).getCustomData());
        assertEquals("shipped", _listener.found.get(0).getDatabase().getCode());
        assertTrue(_listener.found.get(0).isArLogoEnabled());

        // unknown everywhere: nothing is reported
        ARNativeWrapper.LocalMarkerFound(33, "nowhere");
        // settle lets pending work finish, so the unchanged count shows that nothing was reported.
        Licensed.settle();
        assertEquals(1, _listener.found.size());
    }

    @Test
    public void globalSearchSendsTheFrameToTheCloudStoresTheHitAndTrimsTheCache() throws Exception {
        // With room for one marker, saving marker1 must evict "older".
        RecognitionManager.MarkerCacheSize = 1;
        LocalRecognitionService store = new LocalRecognitionService(_activity);
        MarkerDatabase db = new MarkerDatabase("9", "old", "", true, new Date(), new Date());
        store.saveMarker(new com.bradavan.ar.recognition.data.models.Marker(
                "older", false, "", "", new Date(0), new Date(Long.MAX_VALUE / 2), true, new Date(), new Date(), db), false);
        start(RecognitionStorage.GLOBAL, RecognitionMode.CONTINUOUS_SCAN);

        // The local miss in GLOBAL storage sends the frame to the cloud, and the hit is stored as
        // marker1.
        frameNotFoundLocally("ZGVzY3JpcHRvciBvZiBtYXJrZXIgb25l");
        Licensed.await(() -> !_manager._dataProvider.isFindMarkerRequestRunning());
        assertEquals("[executingCloudSearch]", _listener.events.toString());
        assertEquals("{\"title\":\"Marker one\"}", store.getMarker("marker1").getCustomData());
        assertNull(store.getMarker("older"));

        frameNotFoundLocally("an unknown picture");
        Licensed.await(() -> !_manager._dataProvider.isFindMarkerRequestRunning());
        // An unknown picture yields a second cloud search followed by cloudMarkerNotFound.
        assertEquals("[executingCloudSearch, executingCloudSearch, cloudMarkerNotFound]", _listener.events.toString());

        _listener.online = false;
        frameNotFoundLocally("ZGVzY3JpcHRvciBvZiBtYXJrZXIgb25l");
        // Index 3 follows the three earlier events; offline, no cloud search is started.
        assertEquals("internetConnectionNeeded", _listener.events.get(3));
    }

    @Test
    public void calibrationComesFromTheCloudThenFromThePreferences() throws Exception {
        // The file name is the package name joined directly to "camera_pref", with no separator.
        SharedPreferences prefs = _activity.getSharedPreferences(_activity.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
        start(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN);
        // This waits for the last of the camParam keys the cloud answer writes.
        Licensed.await(() -> prefs.contains("camParam4"));
        // the stand-in engine decrypts nothing, so the cached values are its zeros
        assertEquals(0f, prefs.getFloat("camParam1", -1), 0);

        // commit() writes synchronously, so the next session sees 2.
        prefs.edit().putFloat("camParam1", 2f).commit();
        _cloud.stop();
        start(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN);
        Licensed.settle();
        // With the cloud down, the preference value is read and left at 2.
        assertEquals(2f, prefs.getFloat("camParam1", -1), 0);
    }

    @Test
    public void uncalibratedDeviceCachesNothing() throws Exception {
        // With Build.MODEL changed, the device is not one the cloud calibrates, so no preferences
        // are written.
        org.robolectric.shadows.ShadowBuild.setModel("Other Phone");
        start(RecognitionStorage.LOCAL, RecognitionMode.CONTINUOUS_SCAN);
        Licensed.settle();
        assertTrue(_activity.getSharedPreferences(_activity.getPackageName() + "camera_pref", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
