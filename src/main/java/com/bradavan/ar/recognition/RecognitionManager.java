package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class RecognitionManager is the main class helper to call methods
 * to init the recognition engine, to start a search that triggers markerFound or markerNotFound events,
 * to get basic Marker informations (based on marker id),...
 */

public class RecognitionManager implements IRecognitionDataProviderListener {
	/**
	 * Determines if native wrapper initialization has been done
	 */
	public static boolean NativeWrapperInitialized = false;
    private static boolean LicenceChecked = false;
    private static final int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000;

    public static int MarkerCacheSize = 25;

    /**
     * Determines the interval (seconds) for triggering a 'markerNotFound' event after starting a TAP_TO_SCAN search operation, if the storage is local or the cloud has not found a marker.
     */
    private static final int MAIN_INTERVAL = 10;

    /**
     * Determines the interval (seconds) after which a TAP_TO_SCAN search operation triggers a 'markerNotFound' event in any case.
     */
    private static final int SERVER_RESPONSE_INTERVAL = 15;

    protected Context _context;
    protected String _deviceId;
    protected RecognitionDataProvider _dataProvider;

    /**
     * Contains IDs of markers successfully downloaded and stored in memory
     */
    protected HashSet<String> _markerIds = new HashSet<String>();

    /**
     * Recognition listener set in the startRecognition method.
     */
    protected IRecognitionListener _recognitionListener;
 	private boolean _recognitionRunning;
	private RecognitionOptions _currentRecognitionOptions;
    protected boolean _markerTrackingLost;
	private Timer _mainTimer = new Timer();
    private Timer _serverResponseTimer = new Timer();
    private int _cloudMarkerNotFoundCount = 0;

    //pre-allocated buffers
    private static StringBuilder ImageDescriptor;
    private static ByteBuffer LastValidFrame;

    public static String getAppDataPath(Context context)
    {
        return Environment.getExternalStorageDirectory().toString() + "/Android/data/" +  context.getPackageName() + "/";
    }

    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static float getScreenInches(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // widthPixels is an int and xdpi a float, so the division is in floating point. Example:
        // 1080 px at 360 dpi is 3 in and 1920 px at 480 dpi is 4 in, giving a 5 in diagonal.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        return (float) Math.sqrt(x+y);
    }

    /**
     * Initializes the native recognition engine
     * @param context the android Context
     * @param amngr the asset manager giving access to apps application's assets directory
     */
	public RecognitionManager(Context context, AssetManager amngr)
	{
        _context = context;
        _recognitionRunning = false;
        _deviceId = getDeviceId(_context);
		// The static flag makes native init, folder creation and buffer allocation run once per
		// process. Every instance created behind a passed check is then passed to
		// SetRecognitionManager.
		if (!NativeWrapperInitialized) {
            // InitRecognition's result is the licence check. On failure close() finishes the
            // Activity and returns before NativeWrapperInitialized is set and before _dataProvider
            // is created, so the next construction tries native init again.
            LicenceChecked = ARNativeWrapper.InitRecognition(amngr, 1000, getAppDataPath(context), ARNativeWrapper.CameraWidth(), ARNativeWrapper.CameraHeight(), getScreenInches(context));
            if (!LicenceChecked) {
                close();
                return;
            }
			NativeWrapperInitialized = true;

            //create some folders
            new File(getAppDataPath(_context) + "/markers").mkdir();
            new File(getAppDataPath(_context) + "/log").mkdir();

            //preallocate some buffers
            LastValidFrame = ARNativeWrapper.GetServerBuffer();
            // Capacity is width * height * 2 chars, e.g. 640x480 gives 614400. localMarkerNotFound
            // reuses this one builder for every cloud request.
            ImageDescriptor = new StringBuilder(ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 2);
		}
        ARNativeWrapper.SetRecognitionManager(this);
        if (_dataProvider == null) {
            _dataProvider = new RecognitionDataProvider(context, null, this, RecognitionManager.getDeviceId(_context));
        }
	}
	
	public void scheduleTimers() {
		// A cancelled Timer cannot be reused (schedule throws IllegalStateException), so each call
		// replaces both timers. Their tasks run on timer threads, not the UI thread.
		_mainTimer.cancel();
		_mainTimer = new Timer();
		
		_mainTimer.schedule(new TimerTask() {
			@Override
	        public void run() {
                // At 10 s this gives up only for LOCAL storage or after the cloud has answered
                // "not found" at least once. Otherwise the 15 s timer below ends the search
                // regardless.
                if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL || _cloudMarkerNotFoundCount > 0) {
                    stopRecognition();
                    _recognitionListener.markerNotFound();
                }
	        }
		}, MAIN_INTERVAL * 1000);
		
        _serverResponseTimer.cancel();
        _serverResponseTimer = new Timer();
        
        _serverResponseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	stopRecognition();
                _recognitionListener.markerNotFound();
            }
        }, SERVER_RESPONSE_INTERVAL * 1000);
	}

	public void stopTimers() {
		_mainTimer.cancel();
        _serverResponseTimer.cancel();
        // Resetting the count means the next scan window starts as if the cloud had not answered.
        _cloudMarkerNotFoundCount = 0;
	}

    private boolean getCameraParamsFromSharedPref() {
        SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);

        boolean camParamCached = false;
        // The cache is used only if all four keys exist. Otherwise this returns false and
        // startRecognition asks the server instead.
        if (sharedPref.contains("camParam1") && sharedPref.contains("camParam2")
                && sharedPref.contains("camParam3") && sharedPref.contains("camParam4")) {
            float p1 = sharedPref.getFloat("camParam1", -1);
            float p2 = sharedPref.getFloat("camParam2", -1);
            float p3 = sharedPref.getFloat("camParam3", -1);
            float p4 = sharedPref.getFloat("camParam4", -1);
            ARNativeWrapper.InitProjectionMatrix(p1,p2,p3,p4);
            camParamCached = true;
        }
        return camParamCached;
    }

    /**
     * Starts a search in a local/global scenario
	 * @param recognitionOptions the RecognitionOption object that configures the search operation
     * @param recognitionListener the IRecognitionListener implementation that is subscribed to recognition events
     */
	public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionListener) {
        if (!LicenceChecked) {
            close();
            return;
        }
        // Stopping first cancels pending timers and resets the cloud not-found count.
        if (_recognitionRunning)
            stopRecognition();
		_recognitionRunning = true;
        _currentRecognitionOptions = recognitionOptions;
        _recognitionListener = recognitionListener;
        // A new data provider is built on every start, with this call's cloud info (possibly
        // null).
        _dataProvider = new RecognitionDataProvider(_context, recognitionOptions.getCloudInfo(), this, _deviceId);
        if (!getCameraParamsFromSharedPref())
            _dataProvider.executeGetCameraParamFromServer();
        // The first argument is true for any non-LOCAL storage, i.e. GLOBAL.
        ARNativeWrapper.StartRecognition(recognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL, true);
        _markerTrackingLost = false;
        // Clearing the ids makes every marker go through executeGetMarker again in this session.
        _markerIds.clear();
        if (_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
        	scheduleTimers();
	}

	/**
     * Forces a search for the marker having the first argument as id
	 * @param markerId the marker id string
	 */
    public void forceMarkerSearch(String markerId) {
        // Switching to LOCAL continuous scan while running from tap-to-scan stops both timers
        // before the native search is forced.
        changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null));
        ARNativeWrapper.ForceMarkerSearch(markerId);
    }

    /**
     * Change recognition options while running
     * @param recognitionOptions the RecognitionOption object that configures the search operation
     */
    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        // When not running, the options are only stored: native mode and timers are left as they
        // are until startRecognition.
        if (_recognitionRunning) {
            if (_currentRecognitionOptions.getStorage() != recognitionOptions.getStorage())
                ARNativeWrapper.ChangeMode(!(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL));
            if (_currentRecognitionOptions.getMode() != recognitionOptions.getMode()) {
                if (recognitionOptions.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                    stopTimers();
                else
                    scheduleTimers();
            }
        }
        _currentRecognitionOptions = recognitionOptions;
    }

	/**
     * Stop a recognition operation already in execution.
     */
	public void stopRecognition() {
		stopTimers();
		ARNativeWrapper.StopRecognition();
		_recognitionRunning = false;
	}

    /**
     * Return true if a search is currently running
     * @return True if a recognition is running
     */
    public boolean isRecognitionRunning() { return _recognitionRunning; }

    /**
     * Recognition search callback. Events are passed here when a search on local markers is executed returning some results.
     * @param markerId String representing the found marker id.
     */
    public void localMarkerFound(String markerId) {
        // Any local hit cancels both timeouts and resets the cloud not-found count.
        stopTimers();
        // An unknown id is first fetched through the data provider, and markerFound is raised
        // later in getMarkerCallback. A known id is reported at once.
        if (!_markerIds.contains(markerId))
        {
            _dataProvider.executeGetMarker(markerId, false);
            // In tap-to-scan mode this keeps the engine locked on the found id in continuous local
            // mode.
            if (_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                forceMarkerSearch(markerId);
        }
        else {
            _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        }
        _markerTrackingLost = false;
    }

    /**
     * Recognition search callback. Events are passed here when a search on local markers is executed and no found marker is found.
     */
    public void localMarkerNotFound() {

        // Native callbacks can arrive before startRecognition has set any options.
        if (_currentRecognitionOptions == null)
            return;

        if (_currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL) {

            //call server if still running
            if (!isConnectionAvailable(_context))
                _recognitionListener.internetConnectionNeeded();
            else {
                // Only one cloud request runs at a time. Frames arriving while a request is
                // pending are dropped.
                if (!_dataProvider.isFindMarkerRequestRunning() && _recognitionRunning) {
                    //take last valid frame from buffer passed by native wrapper and build the image descriptor
                    int lenght = ARNativeWrapper.UpdateServerBuffer();
                    // A length of 0 means no frame is available, so no request is sent.
                    if (lenght != 0) {
                        ImageDescriptor.setLength(lenght);
                        for (int i = 0; i < lenght; ++i) {
                            // The relative get() advances the buffer position, so it is reset to 0
                            // afterwards. byte is signed, so values above 127 become chars
                            // 0xFF80-0xFFFF.
                            ImageDescriptor.setCharAt(i, (char) LastValidFrame.get());
                        }
                        ((Buffer) LastValidFrame).position(0);
                        _dataProvider.executeFindMarkerRequest(ImageDescriptor);
                        _recognitionListener.executingCloudSearch();
                    }
                }
            }
        }
    }

    /**
     * The recognition engine has lost tracking on a marker already found.
     * @param markerId the marker id string
     */
    public void markerTrackingLost(String markerId) {
        _markerTrackingLost = true;
        _recognitionListener.markerTrackingLost(markerId);
        // Dropping the id means a re-acquired marker is fetched again through the data provider.
        _markerIds.remove(markerId);
    }

    /**
     * A local search engine update is required.
     * @param markerId the marker id string
     */
    public void markerEngineToUpdate(String markerId) {
    }

    /**
     * The PikkarArMark has been found.
     * @param markerId the marker id string
     * @param code the found code
     */
    public void pMarkCodeFound(String markerId, int code) {
        // This may arrive before startRecognition has set a listener.
        if (_recognitionListener != null)
            _recognitionListener.ARLogoFound(markerId, code);
    }

    /*
     * Implementation of IRecognitionDataProviderListener methods
     */

    /**
     * Callback for RecognitionDataProvider getMarker method call.
     */
    @Override
    public void getMarkerCallback(Marker marker) {

        if (marker != null) {
            // The native marker is enriched with the provider's custom data and database before it
            // is reported. Its id is then recorded so later local hits report directly.
            com.bradavan.ar.recognition.items.Marker m = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId());
            m.setCustomData(marker.getCustomData());
            MarkerDatabase db = new MarkerDatabase(marker.getDatabase().getCode(), marker.getDatabase().getCustomData());
            m.setDatabase(db);
            m.setArLogoEnabled(marker.isArLogoEnabled());
            _markerIds.add(marker.getMarkerId());
            _recognitionListener.markerFound(m);
        }
    }

    @Override
    public void getCameraParamCallback(double[] params) {
        // A value of -1 in params[0] means no parameters. Only valid values are applied and cached
        // under the keys getCameraParamsFromSharedPref reads.
        if (params[0] != -1) {
            ARNativeWrapper.InitProjectionMatrix((float) params[0], (float) params[1], (float) params[2], (float) params[3]);
            Log.e("CAMERAMATRIX", "CAMERAMATRIX: " + params[0] + "," + params[1] + "," + params[2] + "," + params[3]);
            SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("camParam1", (float) params[0]);
            editor.putFloat("camParam2", (float) params[1]);
            editor.putFloat("camParam3", (float) params[2]);
            editor.putFloat("camParam4", (float) params[3]);
            // commit() writes synchronously.
            editor.commit();
        }
    }

    /**
     * Callback for RecognitionDataProvider findMarker method call.
     */
    @Override
    public void findMarkerCallback(Marker marker) {
        if (marker == null) {
            // A non-zero count lets the 10 s main timer end a GLOBAL tap-to-scan search.
            _cloudMarkerNotFoundCount++;
            _recognitionListener.cloudMarkerNotFound();
        }
        else {
            // A cloud hit is not reported here; it goes through the data provider's local marker
            // cache check.
            _dataProvider.checkLocalMarkerCache(marker.getMarkerId(), true, _context);
        }
    }

    /**
     * Callback for RecognitionDataProvider findSimilarMarker method call.
     */
    @Override
    public void findSimilarMarkerCallback(String[] markersId) {
    }

    /**
     * Checks connection availability through the recognition listener.
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        // This delegates to the listener, so it requires startRecognition to have run.
        return _recognitionListener.isConnectionAvailable(context);
    }

    /**
     * Loads the locally stored markers at startup.
     */
    public void loadLocalMarkersOnStartup(boolean isRecognitionManagerRunning) {
        _dataProvider.loadLocalMarkersOnStartup(isRecognitionManagerRunning);
    }

    public static void syncMarkersWithFolder() {
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void close()
    {
        ((Activity) _context).finish();
    }

    public void closeWithAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.invalid_licence_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.invalid_licence_message);

        // On pressing the Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) _context).finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    public enum Effect {

        NONE(0),
        POINTS(1),
        DEBUG_KEYPOINTS(1000);

        Effect(int id) {
            this.id = id;
        }

        public int id;
    }
}
