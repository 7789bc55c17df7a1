package com.bradavan.ar.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** Media files the renderer asks for, looked up, downloaded when missing or changed. */
public class MediaFileTest extends RenderingTestBase {

    @Before
    public void setUp() throws Exception {
        super.setUp();
        marker("cat_m1", false, scene("s1", 0, true, 1, "show v1"));
        media("v1", "first");
    }

    /** A new session whose renderer asks for v1 twice, as it does until it gets a path. */
    private String askForMedia(boolean withScene) {
        return askForMedia(withScene, startManager());
    }

    private String askForMedia(boolean withScene, RenderingManager manager) {
        if (withScene) {
            manager.GetSceneInfo("cat_m1", -1);
            idle();
        }
        RenderingNativeWrapper.GetMediaFile("obj1", "v1", "s1");
        idle();
        return manager.getMediaFilePath("v1");
    }

    private String content(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void rendererGetsTheDownloadedMediaFile() throws Exception {
        String path = askForMedia(true);

        assertEquals(RecognitionManager.getAppDataPath(_activity) + "media/v1", path);
        assertEquals("first", content(path));
        assertFalse(ShadowLog.getLogsForTag("!mediaElementFileReady").isEmpty());
    }

    @Test
    public void fileIsDownloadedAgainWhenMissingOrChanged() throws Exception {
        String path = askForMedia(true);
        media("v1", "second");
        // fresh scene: the stored record is trusted
        assertEquals("first", content(askForMedia(true)));
        // no fresh scene: the cloud's hash tells the file has changed
        assertEquals("second", content(askForMedia(false)));
        // the stored record's file is gone
        new File(path).delete();
        media("v1", "third");
        assertEquals("third", content(askForMedia(true)));
    }

    @Test
    public void offlineOnlyFilesAlreadyThereAreUsed() throws Exception {
        _listener.online = false;
        assertNull(askForMedia(false));
        write(new File(RecognitionManager.getAppDataPath(_activity) + "media/v1"), "shipped");
        assertEquals("shipped", content(askForMedia(false)));
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // a folder where the file should go makes the download fail
        new File(RecognitionManager.getAppDataPath(_activity) + "media/v1/x").mkdirs();
        ShadowLog.clear();

        // the task runs on a worker thread, as on a device; the error reaches the app on the UI thread
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread worker = new Thread(command);
                worker.start();
                try { worker.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        });
        final List<Boolean> errorsOnUiThread = new ArrayList<>();
        assertNull(askForMedia(true, startManager(new RenderingManager(_activity, _activity.getAssets()) {
            @Override
            public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
                errorsOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
                super.downloadMediaElementFileError(mediaElement, errorMessage);
            }
        })));
        assertEquals(Arrays.asList(true), errorsOnUiThread);
        assertFalse(ShadowLog.getLogsForTag("!!downloadFileError!!").isEmpty());
    }
}
