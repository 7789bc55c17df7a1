/*
 * Loads marker scenes and media elements for rendering. It reads the local store first and goes to
 * the cloud service only when the listener reports a connection and the local data is missing or
 * obsolete; cloud results are written back to the local store. Two AsyncTasks run these lookups
 * off the UI thread and hand their results to the listener in onPostExecute, while media-file
 * download outcomes are posted to the main looper. Two flags record running requests, but only the
 * media flag blocks new calls.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RenderingDataProvider extends RecognitionDataProvider{

    /**
     * Set in the SceneInfoRequest constructor and cleared after its onPostExecute;
     * executeSceneInfoRequest never checks it, so it only reports state to callers of
     * isGetSceneInfoRequestRunning.
     */
    boolean _getSceneInfoRequestRunning = false;
    /**
     * Guards executeGetMediaElement: a call made while a media request runs is dropped, not
     * queued.
     */
    private boolean _executeGetMediaElementRequestRunning = false;

    /**
     * Later code casts these services to CloudRenderingService and LocalRenderingService, and the
     * listener to IRenderingDataProviderListener, so those types must be kept.
     */
    public RenderingDataProvider(Context context, CloudRecognitionInfo cri, IRenderingDataProviderListener listener, String deviceId){
        super();
        this._context = context;
        this._dataProviderListener = listener;
        this._cloudRecognitionService = new CloudRenderingService(cri, deviceId);
        this._localRecognitionService = new LocalRenderingService(context);
        this._cachedMarker = null;
    }


    public boolean isGetSceneInfoRequestRunning() {
        return _getSceneInfoRequestRunning;
    }


    /**
     * Uses the thread pool, so several scene requests can run at the same time; each one
     * overwrites the shared running flag.
     */
    public void executeSceneInfoRequest(String markerId, int pattern, String sceneId) {
        SceneInfoRequest asynchRequest = new SceneInfoRequest(markerId, pattern, sceneId);
        asynchRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SceneInfoRequest extends AsyncTask<Void, Void, List<MarkerScene>>{

        private String markerId;
        private String sceneId;
        private int patternCode;

        /**
         * The constructor runs on the calling thread, so the flag is already true when
         * executeSceneInfoRequest returns.
         */
        SceneInfoRequest(String markerId, int patternCode, String sceneId){
            _getSceneInfoRequestRunning = true;
            this.markerId = markerId;
            this.sceneId = sceneId;
            this.patternCode = patternCode;
        }

        @Override
        protected List<MarkerScene> doInBackground(Void... voids) {
            return getSceneInfo(this.markerId, this.patternCode, this.sceneId);
        }

        @Override
        protected void onPostExecute(List<MarkerScene> scenes) {
            // Only the first scene is delivered; a null or empty result gives no callback at all,
            // though the flag is still cleared.
            if (scenes!=null && scenes.size()>0) {
                ( (IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(scenes.get(0), RenderingDataProvider.sceneJSONFromMarkerScenes(scenes.get(0)));
            }
            _getSceneInfoRequestRunning = false;
        }
    }

    /**
     * With a connection, it returns a local list whose first scene is not obsolete; otherwise it
     * asks the cloud and saves a successful answer. If the cloud fails or throws, the local list
     * is returned even if obsolete. Offline, the local list is returned as is. The result is never
     * null.
     */
    private List<MarkerScene> getSceneInfo(String markerId, int patternCode, String sceneId)
    {
        List<MarkerScene> scenesInfo = ((LocalRenderingService)_localRecognitionService).getMarkerScenes(markerId, patternCode, sceneId);
        if (_dataProviderListener.isConnectionAvailable(_context)) //an internet connection is available, check if new scenes are available
        {
            if (scenesInfo !=null && scenesInfo.size()>0 && !scenesInfo.get(0).isObsolete()) {
                //return local data
                return scenesInfo;
            }
            //if we don't have scenes or they are obsolete we go to the cloud
            try{
                CloudResponse cr = ((CloudRenderingService)_cloudRecognitionService).getMarkerScenes(markerId, patternCode, sceneId);
                if (cr.isSuccess())
                {
                    // The response's data object is cast without checking, so the cloud service
                    // must put a List of MarkerScene there.
                    scenesInfo = (List<MarkerScene>)cr.getDataObject();
                    ((LocalRenderingService)_localRecognitionService).saveMarkerScenes(scenesInfo, markerId);
                }
            }
            catch (Exception ex)
            {
                // The exception is only logged; the method keeps the local list it read earlier.
                Log.e("getSceneInfoRequest", "error: " + ex.getMessage());
            }
        }
        if (scenesInfo==null)
            scenesInfo = new ArrayList<MarkerScene>();
        return scenesInfo; //empty list if no scenes are available

    }

    /**
     * Returns null for a null scene, a null or empty scene JSON string, or text that fails to
     * parse as a JSON object.
     */
    public static JSONObject sceneJSONFromMarkerScenes(MarkerScene ms) {
        if (ms != null) {
            String sceneVideoAndroid = ms.getSceneJSON();
            JSONObject cfgObject = null;
            if(sceneVideoAndroid != null && sceneVideoAndroid != ""){
                try{
                    cfgObject = new JSONObject(sceneVideoAndroid);

                }catch(Exception ex){
                    Log.e("findMarkerCallback", "Imposslbile parsare il sceneJSON");
                }
            }

            return  cfgObject;
        }
        return null;
    }

    /**
     * Runs on AsyncTask's default executor and is skipped entirely while another media request is
     * in flight.
     */
    public void executeGetMediaElement(String mediaId, final String markerId, SceneInfo sceneInfo)
    {
        if (!_executeGetMediaElementRequestRunning) {
            _executeGetMediaElementRequestRunning = true;
            GetMediaElement asynchRequest = new GetMediaElement(mediaId, markerId, sceneInfo);
            asynchRequest.execute();
        }
    }

    private class GetMediaElement extends AsyncTask<Void, Void, MediaElement> {

        GetMediaElement(String mediaId, final String sceneMarkerId, SceneInfo sceneInfo) {
            this._mediaId = mediaId;
            this._sceneMarkerId = sceneMarkerId;
            this._sceneInfo = sceneInfo;
        }

        private String _mediaId;
        private String _sceneMarkerId;
        private SceneInfo _sceneInfo;


        /**
         * Example: online, with a local record whose file exists and a fresh sceneInfo, it skips
         * the cloud and returns the local record with no download. With sceneInfo obsolete and a
         * cloud hash that differs, it updates the store, downloads the file and returns the cloud
         * copy.
         */
        @Override
        protected MediaElement doInBackground(Void... params) {
            //get the media element from the local db
            MediaElement localMedia = ((LocalRenderingService)_localRecognitionService).getMediaElement(_mediaId);
            //check connectivity in order to know whether we can use the cloud copy of the media element
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                //the file has to be downloaded if it is not present locally
                boolean mustDownloadMedia = false;
                // May be set below if the cloud hash differs from the local one, or reset if the
                // cloud call fails.
                if (localMedia==null || !localMedia.localFileExists(_context))
                    mustDownloadMedia = true;
                //if no media element is available locally or the scene info is obsolete we go to the cloud
                if (localMedia == null || _sceneInfo==null || _sceneInfo.isObsolete()) {
                    // A fresh scene means the local record is trusted, even when its file is
                    // missing; the download then uses the URL stored locally.
                    CloudResponse crMem = ((CloudRenderingService) _cloudRecognitionService).getMediaElement(_mediaId);
                    if (crMem.isSuccess()) {
                        MediaElement cloudMediaElement = (MediaElement) crMem.getDataObject();

                        if (cloudMediaElement != null) {
                            //hash other than the local copy's: the file has changed
                            if (localMedia != null && !localMedia.getFileHash().equals(cloudMediaElement.getFileHash()))
                                mustDownloadMedia = true;
                            //store the cloud media element in local db (update if already present)
                            ((LocalRenderingService) _localRecognitionService).saveMediaElement(cloudMediaElement, localMedia != null);
                            // From here on the cloud copy is used, so any download uses its URL
                            // and local path.
                            localMedia = cloudMediaElement;
                        } else {
                            //update local db deleting it
                            if (localMedia != null) {
                                ((LocalRenderingService) _localRecognitionService).deleteMediaElement(localMedia.getMediaId());
                            }
                            // A successful reply with no element means it was removed; the local
                            // record is deleted and nothing is downloaded.
                            localMedia = null;
                        }
                    } else
                    {
                        //probably network issue, don't download anything
                        mustDownloadMedia = false;
                    }
                }
                // A failed download turns the result into null, so getMediaElementCallback
                // receives null after the error callback has been posted.
                if (mustDownloadMedia && localMedia != null && !downloadMediaElementFile(localMedia))
                    localMedia = null;
            } else {
                // Offline, only the file on disk is checked, under the media directory and named
                // by the media id. If it exists, a placeholder with empty strings and the current
                // dates replaces any stored record and is saved with the flag false. Otherwise the
                // stored record is returned unchanged.
                String filePath = RenderingManager.getAppDataPath(_context) + "media/" + _mediaId;
                File out = new File(filePath);
                if (out.exists()) {
                    //the file exists locally: create a placeholder media element and store it in local db
                    localMedia = new MediaElement(_mediaId, "", "", new java.util.Date(), new java.util.Date());
                    ((LocalRenderingService) _localRecognitionService).saveMediaElement(localMedia, false);
                }
            }
            return localMedia;
        }

        /**
         * Returns false and notifies the listener on a bad URL, a thrown exception or an
         * unsuccessful response. A null response counts as success, and the listener is told the
         * file is ready. The media directory is created first.
         */
        private boolean downloadMediaElementFile(final MediaElement mediaElement){
            URL url;
            try {
                url = new URL(mediaElement.getFileUrl());
            }catch(Exception ee){
                Log.w("downloadMediaFile", "url error: " + mediaElement.getFileUrl() + " error:" + ee.getMessage());
                reportDownloadError(mediaElement, ee.getMessage());
                return false;
            }

            String targetDir = RenderingManager.getAppDataPath(_context) + "media/";
            File d = new File(targetDir);
            if (!d.exists())
                d.mkdirs();

            DownloadManager dlManager = new DownloadManager();
            // The file is written in WriteTempFile mode to the element's local path, which the
            // ready callback reports later.
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(url, null,
                    DownloadRequestInfo.DownloadFileMode.WriteTempFile, mediaElement.getLocalFilePath(_context));

            // Only URLs containing this query marker get the signed GET headers from
            // CloudRenderingService.
            if (url.toString().contains("gettype=download"))
                requestInfo.setHeaders(CloudRenderingService.getRequestHeaders(url, "GET",""));
            DownloadResponseInfo dlResponse = null;
            try {
                dlResponse = dlManager.download(requestInfo);
            }catch(Exception ee) {
                Log.w("downloadMediaFile", "download error:" + ee.getMessage());
                reportDownloadError(mediaElement, ee.getMessage());
                return false;
            }
            if (dlResponse!=null && !dlResponse.isSuccess()) {
                reportDownloadError(mediaElement, dlResponse.getInnerException().getMessage());
                return false;
            }
            // This runs on the worker thread, so the ready callback is posted to the main looper
            // before doInBackground returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((IRenderingDataProviderListener) _dataProviderListener).mediaElementFileReady(mediaElement, mediaElement.getLocalFilePath(_context));
                }
            });
            return true;
        }

        /** Tells the listener of a failed download on the UI thread, where its other callbacks arrive. */
        private void reportDownloadError(final MediaElement mediaElement, final String errorMessage) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((IRenderingDataProviderListener) _dataProviderListener).downloadMediaElementFileError(mediaElement, errorMessage);
                }
            });
        }

        @Override
        protected void onPostExecute(MediaElement mediaElement) {
            ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(mediaElement);
            // The flag is cleared only after the callback, so calling executeGetMediaElement from
            // inside getMediaElementCallback is ignored.
            _executeGetMediaElementRequestRunning = false;
        }
    }

}
