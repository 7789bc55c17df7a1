/*
 * Moves recognition markers between a cloud service and on-device storage, where each marker is a
 * descriptor file under the app data folder plus a record kept by the local service. Each public
 * execute method starts one AsyncTask of its kind, guarded by a running flag. The task does its
 * work in doInBackground and hands the result to the listener from onPostExecute, which also
 * clears the flag. Sync methods work out how many markers to fetch, then delete, update and
 * download them, reporting progress. Every save path goes through saveLocalMarker, so the
 * descriptor file and the local record are written together.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionDataProvider {
    /**
     * Each flag is set by its execute method before the task starts and cleared in that task's
     * onPostExecute. While a task of one kind is pending, a second call of that kind is silently
     * dropped, not queued.
     */
    private boolean _findMarkerRequestRunning = false;
    private boolean _findSimilarMarkerRequestRunning = false;
    private boolean _executeGetMarkerRequestRunning = false;
    private boolean _executeSyncLocalMarkersRunning = false;
    private boolean _executeGetCameraParamFromServer = false;
    protected CloudRecognitionService _cloudRecognitionService;
    protected LocalRecognitionService _localRecognitionService;
    protected Context _context;
    protected IRecognitionDataProviderListener _dataProviderListener;
    /**
     * Holds the last GetMarker result. A later GetMarker for the same id returns it without
     * reading local storage or the cloud.
     */
    protected Marker _cachedMarker;

    /**
     * Leaves the services, context and listener null, so any method here that uses them needs a
     * subclass to set them first.
     */
    protected RecognitionDataProvider() {
    }

    /**
     * The listener is only used by the async callbacks and by syncLocalMarkers. The static
     * SyncMarkers passes null and uses none of those paths.
     */
    public RecognitionDataProvider(Context context, CloudRecognitionInfo authInfo, IRecognitionDataProviderListener recognitionDataProviderListener, String deviceId) {
        _context = context;
        _dataProviderListener = recognitionDataProviderListener;
        _cloudRecognitionService = new CloudRecognitionService(authInfo, deviceId);
        _localRecognitionService = new LocalRecognitionService(context);
        _cachedMarker = null;
    }

    public boolean isFindMarkerRequestRunning() {
        return _findMarkerRequestRunning;
    }

    /**
     * FindMarkerRequest keeps the builder itself and converts it to a string only in the
     * background, so edits the caller makes before the task runs are sent.
     */
    public void executeFindMarkerRequest(StringBuilder imageBase64) {

        if (!_findMarkerRequestRunning) {
            _findMarkerRequestRunning = true;
            new FindMarkerRequest(imageBase64).execute();
        }
    }

    public boolean isFindSimilarMarkerRequestRunning() {
        return _findSimilarMarkerRequestRunning;
    }

    public void executeFindSimilarMarkerRequest(StringBuilder imageBase64) {
        if (!_findSimilarMarkerRequestRunning) {
            _findSimilarMarkerRequestRunning = true;
            new FindSimilarMarkersRequest(imageBase64).execute();
        }
    }

    /**
     * getDescriptor decides whether the cloud fetch includes the descriptor, and whether GetMarker
     * writes a descriptor file or only the record.
     */
    public void executeGetMarker(final String markerId, final boolean getDescriptor) {
        if (!_executeGetMarkerRequestRunning) {
            _executeGetMarkerRequestRunning = true;
            new GetMarker(markerId, getDescriptor).execute();
        }
    }

    /**
     * Writes to the app data path string followed directly by "markers", then "/<id>.dat". For id
     * "abc" that is <appData>markers/abc.dat. Any existing file is deleted first and the full
     * content is written. Errors are printed and swallowed, so the caller cannot tell whether the
     * write succeeded.
     */
    public static void saveLocalMarkerFile(Context context, String markerId, byte[] markerContent) {
        String filename = markerId + ".dat";
        String markersPath = RecognitionManager.getAppDataPath(context) + "markers";
        File markerPathFile = new File(markersPath);
        if (!markerPathFile.exists()) {
            markerPathFile.mkdirs();
        }

        File markerFile = new File(markersPath + "/" + filename);
        if (markerFile.exists())
            markerFile.delete();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(markerFile, false);
            outputStream.write(markerContent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With replace false, an existing descriptor file makes this return before anything is
     * written, including the local record. With replace true, both the file and the record are
     * always rewritten.
     */
    public void saveLocalMarker(final Marker marker, final boolean isRecognitionManagerRunning, boolean replace) {
        //1) check if descriptor already exists on filesystem
        String filename = marker.getMarkerId() + ".dat";
        String markersPath = RecognitionManager.getAppDataPath(this._context) + "markers";
        File file = new File(markersPath + "/" + filename);
        if (!replace && file.exists()) {
            return;
        }

        //2) if not
        //save descriptor file
        if (isRecognitionManagerRunning) {
            // While recognition is running, the still-encoded descriptor goes to the native side.
            // Otherwise it is decoded from Base64 (NO_WRAP) and written directly as a file.
            ARNativeWrapper.SaveLocalMarker(marker.getMarkerId(), marker.getMarkerDescriptor());
        } else {
            saveLocalMarkerFile(this._context, marker.getMarkerId(), Base64.decode(marker.getMarkerDescriptor(), Base64.NO_WRAP));
        }

        //add/update marker in local storage
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The second argument is true when a record with this id already exists, so an
                // existing entry is updated rather than inserted again.
                _localRecognitionService.saveMarker(marker, _localRecognitionService.getMarker(marker.getMarkerId()) != null);
            }
        };
        // The Runnable is run directly, not posted, so the record is saved on the calling thread
        // before this method returns.
        r.run();
    }

    /**
     * Imports every JSON marker bundled under the assets "markers" folder. replace is false, so
     * markers already on disk are left untouched. It also creates Android/data/<package>/markers
     * on external storage.
     */
    public void loadLocalMarkersOnStartup(final boolean isRecognitionManagerRunning) {
        AssetManager assetManager = _context.getAssets();
        String path = "markers";
        File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString(), "/Android/data");
        File appDirectory = new File(SDCardRoot, _context.getPackageName());
        File markersDirectory = new File(appDirectory, "markers");
        appDirectory.mkdirs();
        markersDirectory.mkdirs();

        InputStream in;

        try {
            //read all files in markers dir from assets
            String[] files = assetManager.list(path);
            // A single try wraps the loop, so one unreadable or malformed asset stops the import
            // of all files after it.
            for (String file : files) {

                in = assetManager.open(path + "/" + file);

                //convert InputStream to String
                ByteArrayOutputStream markerJson = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // Reads the whole asset in 1024-byte chunks. The bytes are turned into text with
                // the platform default charset.
                while ((length = in.read(buffer)) != -1)
                {
                    markerJson.write(buffer, 0, length);
                }

                in.close();

                JSONObject json =  new JSONObject(markerJson.toString());
                Marker marker = _cloudRecognitionService.getMarkerFromJSON(json);
                saveLocalMarker(marker,isRecognitionManagerRunning,false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void executeSyncLocalMarkers(final boolean isRecognitionManagerRunning, final IMarkerProgressListener listener) {
        if (!_executeSyncLocalMarkersRunning) {
            _executeSyncLocalMarkersRunning = true;
            new SyncLocalMarkers(isRecognitionManagerRunning, listener).execute();
        }
    }

    /**
     * Obsolete local data is removed even when offline. With no connection it returns without
     * error, so SyncLocalMarkers still reports success.
     */
    private void syncLocalMarkers(final boolean isRecognitionManagerRunning, final IMarkerProgressListener listener) throws Exception {
        LocalRecognitionService.deleteObsoleteLocalData(_context,true,false);
        if (!_dataProviderListener.isConnectionAvailable(_context)){
            return;
        }

        HashMap<String,MarkerSyncRequestData> markerInfo = _localRecognitionService.getMarkersSyncRequestData();

        // Example: with a cache size of 20, 5 sync entries and 10 local markers, 20+5-10=15
        // markers are requested. With 30 local markers the result is max(-5,0)=0 and the cloud is
        // not contacted.
        int markerToSyncCount = Math.max(RecognitionManager.MarkerCacheSize + markerInfo.size() - _localRecognitionService.getLocalMarkersCount(), 0);

        if (markerToSyncCount != 0) {
            CloudResponse cloudResponse = _cloudRecognitionService.getMarkersToSync(markerInfo, markerToSyncCount);
            List<String> errorLog = new ArrayList<>();

            // A failed listing throws before any local marker is deleted or changed.
            if (!cloudResponse.isSuccess()) {
                throw new Exception("[syncLocalMarkers] ERROR: " + cloudResponse.getErrorMessage());
            }

            MarkerSyncResponse response = (MarkerSyncResponse) cloudResponse.getDataObject();

            // Only updates and downloads count toward progress; deletions don't. For 2 updates and
            // 3 downloads the total is 5, and the reports run 20, 40, 60, 80, 100. The count is a
            // double so the division below is not integer division.
            double operationsCount = (response.getMarkersToDownload() == null ? 0 : response.getMarkersToDownload().length)
                    + (response.getMarkersToUpdate() == null ? 0 : response.getMarkersToUpdate().length);
            // Starts at 1 and is shared by both loops, so download progress continues from where
            // the updates stopped.
            int operationIndex = 1;
            boolean cancelExcecution = false;

            // Deletions are applied before any update or download.
            _localRecognitionService.deleteMarkers(_context, response.getMarkersToDelete(), isRecognitionManagerRunning);

            if (response.getMarkersToUpdate() != null) {
                for (int i = 0; i < response.getMarkersToUpdate().length; i++) {
                    CloudResponse markerResponse = _cloudRecognitionService.getMarker(response.getMarkersToUpdate()[i],true);
                    Marker m = null;
                    if (markerResponse.isSuccess()) {
                        m = (Marker) markerResponse.getDataObject();
                        saveLocalMarker(m, isRecognitionManagerRunning,true);
                    } else {
                        errorLog.add("[syncLocalMarkers] updateMarkerError: " + markerResponse.getErrorMessage());
                        // The listener is told of each failed fetch. Because cancelExcecution
                        // stays false as initialised, the loop carries on with the next id.
                        listener.onProgressError(markerResponse.getErrorMessage(), cancelExcecution);
                        if (cancelExcecution)
                            return;
                    }

                    // Progress is reported after failures too, with a null marker.
                    double progress = ((double) operationIndex / operationsCount) * 100;
                    listener.onProgressChange(progress, m);
                    operationIndex++;
                }
            }

            if (response.getMarkersToDownload() != null) {
                for (int i = 0; i < response.getMarkersToDownload().length; i++) {
                    CloudResponse markerResponse = _cloudRecognitionService.getMarker(response.getMarkersToDownload()[i],true);

                    Marker m = null;
                    if (markerResponse.isSuccess()) {
                        m = (Marker) markerResponse.getDataObject();
                        saveLocalMarker(m, isRecognitionManagerRunning,true);
                    } else {
                        errorLog.add("[syncLocalMarkers] downloadMarkerError: " + markerResponse.getErrorMessage());
                        listener.onProgressError(markerResponse.getErrorMessage(), cancelExcecution);
                        if (cancelExcecution)
                            return;
                    }

                    double progress = ((double) operationIndex / operationsCount) * 100;
                    listener.onProgressChange(progress, m);
                    operationIndex++;
                }
            }

            // Errors are gathered and thrown only after every fetch. Markers saved earlier stay
            // saved, and SyncLocalMarkers turns the exception into onComplete(false).
            if (errorLog.size() > 0) {
                throw new Exception(Arrays.toString(errorLog.toArray()));
            }
        }
    }

    /**
     * Deletes the oldest markers beyond MarkerCacheSize, sparing markerToKeepId. With 25 local
     * markers and a size of 20, 5 are removed; at or below the size the count is 0.
     */
    public void checkLocalMarkerCache(String markerToKeepId, boolean isRecognitionRunning, Context context) {
        _localRecognitionService.deleteOldestMarkers(Math.max
                (_localRecognitionService.getLocalMarkersCount() - RecognitionManager.MarkerCacheSize,0),
                markerToKeepId,isRecognitionRunning,context);
    }

    /**
     * Uses a CloudRecognitionInfo built from an empty array.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIds_to_delete, IMarkerProgressListener progress_listener) throws Exception {
        String[] db_array=new String[0];
        CloudRecognitionInfo db = new CloudRecognitionInfo(db_array);
        SyncMarkers(context, markerIds, markerIds_to_delete, db, progress_listener);
    }
    /**
     * Runs entirely on the calling thread, fetching one marker after another. Descriptors are
     * written as files, since saveLocalMarker is told recognition is not running.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIds_to_delete, CloudRecognitionInfo authInfo, IMarkerProgressListener progress_listener) throws Exception {
        RecognitionDataProvider dataP=new RecognitionDataProvider(context,authInfo,null, RecognitionManager.getDeviceId(context));
        AssetManager asset_manager = context.getAssets();
        // The license is checked before anything is deleted or downloaded; a refusal stops here.
        if (!ARNativeWrapper.CheckLicense(asset_manager)) throw new Exception("License check failed");
        dataP._localRecognitionService.deleteMarkers(context, markerIds_to_delete, false);
        // The division only happens inside the loop, so an empty id array makes no progress calls
        // and never divides by zero.
        int operationsCount = markerIds.length;
        int operationIndex=0;
        for (String id : markerIds) {
            CloudResponse markerResponse = dataP._cloudRecognitionService.getMarker(id, true);
            Marker m=null;
            if (markerResponse.isSuccess()) {
                m = (Marker) markerResponse.getDataObject();
                dataP.saveLocalMarker(m,false,true);
            } else {
                progress_listener.onProgressError(markerResponse.getErrorMessage(),false);
            }
            operationIndex++;
            // The index is incremented before dividing, so with 4 ids the reports are 25, 50, 75,
            // 100. Failed fetches still advance progress and never throw.
            double progress = ((double) operationIndex / (double) operationsCount) * 100;
            progress_listener.onProgressChange(progress,m);
        }
    }

    /**
     * Fetches one marker with its descriptor on the calling thread. It throws with the cloud error
     * message on failure; otherwise it saves with replace and returns the marker.
     */
    public Marker SyncMarker(String markerId) throws Exception {
        CloudResponse markerResponse = _cloudRecognitionService.getMarker(markerId, true);
        if (!markerResponse.isSuccess()) throw new Exception(markerResponse.getErrorMessage());
        Marker m = (Marker) markerResponse.getDataObject();
        saveLocalMarker(m,false,true);
        return m;
    }

    /**
     * The result reaches the listener through getCameraParamCallback.
     */
    public void executeGetCameraParamFromServer(){
        if(!_executeGetCameraParamFromServer){
            _executeGetCameraParamFromServer = true;
            new GetCameraParamFromServer().execute();
        }
    }

    //ASYNC CLASSES
    private class SyncLocalMarkers extends AsyncTask<Void, Void, String> {
        private IMarkerProgressListener _listener;
        private boolean _isRecognitionManagerRunning;
        /**
         * Stays null when the sync succeeds.
         */
        private String _errorMessage;

        SyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Every exception is caught here, so onPostExecute always runs and clears the
                // running flag.
                syncLocalMarkers(_isRecognitionManagerRunning, _listener);
            } catch (Exception ee) {
                StringWriter sw = new StringWriter();
                ee.printStackTrace(new PrintWriter(sw));
                // The message is joined with the full stack trace. That string is never empty,
                // even when getMessage is null, so a failure is always reported as one.
                _errorMessage = ee.getMessage() + sw.toString();
            }
            return _errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // The flag is cleared before the listener runs, so the listener can start another sync
            // right away.
            _executeSyncLocalMarkersRunning = false;
            if (errorMessage != null && !errorMessage.equals(""))
                _listener.onComplete(false, _errorMessage);
            else
                _listener.onComplete(true, null);
        }
    }

    private class FindMarkerRequest extends AsyncTask<Void, Void, CloudResponse> {
        private StringBuilder _imageBase64;

        FindMarkerRequest(StringBuilder imageBase64) {
            _imageBase64 = imageBase64;
        }

        @Override
        protected CloudResponse doInBackground(Void... params) {
            return _cloudRecognitionService.findMarker(_imageBase64.toString());
        }

        @Override
        protected void onPostExecute(CloudResponse response) {
            Marker marker = null;
            // A null or failed response, or a null marker, produces a callback with null. A found
            // marker is saved as if recognition were running, so its descriptor goes to the native
            // side.
            if (response != null && response.isSuccess()) {
                marker = (Marker) response.getDataObject();
                if (marker != null) {
                    saveLocalMarker(marker, true,true);
                }
            }
            _dataProviderListener.findMarkerCallback(marker);
            // The flag is cleared after the callback, so a find started from inside the callback
            // is dropped.
            _findMarkerRequestRunning = false;
        }
    }

    private class FindSimilarMarkersRequest extends AsyncTask<Void, Void, CloudResponse> {
        private String _imageBase64;

        FindSimilarMarkersRequest(StringBuilder imageBase64) {
            // The builder is copied here, at construction, unlike FindMarkerRequest, which reads
            // it later.
            _imageBase64 = imageBase64.toString();
        }

        @Override
        protected CloudResponse doInBackground(Void... params) {
            return _cloudRecognitionService.findSimilarMarker(_imageBase64);
        }


        @Override
        protected void onPostExecute(CloudResponse response) {
            // The listener is called only when the request succeeded and returned ids. Otherwise
            // the flag is just cleared and no callback happens.
            if (response.isSuccess()) {
                String[] similarMarkersId = (String[]) response.getDataObject();
                if (similarMarkersId != null) {
                    _dataProviderListener.findSimilarMarkerCallback(similarMarkersId);
                }
            }
            RecognitionDataProvider.this._findSimilarMarkerRequestRunning = false;
        }
    }

    private class GetMarker extends AsyncTask<Void, Void, Marker> {
        private String _markerId;
        private boolean _getDescriptor;

        GetMarker(String markerId, boolean getDescriptor) {
            _markerId = markerId;
            _getDescriptor=getDescriptor;
        }

        @Override
        protected Marker doInBackground(Void... params) {
            Marker localMarker;
            // TextUtils.equals treats two null ids as equal, so a cached marker with a null id
            // matches a null request.
            if (_cachedMarker != null && TextUtils.equals(_cachedMarker.getMarkerId(), _markerId)) {
                localMarker = _cachedMarker;
            } else {
                localMarker = _localRecognitionService.getMarker(_markerId);
                // When offline, the local record, possibly null, is returned unchanged.
                if (_dataProviderListener.isConnectionAvailable(_context)) {
                    // The cloud is asked only when there is no local record or the record reports
                    // it needs syncing.
                    if (localMarker == null || localMarker.needToSync()) {
                        CloudResponse response = _cloudRecognitionService.getMarker(_markerId, _getDescriptor);
                        if (response.isSuccess()) {
                            Marker cloudMarker = (Marker) response.getDataObject();
                            // A null or unpublished cloud marker removes the local copy and gives
                            // null. A failed response leaves the local marker as it was.
                            if (cloudMarker != null && cloudMarker.isPublished()) {
                                // With a descriptor, the file and the record are both written.
                                // Without one, only the record is saved or updated.
                                if (_getDescriptor) {
                                    saveLocalMarker(cloudMarker, true, true);
                                } else {
                                    _localRecognitionService.saveMarker(cloudMarker, localMarker == null ? false : true);
                                }
                                localMarker = cloudMarker;
                            } else {
                                if (localMarker != null) {
                                    _localRecognitionService.deleteMarker(_context, localMarker.getMarkerId());
                                }
                            localMarker = null;
                            }
                        }
                    }
                }
            }
            return localMarker;
        }

        @Override
        protected void onPostExecute(Marker marker) {
            // A null result clears the cache, so the next request for any id goes to storage
            // again.
            _cachedMarker = marker;
            _dataProviderListener.getMarkerCallback(marker);
            _executeGetMarkerRequestRunning = false;
        }
    }

    private class GetCameraParamFromServer extends AsyncTask<Void, Void, double[]> {
        CloudResponse response;

        @Override
        protected double[] doInBackground(Void... params) {
            response = _cloudRecognitionService.getCalibrationData(Build.MODEL);
            // -1 in all four slots is what the callback gets when the request fails, "data" is
            // missing, or the decoded payload is not exactly 20 bytes.
            double[] cparams = {-1, -1, -1, -1};
            if (response.isSuccess()) {
                JSONObject dataObject = (JSONObject)response.getDataObject();
                try {
                    byte[] databinary = Base64.decode(dataObject.getString("data"),Base64.NO_WRAP);
                    if (databinary.length != 20)
                        return cparams;
                    float[] paramsf = new float[4];
                    // The native call fills the four floats, which are then copied into the double
                    // array.
                    ARNativeWrapper.DecryptCalibParams(databinary, paramsf);
                    cparams[0] = paramsf[0];
                    cparams[1] = paramsf[1];
                    cparams[2] = paramsf[2];
                    cparams[3] = paramsf[3];
                } catch (JSONException e) {
                    Log.e("GetCameraParams", "exception: " + e.getStackTrace().toString());
                }
            } else {
                Log.e("GetCameraParams", "device not calibrated");
            }
            return cparams;
        }

        @Override
        protected void onPostExecute(double[] result) {
            // The flag is cleared before the callback, so the listener may request the parameters
            // again.
            _executeGetCameraParamFromServer = false;
            _dataProviderListener.getCameraParamCallback(result);
        }
    }
}
