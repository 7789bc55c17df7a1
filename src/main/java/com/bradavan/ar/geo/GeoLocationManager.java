/*
 * Joins device sensors and location providers to two views of the same geo elements: a
 * camera-backed augmented view and a map fragment. init looks up the sensors and the location
 * service, then setListeners registers this object for sensor and location events and builds
 * either both views or, if any sensor cannot be registered, only the map once a dialog is
 * confirmed. onSensorChanged keeps the latest readings, rebuilds a static rotation matrix under a
 * lock, and swaps between map and camera when the device tilts past a threshold. Location changes
 * and marker clicks are passed on to the map manager, the augmented view and an optional listener.
 * The host must call onResume, onPause and onDestroy from its own lifecycle.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapFragment;
import com.bradavan.ar.geo.camera.CameraTextureView;
import com.bradavan.ar.geo.math.Matrix;
import com.bradavan.ar.geo.math.MatrixOp;
import com.bradavan.ar.geo.math.Point3D;
import com.bradavan.ar.geo.math.Point4D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class GeoLocationManager implements SensorEventListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IMarkerClickListener {

    /**
     * True while the map is the view shown; onSensorChanged flips it only when the tilt state
     * changes, so each switch runs once per change.
     */
    private Boolean                                         _faceUp = false;
    private Context                                         _context = null;
    private GoogleMapManager                                _googleMapManager = null;
    private CameraTextureView                               _cameraTextureView = null;
    private AugmentedView                                   _augmentedView = null;
    /**
     * True until the first rotation-vector event, which forces the first switch whichever way the
     * device is pointing.
     */
    private Boolean                                         _isFirstTime = true;
    /**
     * Time of the last rotation-vector event in microseconds (event nanoseconds divided by 1000);
     * zero means none yet, so the first event never builds the matrix.
     */
    private long 											_last_sensor_update_time = 0;
    private Point4D         								_vRotationVector = new Point4D();
    /**
     * Holds 0 followed by the x, y and z of the device z axis after rotation by the current
     * quaternion; isLookingDown writes it.
     */
    private float[]          								_vLookAt = new float[4];
    private Point3D             							_vGravity = new Point3D();
    private Point3D         								_vAccelerometer = new Point3D();
    private Point3D             							_vMagnetometer = new Point3D();
    private Point3D         								_vAngularVelocity = new Point3D();
    private LocationManager                                 _locationManager = null;
    private SensorManager                                   _sensorManager = null;
    private Sensor                                          _gravity = null;
    private Sensor                                          _accelerometer = null;
    private Sensor                                          _magnetometer = null;
    private Sensor                                          _gyroscope = null;
    private Sensor                                          _rotationVector = null;
    private MapFragment                                     _mapFragment;
    private MarkerViewAdapter                               _augmentedMarkerViewAdapter;
    private MarkerViewAdapter                               _mapMarkerViewAdapter;
    private ViewGroup                                       _viewsContainer;
    /**
     * Makes showGeoElements deselect the augmented marker on its first call only.
     */
    private boolean                                         _firstDeselect = true;
    private ArrowView                                       _arrowView;
    private Location                                        _userLocation = null;
    private Set<GeoElement>                                 _geoElements;
    private IArGeoListener                                  _geoListener;
    /**
     * Natural orientation from getDeviceDefaultOrientation; it selects the 90 degree offset
     * applied to the gravity angle.
     */
    private int                                             _default_orientation;
    /**
     * Static and shared: replaced under _OrientationLock on each rotation-vector event, and read
     * only as a copy through getOrientationMatrix.
     */
    private static Matrix                                   _rotationMatrix = new Matrix();
    private static float                                    _orientationAngle = 0;
    private static float                                    _orientationAngleRadians = 0;
    /**
     * Last fix received; until it is set, rotation-vector events skip building the matrix.
     */
    private static Location                                 _location = null;
    /**
     * Defaults of 10 metres and 60000 ms, used by every location request in this class until
     * setLocationUpdateParameters changes them.
     */
    private float _minDistance = 10;
    private long _minTime = 60000;
    private static ReentrantLock				 _OrientationLock = new ReentrantLock();

    static boolean      _useMarkerAutoRotate = true;
    static boolean      _useCollisionDetection = true;
    /**
     * Set true at the end of init, once sensors, views and location requests are in place.
     */
    static boolean      _GeoLocAugmentationActive = false;

    /**
     * Builds default marker adapters for the augmented view and the map, then runs the full init.
     */
    void init(Context context, ViewGroup viewsContainer) {
        init(context,
                new MarkerViewAdapter(context, 51, 73),
                new MarkerViewAdapter(context,30 , 43),
                viewsContainer);
    }

    /**
     * getDefaultSensor returns null for a sensor type the device lacks; registering a null sensor
     * returns false, which setListeners reports in its dialog.
     */
    void init(Context context, MarkerViewAdapter customAugmentedMarkerViewAdapter, MarkerViewAdapter customMapMarkerViewAdapter, ViewGroup viewsContainer) {
        _context = context;
        _augmentedMarkerViewAdapter = customAugmentedMarkerViewAdapter;
        _mapMarkerViewAdapter = customMapMarkerViewAdapter;
        _viewsContainer = viewsContainer;
        //get sensors
        _sensorManager = (SensorManager)_context.getSystemService(Context.SENSOR_SERVICE);
        _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        _gyroscope = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        _gravity = _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        _rotationVector = _sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        //get gps location manager
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        //get device orientation
        _default_orientation = getDeviceDefaultOrientation();
        //init camera, maps and ui components
        setListeners();
        _GeoLocAugmentationActive = true;
    }

    /**
     * Pushes the current element set to whichever views exist; _geoElements stays null until
     * setGeoElements gets a non-null list.
     */
    private void showGeoElements(){
        if(_googleMapManager != null ) {
            _googleMapManager.updateUI(_geoElements);
        }
        if( _augmentedView != null ) {
            _augmentedView.updateUI(_geoElements);
            if(_firstDeselect) _augmentedView.deselectMarker();
        }
        _firstDeselect = false;
    }

    public void refreshGeoElements() {
        showGeoElements();
    }

    public void deselectMarkers() {
        if( _googleMapManager != null ) _googleMapManager.deselectMarker();
    }

    /**
     * Registers the five sensors, creates the map manager and fragment, then chooses between the
     * map-only path and the map-plus-camera path, and finally starts location updates from both
     * providers.
     */
    private void setListeners(){
        List<String> _unusableSensors = new ArrayList<>();

        if( !_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_FASTEST) ) {
            _unusableSensors.add("Accelerometro");
        }
        if( !_sensorManager.registerListener(this, _gyroscope, SensorManager.SENSOR_DELAY_FASTEST) )  {
            _unusableSensors.add("Giroscopio");
        }
        if( !_sensorManager.registerListener(this, _gravity, SensorManager.SENSOR_DELAY_GAME) ) {
            _unusableSensors.add("Sensore di gravitazione");
        }
        if( !_sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_FASTEST) ) {
            _unusableSensors.add("Magnetometro");
        }
        if( !_sensorManager.registerListener(this, _rotationVector, SensorManager.SENSOR_DELAY_FASTEST) ) {
            _unusableSensors.add("Vettore di rotazione");
        }

        // The map manager is created on both paths, so location and marker-click forwarding work
        // even without sensors.
        _googleMapManager = new GoogleMapManager(_context, _mapMarkerViewAdapter, this);

        _mapFragment = _googleMapManager.createMapFragment();
        _mapFragment = _googleMapManager.getMapFragmentAsync();

        // If any sensor is unusable, list the unusable sensors in a dialog and show only the map; otherwise set up camera and augmented views.
        if( !_unusableSensors.isEmpty() )  {

            _sensorManager.unregisterListener(this, _accelerometer);
            _sensorManager.unregisterListener(this, _gyroscope);
            _sensorManager.unregisterListener(this, _gravity);
            _sensorManager.unregisterListener(this, _magnetometer);
            _sensorManager.unregisterListener(this, _rotationVector);

            String messageSensor = "";

            // One sensor name per line, e.g. two failures give two lines in the dialog.
            for (String s : _unusableSensors) {
                messageSensor += s + "\n";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage(messageSensor)
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On this path the map fragment is attached only after the user taps
                            // the button.
                            addGoogleMapFragment();
                            getUserCurrentLocation();
                        }
                    });

            alertDialogBuilder.show();

        } else
        {
            Commons.getAppManifestPackageName(_context);
            addGoogleMapFragment();

            // Views are added in this order, so the arrow draws over the camera image and the
            // augmented view, which fills the container, draws over both.
            _cameraTextureView = new CameraTextureView(_context);
            _arrowView = new ArrowView(_context);
            _augmentedView = new AugmentedView(_context, _augmentedMarkerViewAdapter, _arrowView,this);

            RelativeLayout.LayoutParams augLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With no container the views are built but never attached.
            if( _viewsContainer != null ) {
                _viewsContainer.addView(_cameraTextureView);
                _viewsContainer.addView(_arrowView);
                _viewsContainer.addView(_augmentedView, augLayout);
            }

        }

        // Requests both providers with the stored interval and distance; getUserCurrentLocation
        // then tries a last known fix so the views get a position before the first update.
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);

        getUserCurrentLocation();
    }

    void setGeoListener(IArGeoListener geoListener) {
        _geoListener = geoListener;
    }

    /**
     * Copying into a HashSet drops duplicates by GeoElement equality; a null list leaves the
     * previous set in place.
     */
    void setGeoElements(List<GeoElement> geoElements) {
        if(geoElements != null) _geoElements = new HashSet<>(geoElements);
    }

    /**
     * Stores each reading by sensor type; only rotation-vector events rebuild the matrix and drive
     * the map/camera switch, but every event triggers a redraw.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //if TYPE_GRAVITY sensor
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            _vGravity.X = sensorEvent.values[0];
            _vGravity.Y = sensorEvent.values[1];
            _vGravity.Z = sensorEvent.values[2];

            // The angle comes from gravity projected onto the screen plane: upright portrait
            // gravity (0, 9.81, 0) gives ax=0, ay=1, acos 0, angle 0; gravity (9.81, 0, 0) gives
            // ax=1, ay=0, acos 90 and sign -1, so -90.
            float ax = (float)_vGravity.X;
            float ay = (float)_vGravity.Y;

            float l = (float) Math.sqrt(ax*ax + ay*ay);

            ax /= l;
            ay /= l;

            _orientationAngle = (ax > 0 ? -1 :1) * (float) (Math.acos(ay) * 180.0 / Math.PI);
            _orientationAngleRadians = (ax > 0 ? -1 :1) * (float) (Math.acos(ay));

            // On devices whose natural orientation is landscape, both angle values are shifted by
            // a quarter turn.
            if( _default_orientation != Configuration.ORIENTATION_PORTRAIT) {
                _orientationAngle -= 90;
                _orientationAngleRadians -= 1.5707964f;
            }
        }
        //if TYPE_ACCELEROMETER sensor
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            _vAccelerometer.X = sensorEvent.values[0];
            _vAccelerometer.Y = sensorEvent.values[1];
            _vAccelerometer.Z = sensorEvent.values[2];
        }
        //if TYPE_MAGNETIC_FIELD sensor
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            _vMagnetometer.X = sensorEvent.values[0];
            _vMagnetometer.Y = sensorEvent.values[1];
            _vMagnetometer.Z = sensorEvent.values[2];
        }
        //if TYPE_GYROSCOPE sensor
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            _vAngularVelocity.X = sensorEvent.values[0];
            _vAngularVelocity.Y = sensorEvent.values[1];
            _vAngularVelocity.Z = sensorEvent.values[2];
        }
        //if TYPE_ROTATION_VECTOR sensor
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationV = new float[4];
            // A three-value event lacks the scalar part, so getQuaternionFromVector supplies it in
            // w, x, y, z order; otherwise the event already holds x, y, z, w.
            if(sensorEvent.values.length == 3) {
                SensorManager.getQuaternionFromVector(rotationV, sensorEvent.values);
                _vRotationVector.w = rotationV[0];
                _vRotationVector.x = rotationV[1];
                _vRotationVector.y = rotationV[2];
                _vRotationVector.z = rotationV[3];
            }
            else {
                rotationV[0] = sensorEvent.values[0];
                rotationV[1] = sensorEvent.values[1];
                rotationV[2] = sensorEvent.values[2];
                rotationV[3] = sensorEvent.values[3];
                _vRotationVector.x = sensorEvent.values[0];
                _vRotationVector.y = sensorEvent.values[1];
                _vRotationVector.z = sensorEvent.values[2];
                _vRotationVector.w = sensorEvent.values[3];
            }

            // The matrix is rebuilt only once a location exists and a previous rotation event has
            // set the timestamp.
            if(_location != null && _last_sensor_update_time != 0 ) {
                // The lock keeps getOrientationMatrix from copying a matrix while it is being
                // rebuilt and replaced.
                _OrientationLock.lock();

            	MatrixOp.quatToMatrix(_vRotationVector, _rotationMatrix);

                // Both branches chain the sensor matrix through Matrix.prod with the same fixed
                // rotations built by toZRot(-π/2), toXRot(π/2) and toZRot(π).
                if( _default_orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    Matrix zmatrix = new Matrix();
                    zmatrix.toZRot(-1.570796326795);
                    Matrix xmatrix = new Matrix();
                    xmatrix.toXRot(1.570796326795);
                    Matrix tt = new Matrix();
                    tt.toZRot(Math.PI);
                    zmatrix.prod(_rotationMatrix);
                    zmatrix.prod(xmatrix);
                    zmatrix.prod(tt);

                    _rotationMatrix = zmatrix;
                }
                else {
                    Matrix zmatrix = new Matrix();
                    zmatrix.toZRot(-1.570796326795);
                    Matrix xmatrix = new Matrix();
                    xmatrix.toXRot(1.570796326795);
                    Matrix tt = new Matrix();
                    tt.toZRot(Math.PI);
                    zmatrix.prod(_rotationMatrix);
                    zmatrix.prod(xmatrix);
                    zmatrix.prod(tt);

                    _rotationMatrix = zmatrix;
                }
                // compensate for the current display rotation
                double angle;
                // Display rotation maps to a Z angle: ROTATION_90 gives π/2, ROTATION_270 gives
                // -π/2, ROTATION_180 gives π, and any other value falls back to 0.
                switch (((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 1.570796326795;
                        break;
                    case Surface.ROTATION_180:
                        angle = Math.PI;
                        break;
                    case Surface.ROTATION_270:
                        angle = -1.570796326795;
                        break;
                    default:
                        angle = 0;
                        break;
                }

                Matrix tt = new Matrix();
                tt.toZRot(angle);
                tt.prod(_rotationMatrix);
                _rotationMatrix = tt;

                _OrientationLock.unlock();
            }
            // Stored after the check above, so the first event only primes the timestamp.
            _last_sensor_update_time = sensorEvent.timestamp/1000L;

            // On the first event _faceUp is set opposite to the current pose, so the matching
            // switch always runs once; after that a switch runs only when the tilt state changes.
            if (isLookingDown()) { //if the device is looking down
                if (_isFirstTime)
                    _faceUp = false;

                if (!_faceUp) {
                    _faceUp = true;
                    switchToMap();
                }
            } else {
                if (_isFirstTime) //set _faceUp to the opposite of the initial position to trigger the switch
                    _faceUp = true;

                if (_faceUp) {
                    _faceUp = false;
                    switchToCam();
                }
            }

            _isFirstTime = false;
        }

        // Redraws after every sensor event, not only rotation-vector ones.
        if(_augmentedView != null) {
            _augmentedView.invalidate();
        }
    }

    // rotates the z axis by the rotation vector quaternion and checks whether it points mostly upward
    private boolean isLookingDown() {
        final float qvec[] = new float[3];
        final float v[] = new float[3];
        final float uv[] = new float[3];
        final float uuv[] = new float[3];
        qvec[0] = (float)_vRotationVector.x;
        qvec[1] = (float)_vRotationVector.y;
        qvec[2] = (float)_vRotationVector.z;
        v[0] = 0;
        v[1] = 0;
        v[2] = 1;
        // With v = (0, 0, 1), q×v reduces to (qy, -qx, 0); uuv then holds q×(q×v) before both
        // terms are scaled.
        uv[0]    = qvec[1] * v[2];
        uv[1]    = -qvec[0] * v[2];
        uv[2]    = 0;
        uuv[0]   = qvec[1] * uv[2]  - qvec[2] * uv[1];
        uuv[1]   = qvec[2] * uv[0]  - qvec[0] * uv[2];
        uuv[2]   = qvec[0] * uv[1]  - qvec[1] * uv[0];

        uv[0]    = (float)(uv[0] * (2.0f * _vRotationVector.w));
        uv[1]    = (float)(uv[1] * (2.0f * _vRotationVector.w));
        uv[2]    = (float)(uv[2] * (2.0f * _vRotationVector.w));

        uuv[0]   *= 2.0f;
        uuv[1]   *= 2.0f;
        uuv[2]   *= 2.0f;

        _vLookAt[0] = 0;
        _vLookAt[1] = v[0] + uv[0] + uuv[0];
        _vLookAt[2] = v[1] + uv[1] + uuv[1];
        _vLookAt[3] = v[2] + uv[2] + uuv[2];

        return _vLookAt[3] > 0.75;
    }

    /**
     * Set location update time interval parameters
     *
     * @param minTime      minimum time interval between location updates, in milliseconds
     * @param minDistance  minimum distance between location updates, in meters
     */
    void setLocationUpdateParameters(long minTime, float minDistance) {
        // Drops this listener's existing requests, then re-requests both providers; the stored
        // values are also used by later onResume and getUserCurrentLocation calls.
        _minTime = minTime;
        _minDistance = minDistance;
        if(_locationManager != null) {
            _locationManager.removeUpdates(this);
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        }
    }

    private void switchToMap(){
        // Acts only when the context is an Activity: fades the map in over 600 ms and hides the
        // camera view.
        if (_context instanceof  Activity && _faceUp) {
            //Triggers the switch
            final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(600);

            if (_mapFragment.getView() != null) {
                _mapFragment.getView().setVisibility(View.VISIBLE);
                _mapFragment.getView().startAnimation(fadeIn);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                _cameraTextureView.setVisibility(View.GONE);
            }
            else {
                _cameraTextureView.setVisibility(View.GONE);
            }
        }
    }

    private void switchToCam(){
        // Starts the map fade-out, then sets the map to GONE at once and shows the camera view.
        if (_context instanceof  Activity) {
            final AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(600);

            if( _mapFragment.getView() != null ) {
                _mapFragment.getView().startAnimation(fadeOut);
                _mapFragment.getView().setVisibility(View.GONE);
            }
            _cameraTextureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    //add the fragment to the activity
    private void addGoogleMapFragment() {
        // The fragment goes into the container's own id, so the context must be an Activity and
        // the container must have an id.
        FragmentManager fragmentManager = ((Activity)_context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(_viewsContainer.getId(), _mapFragment).commit();
    }

    //remove the fragment from the activity
    private void removeGoogleMapFragment() {
        // Skips removal once the Activity is destroyed, checked on API 17 and above, and hides a
        // visible fragment in the same transaction that removes it.
        if (_mapFragment != null && _context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) _context).isDestroyed())
                    return;
            }
            FragmentManager fragmentManager = ((Activity) _context).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (_mapFragment.isVisible()) {
                fragmentTransaction.hide(_mapFragment);
            }

            fragmentTransaction.remove(_mapFragment).commit();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored in the static field, which also lets rotation-vector events start building the
        // matrix; then passed on to both views and the listener before the views are refreshed.
        _location = location;
        if(_augmentedView != null)
            _augmentedView.onLocationChanged(location);
        if(_googleMapManager != null)
            _googleMapManager.onLocationChanged(location);
        if ( _geoListener!=null) {
            _geoListener.onGeolocationChanged(location);
        }
        showGeoElements();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
        // Passes provider state changes to the map manager.
        _googleMapManager.onProviderEnabled(s);
    }

    @Override
    public void onProviderDisabled(String s) {
        _googleMapManager.onProviderDisabled(s);
    }

    /**
     * These getters read values last written by gravity events, without the lock.
     */
    static float getDeviceOrientationAngleRadians() {
        return _orientationAngleRadians;
    }

    static float getDeviceOrientationAngle() {
        return _orientationAngle;
    }

    /**
     * Returns a copy made under the lock, so callers never share or see a half-replaced matrix.
     */
    static Matrix getOrientationMatrix() {
        _OrientationLock.lock();
        Matrix m = new Matrix(_rotationMatrix);
        _OrientationLock.unlock();
        return m;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Detects the natural orientation of the device
     *
     * @return  Configuration.ORIENTATION_LANDSCAPE if the device's natural orientation is landscape, else Configuration.ORIENTATION_PORTRAIT
     */
    private int getDeviceDefaultOrientation() {

        // Compares the current rotation with the reported configuration: a device at ROTATION_0
        // reporting landscape, or at ROTATION_90 reporting portrait, is naturally landscape;
        // everything else, square screens included, counts as portrait.
        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = _context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // if the device's natural orientation is landscape:
        if (((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {

            return Configuration.ORIENTATION_LANDSCAPE;

        }
        // if the device's natural orientation is portrait or if the device
        // is square:
        else {

            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Listener for marker click
     */
    @Override
    public void onAugmentedOrMapClickListener(GeoElement model, final Class callerClass) {

        // The view whose class matches callerClass is skipped, so a click is mirrored only to the
        // other view; the listener is told in every case.
        if( _googleMapManager != null && !callerClass.equals( _googleMapManager.getClass() ) ) {
            _googleMapManager.selectMarker(model);
        }

        if( _augmentedView != null && !callerClass.equals( _augmentedView.getClass() ) ) {
            _augmentedView.selectMarker(model);
        }

        if ( _geoListener!=null) {
            _geoListener.onGeoElementClicked(model);
        }
    }

    @Override
    public void onAugmentedOrMapMarkerDeselected(final Class callerClass) {
        // Deselection is mirrored the same way: only the view that did not raise it is told, and
        // the listener always hears of it.
        if( _googleMapManager != null && !callerClass.equals( _googleMapManager.getClass() ) ) {
            _googleMapManager.deselectMarker();
        }
        if( _augmentedView != null && !callerClass.equals( _augmentedView.getClass() ) ) {
            _augmentedView.deselectMarker();
        }
        if ( _geoListener!=null) {
            _geoListener.onMapOrCameraClicked();
        }
    }

    void onResume() {
        // Re-attaches any of the three views that has lost its parent; the arrow and augmented
        // views exist whenever the camera view does, since they are created together.
        if(_cameraTextureView != null) {
            if( _viewsContainer != null ) {
                if(_cameraTextureView.getParent() == null) _viewsContainer.addView(_cameraTextureView);
                if(_arrowView.getParent() == null) _viewsContainer.addView(_arrowView);
                if(_augmentedView.getParent() == null) _viewsContainer.addView(_augmentedView);
            }
            _cameraTextureView.onResume();
        }
        if(_locationManager != null) {
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
        }
    }

    /**
     * Sensors stay registered here; only the camera, map and location updates are paused.
     */
    void onPause() {
        if(_cameraTextureView != null) _cameraTextureView.onPause();
        if(_googleMapManager != null) _googleMapManager.onPause();
        if(_locationManager != null) _locationManager.removeUpdates(this);
    }

    /**
     * Unregisters all sensors, detaches views, clears elements and the map fragment, then destroys
     * and drops the map manager and both views.
     */
    void onDestroy() {
        if(_sensorManager != null) _sensorManager.unregisterListener(this);
        if( _viewsContainer != null ) _viewsContainer.removeAllViews();
        if( _geoElements != null ) {
            _geoElements.clear();
            _geoElements = null;
        }
        removeGoogleMapFragment();
        if(_googleMapManager != null) {
            _googleMapManager.onDestroy();
            _googleMapManager = null;
        }
        if(_augmentedView != null) {
            _augmentedView.onDestroy();
            _augmentedView = null;
        }
        if(_cameraTextureView != null) {
            _cameraTextureView.onDestroy();
            _cameraTextureView = null;
        }
        System.gc();
    }

    /**
     * Tries the network provider first and uses GPS only when no fix is held; a new fix is sent
     * through onLocationChanged. Any exception, such as a SecurityException without location
     * permission, is printed and the last value is returned.
     */
    public Location getUserCurrentLocation() {

        try {
            //getting location manager
            _locationManager  = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean _isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean _isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled, the previous _userLocation is returned unchanged.
            if (_isGPSEnabled || _isNetworkEnabled) {
                // if Network Enabled get lat/long using Network Services
                if (_isNetworkEnabled) {
                    _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                    if (_locationManager != null) {
                        _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if( _userLocation != null ) {
                        onLocationChanged(_userLocation);
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (_isGPSEnabled) {
                    // Because _userLocation is a field, a fix from an earlier call also skips GPS
                    // when the network provider is disabled.
                    if( _userLocation == null ) {
                        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
                        if (_locationManager != null) {
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if( _userLocation != null ) {
                            onLocationChanged(_userLocation);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return _userLocation;
    }
}
