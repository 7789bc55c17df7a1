/*
 * Tests the local marker store, its sync with a cloud server and the related parsing helpers.
 * setUp copies the marker1 and marker2 JSON records into a temporary folder served by a new
 * CloudServer, so a test can add, edit or break records without touching the shared ones. Markers
 * live both as rows in LocalRecognitionService and as .dat files under the app data path, and
 * tests check both. Host turns progress, completion and errors into strings. sync starts an
 * asynchronous sync and pumps the main looper until "complete" shows up.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.commons.Convert;
import com.bradavan.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The local marker store and its sync with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionDataProviderTest {

    /** The manager's side of the provider: only the connection check is used by a sync. */
    static class Host implements IRecognitionDataProviderListener, IMarkerProgressListener {
        /**
         * Entries take the forms "<progress> <markerId>", "complete <result>" and "error
         * <message>", in call order.
         */
        final List<String> events = new ArrayList<String>();
        boolean online = true;
        /**
         * This holds the message from the latest onComplete, which tests match by prefix.
         */
        String message;

        public boolean isConnectionAvailable(Context context) { return online; }
        /**
         * Sync never uses these lookup callbacks, so they do nothing.
         */
        public void getMarkerCallback(Marker marker) { }
        public void getCameraParamCallback(double[] params) { }
        public void findMarkerCallback(Marker marker) { }
        public void findSimilarMarkerCallback(String[] markersId) { }
        public void onProgressChange(double progress, Marker marker) {
            // Progress is truncated to an int. With three markers, 100 / 3 = 33.33 logs 33 and 200
            // / 3 logs 66.
            events.add((int) progress + " " + (marker == null ? null : marker.getMarkerId()));
        }
        public void onComplete(boolean result, String message) {
            events.add("complete " + result);
            this.message = message;
        }
        public void onProgressError(String errorMessage, boolean severeError) { events.add("error " + errorMessage); }
    }

    /**
     * TemporaryFolder is deleted after each test, so records and assets never leak between tests.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * The store and the provider share this application context, so rows written through one are
     * read by the other.
     */
    private Application _context = RuntimeEnvironment.getApplication();
    private Host _host = new Host();
    private File _records;
    private CloudServer _cloud;
    private CloudRecognitionInfo _cloudInfo;
    private LocalRecognitionService _store;

    @Before
    public void setUp() throws Exception {
        _records = _folder.newFolder("records");
        // The markers subfolder must exist before copyRecord writes into it.
        new File(_records, "markers").mkdirs();
        for (String name : new String[]{"marker1.json", "marker2.json"})
            copyRecord(name);
        _cloud = CloudServer.start(_records);
        // Both database codes are given, and marker2's record comes back under "posters".
        _cloudInfo = new CloudRecognitionInfo(_cloud.getUrl(), new String[]{"catalogue", "posters"}) {};
        _store = new LocalRecognitionService(_context);
    }

    @After
    public void tearDown() {
        _cloud.stop();
        RecognitionManager.MarkerCacheSize = 25;
    }

    private void copyRecord(String name) throws Exception {
        // REPLACE_EXISTING lets a test copy a record again over an edited one.
        Files.copy(new File("stubs/cloud-records/markers/" + name).toPath(), new File(_records, "markers/" + name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Cloud markers get database id "1" with code catalogue, and other markers get "5" with code
     * shipped. Every marker carries the same base64 descriptor and the given publication end and
     * update date.
     */
    private static Marker marker(String id, boolean cloud, Date publishedTo, Date updateDate) {
        MarkerDatabase db = new MarkerDatabase(cloud ? "1" : "5", cloud ? "catalogue" : "shipped", "", cloud, new Date(), new Date());
        return new Marker(id, false, "ZGF0YQ==", "", new Date(0), publishedTo, true, updateDate, new Date(), db);
    }

    private File datFile(String id) {
        // This is where the provider writes a marker's descriptor; tests check its existence
        // alongside the row.
        return new File(RecognitionManager.getAppDataPath(_context) + "markers/" + id + ".dat");
    }

    /** The app's context, its assets a package holding the one file. */
    private Context withAsset(String path, byte[] content) throws Exception {
        // The zip holds one entry under assets/, the layout an APK gives its assets.
        File apk = _folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + path));
            zip.write(content);
        }
        // Reflection is used because AssetManager's constructor and addAssetPath are not public
        // API.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden; the databases and files still come from the application
        // context.
        return new ContextWrapper(_context) {
            public AssetManager getAssets() { return assets; }
        };
    }

    private void sync(RecognitionDataProvider provider) throws Exception {
        _host.events.clear();
        provider.executeSyncLocalMarkers(false, _host);
        // This waits at most 1000 × 10 ms = 10 s, idling the main looper each round so posted
        // callbacks run, and stops as soon as "complete" appears.
        for (int i = 0; i < 1000 && !_host.events.toString().contains("complete"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void syncLocalMarkersDeletesUpdatesAndDownloadsWithProgress() throws Exception {
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, _cloudInfo, _host, "device");
        // The epoch update date makes the stored marker1 older than the cloud's record.
        provider.saveLocalMarker(marker("marker1", true, new Date(Long.MAX_VALUE / 2), new Date(0)), false, true);
        // "gone" is a cloud marker the server does not list, so sync must delete it.
        provider.saveLocalMarker(marker("gone", true, new Date(Long.MAX_VALUE / 2), new Date(0)), false, true);
        assertTrue(datFile("gone").exists());

        sync(provider);
        // The two downloads, marker1 updated and marker2 new, each move progress by half.
        assertEquals("[50 marker1, 100 marker2, complete true]", _host.events.toString());
        assertNull(_store.getMarker("gone"));
        assertFalse(datFile("gone").exists());
        assertTrue(datFile("marker2").exists());
        assertEquals("posters", _store.getMarker("marker2").getDatabase().getCode());
        // The stored update date is now the cloud's, not the epoch.
        assertTrue(_store.getMarker("marker1").getUpdateDate().getTime() > 0);

        // nothing left to do: no progress, still a success
        sync(provider);
        // The second sync finds no differences, yet still reports success.
        assertEquals("[complete true]", _host.events.toString());
    }

    @Test
    public void syncReportsErrors() throws Exception {
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, _cloudInfo, _host, "device");
        // a record the cloud lists but cannot hand out
        Files.write(new File(_records, "markers/marker3.json").toPath(),
                "{\"id\": \"marker3\", \"updateDate\": \"2026-01-01T00:00:00\"}".getBytes());
        sync(provider);
        assertEquals(5, _host.events.size());
        assertEquals("[33 marker1, 66 marker2]", _host.events.subList(0, 2).toString());
        assertTrue(_host.events.get(2).startsWith("error "));
        // The failed download still ends at 100, with no marker, before completion is reported as
        // false.
        assertEquals("[100 null, complete false]", _host.events.subList(3, 5).toString());
        assertTrue(_host.message.startsWith("[[syncLocalMarkers] downloadMarkerError: "));

        _cloud.stop();
        // With the server stopped, sync fails at listing, which gives a different message prefix.
        sync(provider);
        assertEquals("[complete false]", _host.events.toString());
        assertTrue(_host.message.startsWith("[syncLocalMarkers] ERROR: "));

        // offline: only the local clean-up runs
        _host.online = false;
        // Offline, only local clean-up runs, and it counts as success.
        sync(provider);
        assertEquals("[complete true]", _host.events.toString());
    }

    @Test
    public void staticSyncMarkersStopsAtTheRefusedLicenceAndSyncMarker() throws Exception {
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, _cloudInfo, _host, "device");
        provider.saveLocalMarker(marker("marker1", true, null, new Date()), false, true);
        try {
            // The static entry point throws on the licence check before any work. No progress is
            // reported, marker1 keeps its row and file, and marker2 is not fetched.
            RecognitionDataProvider.SyncMarkers(_context, new String[]{"marker2"}, new String[]{"marker1"}, _cloudInfo, _host);
            fail();
        } catch (Exception e) {
            assertEquals("License check failed", e.getMessage());
        }
        assertTrue(_host.events.isEmpty());
        assertNotNull(_store.getMarker("marker1"));
        assertTrue(datFile("marker1").exists());
        assertNull(_store.getMarker("marker2"));

        // The instance method downloads one marker and writes its .dat file.
        assertEquals("marker2", provider.SyncMarker("marker2").getMarkerId());
        assertTrue(datFile("marker2").exists());
        try {
            provider.SyncMarker("nope");
            fail();
        } catch (Exception e) {
            // An id the cloud lacks throws with the id in the message.
            assertEquals("Marker nope not found", e.getMessage());
        }
    }

    @Test
    public void getMarkerDropsUnpublishedCloudMarkers() throws Exception {
        final List<Marker> results = new ArrayList<Marker>();
        // The anonymous Host captures what getMarkerCallback receives.
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, _cloudInfo, new Host() {
            public void getMarkerCallback(Marker marker) { results.add(marker); }
        }, "device");
        // stored a day ago, the cloud has since ended its publication
        Marker local = marker("marker2", true, new Date(Long.MAX_VALUE / 2), new Date());
        // The download date is 2 × 86,400,000 = 172,800,000 ms ago, so the stored copy is stale
        // and the cloud is asked again.
        local.setDownloadDate(new Date(System.currentTimeMillis() - 2 * 86400000L));
        _store.saveMarker(local, false);
        String record = new String(Files.readAllBytes(new File(_records, "markers/marker2.json").toPath()));
        // The record's publication end is moved into the past, which ends publication.
        Files.write(new File(_records, "markers/marker2.json").toPath(), record.replace("2099-12-31", "2020-12-31").getBytes());
        provider.executeGetMarker("marker2", true);
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        // An unpublished marker is reported as null and also removed from the store.
        assertNull(results.get(0));
        assertNull(_store.getMarker("marker2"));
    }

    @Test
    public void obsoleteDataIsDeletedAndTheCacheTrimmedOldestFirst() throws Exception {
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, _cloudInfo, _host, "device");
        // The publication end is one day ago, so the marker has expired.
        provider.saveLocalMarker(marker("expired", true, new Date(System.currentTimeMillis() - 86400000L), new Date()), false, true);
        provider.saveLocalMarker(marker("shipped", false, null, new Date()), false, true);
        new File(datFile("stray").getParent()).mkdirs();
        // This one-byte .dat file has no row behind it.
        Files.write(datFile("stray").toPath(), new byte[1]);
        LocalRecognitionService.deleteObsoleteLocalData(_context, true, false);
        assertNull(_store.getMarker("expired"));
        assertFalse(datFile("expired").exists());
        // A file with no row is deleted along with expired markers.
        assertFalse(datFile("stray").exists());
        // The non-cloud marker survives even without a publication end.
        assertNotNull(_store.getMarker("shipped"));
        assertTrue(datFile("shipped").exists());

        // only cloud markers are synced and trimmed, the one accessed longest ago first
        for (String id : new String[]{"a", "b", "c"}) {
            provider.saveLocalMarker(marker(id, true, null, new Date()), false, true);
            // The 5 ms pause gives each marker a distinct access time, so the trim order is fixed.
            Thread.sleep(5);
        }
        // Sync request data lists only cloud markers. TreeSet sorts the keys, since the map order
        // is not relied on.
        assertEquals("[a, b, c]", new TreeSet<String>(_store.getMarkersSyncRequestData().keySet()).toString());
        // The count of 4 is the shipped marker plus a, b and c.
        assertEquals(4, _store.getLocalMarkersCount());
        // Reading a refreshes its access time, which leaves b as the one accessed longest ago.
        _store.getMarker("a");
        RecognitionManager.MarkerCacheSize = 3;
        // At a limit of 3, b is removed with its file, leaving the shipped marker, a and c.
        provider.checkLocalMarkerCache("c", false, _context);
        assertNull(_store.getMarker("b"));
        assertFalse(datFile("b").exists());
        assertEquals(3, _store.getLocalMarkersCount());
        RecognitionManager.MarkerCacheSize = 1;
        // At a limit of 1, the cloud markers drop to a alone, while the shipped marker stays.
        provider.checkLocalMarkerCache("a", false, _context);
        assertEquals("[a]", _store.getMarkersSyncRequestData().keySet().toString());
        assertNotNull(_store.getMarker("shipped"));
    }

    @Test
    public void obsoleteAndPublishedMarkers() {
        long now = System.currentTimeMillis();
        Marker m = marker("m", true, new Date(now + 86400000L), new Date());
        // A publication end one day ahead on a fresh marker needs no sync.
        assertFalse(m.needToSync());
        // A download a day and a second ago makes the marker obsolete, though it is still
        // published.
        m.setDownloadDate(new Date(now - 86400000L - 1000));
        assertTrue(m.isObsolete());
        assertTrue(m.isPublished());
        m = marker("m", true, new Date(now + 86400000L), new Date());
        // With caching disabled, a fresh download is obsolete at once.
        m.setCacheEnabled(false);
        assertTrue(m.isObsolete());
        // A publication end one second ago means the marker is unpublished and must sync.
        m = marker("m", true, new Date(now - 1000), new Date());
        assertFalse(m.isPublished());
        assertTrue(m.needToSync());
        // markers of a database that is not a cloud one never go stale
        m = marker("m", false, new Date(now - 1000), new Date());
        // This is not a cloud database, so even with caching off the marker never needs a sync.
        m.setCacheEnabled(false);
        assertFalse(m.needToSync());
    }

    @Test
    public void markersShippedInAssetsAreLoadedAtStart() throws Exception {
        // The published dates are the string "null", which the date parser turns into null.
        Context app = withAsset("markers/marker1.json", ("{\"markerId\": \"shipped1\", \"markerDescriptor\": \"ZGF0YQ==\", \"markerCustomData\": \"x\","
                + " \"markerUpdateDate\": \"2026-01-10T09:00:00\", \"cacheEnabled\": true, \"publishedFrom\": \"null\","
                + " \"publishedTo\": \"null\", \"markerDatabase\": {\"id\": \"5\", \"code\": \"shipped\", \"customData\": \"\", \"cloud\": false}}").getBytes());
        // No cloud info is needed to load shipped markers from assets.
        new RecognitionDataProvider(app, null, _host, "device").loadLocalMarkersOnStartup(false);
        assertEquals("x", _store.getMarker("shipped1").getCustomData());
        // The shipped marker gets a .dat file as well as a row.
        assertEquals("data", new String(Files.readAllBytes(datFile("shipped1").toPath())));
    }

    @Test
    public void precompiledDatabaseNamedWithoutSuffixIsTheOneOpened() throws Exception {
        File shipped = new File(_folder.getRoot(), "shipped");
        // This builds a real SQLite file holding one Markers row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(shipped, null);
        db.execSQL("CREATE TABLE Markers (markerId PRIMARY KEY)");
        db.execSQL("INSERT INTO Markers VALUES ('shipped1')");
        db.close();
        // The database is shipped in assets as databases/markers, with no file suffix.
        Context app = withAsset("databases/markers", Files.readAllBytes(shipped.toPath()));
        Field checked = SQLiteRecognitionStorageOpenHelper.class.getDeclaredField("_dbChecked");
        Field path = SQLiteRecognitionStorageOpenHelper.class.getDeclaredField("_databasePath");
        checked.setAccessible(true);
        path.setAccessible(true);
        // The helper's static flags are reset so loading runs afresh. The finally block resets
        // them again for other tests.
        checked.set(null, false);
        path.set(null, null);
        try {
            SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(app, "markers", 4);
            SQLiteRecognitionStorageOpenHelper helper = new SQLiteRecognitionStorageOpenHelper(app, "markers", 4);
            // One row shows that the shipped file, not a new empty database, was opened.
            assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "Markers"));
            helper.close();
        } finally {
            checked.set(null, false);
            path.set(null, null);
        }
    }

    @Test
    public void syncRequestKeepsADateForEveryMarker() {
        // a marker with no update date, since deleted in the cloud, then one the cloud has updated
        HashMap<String, MarkerSyncRequestData> local = new LinkedHashMap<String, MarkerSyncRequestData>();
        // A null update date must still produce a request entry.
        local.put("gone", new MarkerSyncRequestData(null, new Date()));
        local.put("marker1", new MarkerSyncRequestData(new Date(0), new Date()));
        CloudResponse response = new CloudRecognitionService(_cloudInfo, "device").getMarkersToSync(local, 5);
        assertTrue(response.getErrorMessage(), response.isSuccess());
        MarkerSyncResponse sync = (MarkerSyncResponse) response.getDataObject();
        // The cloud does not know "gone", so it is to be deleted.
        assertArrayEquals(new String[]{"gone"}, sync.getMarkersToDelete());
        // marker1's epoch date is older than the cloud's, so it is to be updated.
        assertArrayEquals(new String[]{"marker1"}, sync.getMarkersToUpdate());
    }

    @Test
    public void dateFormats() throws Exception {
        Date newYear = new Date(1767225600000L);
        assertEquals("/Date(1767225600000)/", Convert.DateToJSONString(newYear));
        // The /Date(ms)/ form round-trips the same millisecond value.
        assertEquals(newYear, Convert.JSONDateToJavaDate("/Date(1767225600000)/"));
        assertEquals(newYear, Convert.JSONISO8601DateToJavaDate("2026-01-01T00:00:00Z"));
        // 02:00 at +02:00 is 00:00 UTC, so both ISO forms name the same instant.
        assertEquals(newYear, Convert.JSONISO8601DateToJavaDate("2026-01-01T02:00:00+02:00"));
        // the web API's dates carry no zone: they are read in the device's
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-10 09:30"),
                CloudRecognitionService.getDateFromWsDateString("2026-01-10T09:30:00"));
        // The literal string "null" parses to null rather than throwing.
        assertNull(CloudRecognitionService.getDateFromWsDateString("null"));
        String date = CloudRecognitionService.getRequestHeaders(new URL("http://h/x?y"), "GET", "").get("Date");
        // The Date header is in RFC 1123 form, always in GMT.
        assertTrue(date, date.matches("[A-Z][a-z]{2}, \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
    }
}
