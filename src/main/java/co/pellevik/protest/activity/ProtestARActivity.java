/*
 * Shows nearby protests as labels laid over a live back-camera preview, placed by compass bearing
 * and device tilt. Location updates from the bound service start a background query for protests
 * near the user; its result replaces protestsNearby, and each entry then gets its bearing and
 * distance from lastUpdatedLocation. Sensor callbacks turn gravity (or accelerometer) and magnetic
 * readings into a smoothed orientation. A handler chain running every 300 ms maps each protest's
 * bearing into the camera's horizontal field of view and asks ProtestViewManager to show or hide a
 * recycled label view. The camera opens when the TextureView surface appears and is released when
 * it is destroyed, while onResume and onPause start and stop the sensors and the redraw chain.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ProtestARActivity extends BaseActivity
        implements TextureView.SurfaceTextureListener, SensorEventListener {

    /**
     * Inclination bounds in radians for 25° and 155°. Between them the device counts as held up to
     * aim; outside them it lies face up or face down, and the smoothing history is cleared.
     */
    private static final float TWENTY_FIVE_DEGREE_IN_RADIAN = 0.43633232f;
    private static final float ONE_FIFTY_FIVE_DEGREE_IN_RADIAN = 2.7052603f;

    private int screenWidth;
    private int screenHeight;

    private RelativeLayout arItemsContainer;

    private Camera camera;
    private TextureView cameraTextureView;

    private static final String LOGTAG = "ProtestARActivity";
    private LocationListener locationListener;
    private SensorManager sensorManager;
    /**
     * Set only when a back camera is found; the lifecycle calls that use them are guarded by
     * isBackCamera.
     */
    private Sensor accelerometerSensor, magnetometerSensor, gravitySensor;

    private Camera.Size cameraSize;

    /**
     * True only between a successful Camera.open and releaseCamera. updateProtestsViewsOnScreen
     * returns early while it is false, so no label is placed without an open camera.
     */
    boolean isUsingCamera = false;
    boolean isRunningPreview = false;
    private int cameraId;
    private int backCameraId;
    private boolean isBackCamera;
    private WeakReference<CreateProtestsNearbyAT> cpnATref;

    private ProtestViewManager protestViewManager;

    /**
     * Location the current list was fetched for and the origin of every bearing and distance. It
     * is null until the first fix, which gates createProtestsNearby.
     */
    private Location lastUpdatedLocation;
    private ArrayList<ProtestARData> protestsNearby =
            new ArrayList<ProtestARData>();

    //AR
    private float[] accelerometerValues;
    private float[] magnetometerValues;
    private float[] gravityValues;

    /**
     * Written by onSensorChanged and read by the redraw chain. Index 0 is replaced by the
     * camera-facing bearing in radians, -π..π.
     */
    private float[] orientation = new float[3]; //azimuth, pitch and roll

    private boolean isTablet = false;

    /**
     * Newest rotation matrix first; at most rotationHistoryMaxLength entries are averaged to damp
     * sensor noise.
     */
    private LinkedList<float[]> rotationHistory = new LinkedList<float[]>();
    private int rotationHistoryMaxLength = 20;

    /**
     * Largest distance in km in the current list. A value of 0 means no protest is away from the
     * user, and then labels are not spread vertically.
     */
    double maxPointDistance;

    Random random = new Random();

    private boolean isAROverlay = false;

    Handler handler = new Handler();
    private long lastSensorUpdateReadTime = 0;

    private long currentSensorUpdateReadTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);

        setActionbar(ActionBarType.MENU,
                getString(R.string.protest_ar_actionbar_t));
        setupPopupMenu(true, true, false, true, false);
        setContentView(R.layout.activity_protest_ar);

        arItemsContainer = (RelativeLayout)findViewById(R.id.rl_ar_overlay);

        //Get screen size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        //checking the BACK camera
        backCameraId = Utils.Hardware.checkBackCameraHardware();
        if (backCameraId >= 0) {
            isBackCamera = true;

            cameraTextureView = (TextureView)findViewById(R.id.tv_camera_preview);
            cameraTextureView.setSurfaceTextureListener(this);

            protestViewManager = new ProtestViewManager();

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    CustomLog.debug(LOGTAG,
                            ".LocationListener.onLocationChanged");

                    if (lastUpdatedLocation == null) { //Here he waits for location
                        CustomLog.debug(LOGTAG,
                                ".LocationListener.onLocationChanged",
                                "> first location received");

                        // The first fix always triggers a fetch, whatever its position.
                        lastUpdatedLocation = location;
                        createProtestsNearby();
                    }
                    else {
                        CustomLog.debug(LOGTAG,
                                ".LocationListener.onLocationChanged",
                                "> no first location");
                        float[] dist = new float[1];
                        Location.distanceBetween(
                                lastUpdatedLocation.getLatitude(),
                                lastUpdatedLocation.getLongitude(),
                                location.getLatitude(),
                                location.getLongitude(),
                                dist);

                        // distanceBetween gives metres, so a refetch happens only after the user
                        // has moved at least Config.DISTANCE_TO_UPDATE_PROTEST metres from the
                        // last fetch point; smaller moves keep the old bearings.
                        if (dist[0] >= Config.DISTANCE_TO_UPDATE_PROTEST) {
                            CustomLog.debug(LOGTAG,
                                    ".LocationListener.onLocationChanged",
                                    "> updating because of distance");
                            lastUpdatedLocation = location;
                            createProtestsNearby();
                            // Recomputes the bearings of the list still shown from the new origin.
                            // The fetched list gets its own bearings and distances in
                            // onPostExecute.
                            updatePointsDirections();

                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // The sensors are only looked up here; they are registered in startProtestsOverlay so
            // that they run only while the activity is resumed.
            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            accelerometerSensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
            magnetometerSensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_MAGNETIC_FIELD);
            gravitySensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_GRAVITY);

        }
        else {
            isBackCamera = false;
            // Without a back camera none of the AR members are set up, and isBackCamera being
            // false keeps onResume and onPause from touching them.
            Utils.Dialogs.showCriticalError(this,
                getString(R.string.activity_protest_ar_error_no_back_camera_t),
                getString(R.string.activity_protest_ar_error_no_back_camera_m),
                getString(R.string.close));
        }
    }

    public void createProtestsNearby() {
        CustomLog.debug(LOGTAG, ".createProtestsNearby");
        if (lastUpdatedLocation != null) {
            Location currentLocation = lastUpdatedLocation;
            // A new task starts only if none was created yet or the last one has finished (or
            // been garbage-collected), so fetches never overlap.
            CreateProtestsNearbyAT lastAT = cpnATref == null ? null : cpnATref.get();
            if (lastAT == null
                || lastAT.getStatus() == AsyncTask.Status.FINISHED) {
                CreateProtestsNearbyAT cpnAT =
                        new CreateProtestsNearbyAT();
                cpnATref = new WeakReference<CreateProtestsNearbyAT>(cpnAT);
                cpnAT.execute(currentLocation);
            }
        }
    }

    @Override
    public void onStart() {
        CustomLog.debug(LOGTAG, ".onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        CustomLog.debug(LOGTAG, ".onResume");
        super.onResume();
        calculateNaturalOrientation();
        if (isBackCamera) startProtestsOverlay();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CustomLog.debug(LOGTAG, ".onConfigurationChange");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        CustomLog.debug(LOGTAG, ".onPause");
        super.onPause();
        if (isBackCamera) stopProtestsOverlay();
    }

    @Override
    public void onStop() {
        CustomLog.debug(LOGTAG, ".onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        CustomLog.debug(LOGTAG, ".onDestroy");
        locationListener = null;
        super.onDestroy();
    }

    @Override
    protected void onProtestServiceConnected() {
        CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceConnected");
        super.onProtestServiceConnected();

        // Seeds the location with the service's current one so a fetch can start before the next
        // update. A null value leaves the first fetch to the listener.
        lastUpdatedLocation = protestService.getCurrentLocation();
        if (lastUpdatedLocation != null) {
            createProtestsNearby();
        }

        protestService.setLocationListener(locationListener);
        CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceConnected",
                "> set listener to service");
    }

    @Override
    public void onProtestServiceDisconnected() {
        CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceDisconnected");
        super.onProtestServiceDisconnected();
        // Detaches the listener so the service stops calling into this activity.
        protestService.setLocationListener(null);
        CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceConnected",
                "> remove listener in service");
    }

    //AR

    //determine if user is phone or tablet user

    private void calculateNaturalOrientation() {
        int orientation = getWindowManager().getDefaultDisplay()
                                                .getRotation();

        // Rotation 0 or 2 sets isTablet and rotation 1 or 3 clears it; calculateCameraRoll then
        // reads pitch instead of roll. Any other value keeps the previous setting.
        switch (orientation) {
            case 0:
                isTablet = true;
                break;
            case 1:
                isTablet = false;
                break;
            case 2:
                isTablet = true;
                break;
            case 3:
                isTablet = false;
                break;
        }

        CustomLog.debug(LOGTAG, ".calculateNaturalOrientation()",
                "Tablet: " + (isTablet ? "YES" : "NO"));
    }

    //AR onResume() - registers sensor listeners and starts view updates
    public void startProtestsOverlay() {
        CustomLog.debug(LOGTAG, ".startProtestsOverlay");
        isAROverlay = true;

        //create listeners for the sensor data
        sensorManager.registerListener(this, accelerometerSensor,
                                       SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometerSensor,
                                       SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, gravitySensor,
                                       SensorManager.SENSOR_DELAY_NORMAL);

        //start processing sensor data
        handler.post(new SensorUpdatesReadingRunnable());
    }

    /**
     * Redraws from the latest orientation every 300 ms. It re-posts itself only while isAROverlay
     * is set, and stopProtestsOverlay removes the pending run, so one chain runs at a time.
     */
    private class SensorUpdatesReadingRunnable implements Runnable {
        @Override
        public void run() {
            currentSensorUpdateReadTime = System.currentTimeMillis();
            CustomLog.debug(LOGTAG, ".SensorUpdatesReadingRunnable.run",
                    "> last: " + String.valueOf(lastSensorUpdateReadTime) +
                    " now: " + String.valueOf(currentSensorUpdateReadTime));
            lastSensorUpdateReadTime = System.currentTimeMillis();
            CustomLog.debug(LOGTAG, ".SensorUpdatesReadingRunnable.run",
                    "> update view");
            updateProtestsViewsOnScreen();
            if (isAROverlay) {
                handler.postDelayed(new SensorUpdatesReadingRunnable(), 300);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //Sensor values have been changed

        synchronized(this) {
            // Keeps a copy of each sensor's latest reading, because the event's values array may
            // be reused by later events.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                accelerometerValues = event.values.clone();
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magnetometerValues = event.values.clone();
            else if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
                gravityValues = event.values.clone();

            // A magnetic reading plus either gravity or accelerometer data is needed. Until both
            // kinds have arrived, orientation keeps its previous value.
            if (accelerometerValues == null && gravityValues == null
                || magnetometerValues == null)
                return;

            float inR[] = new float[9];
            float outR[] = new float[9];

            //Calculate the device's current orientation
            boolean success = false;
            // Once any gravity reading exists it is preferred, since it excludes the linear
            // acceleration that the accelerometer also measures.
            if (gravityValues != null) {
                success = SensorManager.getRotationMatrix(inR, outR,
                        gravityValues, magnetometerValues);
            } else {
                success = SensorManager.getRotationMatrix(inR, outR,
                        accelerometerValues, magnetometerValues);
            }

            // inR is row-major, and inR[8] is the up component of the device's z axis. acos
            // therefore gives the screen's tilt from horizontal: 0 when flat face up, π when face
            // down, and about 1.57 when upright.
            if (success) {
                //inR - the rotation matrix
                //outR - the inclination matrix
                float inclination = (float)Math.acos(inR[8]);

                // (R[2], R[5]) are the east and north parts of the device z axis. The back camera
                // looks along -z, so atan2 of the negated parts is the camera's bearing clockwise
                // from north. For example, aiming east gives -R[2]=1 and -R[5]=0, so atan2 returns
                // π/2.
                if (inclination < TWENTY_FIVE_DEGREE_IN_RADIAN
                        || inclination > ONE_FIFTY_FIVE_DEGREE_IN_RADIAN) {
                    //Clear the rotation history when the device lies
                    //close to horizontal.
                    clearRotationHistory();
                } else {
                    //Add the latest matrix to the history
                    addRotationHistory(inR);
                    //Average all matrixs in the history
                    float[] avg = average(rotationHistory);
                    //Extract an orientation from the average matrix
                    SensorManager.getOrientation(average(rotationHistory),
                                                 orientation);

                    //In this context, we swap the azimuth and pitch front
                    //back, so we can see the direction of the phone, as if
                    //it was really a camera face
                    orientation[0] = (float)(Math.atan2(
                            -avg[2], -avg[5]));
                }
            }
        } //end of synchronized()
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Emptying the history makes the next upright reading start a fresh average instead of
     * blending with stale matrices.
     */
    private void clearRotationHistory() {
        rotationHistory.clear();
    }

    /**
     * Stores a copy so the caller can reuse its array. When the 21st matrix arrives the oldest is
     * dropped, so the average covers the latest 20.
     */
    private void addRotationHistory(float[] R) {
        float[] rclone = R.clone();
        //Maintain the head of the history
        rotationHistory.addFirst(rclone);
        if (rotationHistory.size() > rotationHistoryMaxLength) {
            //Keep a limit on the history to keep the device responsive
            rotationHistory.removeLast();
        }
    }

    /** Average a list of matrixs, extracting an overall orientation. */
    public float[] average(LinkedList<float[]> list) {
        // Element-wise mean of 3×3 row-major matrices. An empty list would give NaN entries (0/0);
        // onSensorChanged only calls it after adding a matrix.
        float[] toReturn = new float[9];

        //Sum all matrixs into 'toReturn'
        for (float[] item : list) {
            for (int i = 0; i < 9; i++)
                toReturn[i] += item[i];
        }

        //Divide the sum so 'toReturn' contains the average of all matrixs
        for (int i = 0; i < 9; i++)
            toReturn[i] /= (float)list.size();

        return toReturn;
    }

    //AR

    public double calculateCameraDirection() {
        // orientation[0] is in -π..π, so the result is 0..360 with 180 meaning north.
        // calculatePointDirection adds the same 180, so both are compared in one frame. For
        // example, a camera aimed east (π/2) gives 90+180=270.
        double result = 0l;
        //azimuth is ranged -180 to 180

        result = (Math.toDegrees(
                    Float.valueOf(this.orientation[0]).doubleValue()));
        CustomLog.debug(LOGTAG, ".calculateCameraDirection()", "> Azimuth: " +
                String.valueOf(result + 180));
        return result + 180;
    }

    public double calculateCameraRoll() {
        // isTablet selects pitch (orientation[1]) or roll (orientation[2]). Adding 90 moves the
        // value into the range that updateProtestsViewsOnScreen tests against ±45; for example, a
        // roll of -90° yields 0, which means no vertical shift.
        double result = 0l;

        if (isTablet) {
            result = (Math.toDegrees(
                        Float.valueOf(this.orientation[1]).doubleValue()));
        }
        else {
            result = (Math.toDegrees(
                       Float.valueOf(this.orientation[2]).doubleValue()));
        }

        CustomLog.debug(LOGTAG, ".calculateCameraRoll()", "> Pitch: " +
                String.valueOf(Math.toDegrees(
                        Float.valueOf(this.orientation[1]).doubleValue())));
        CustomLog.debug(LOGTAG, ".calculateCameraRoll()", "> Roll: " +
                String.valueOf(Math.toDegrees(
                        Float.valueOf(this.orientation[2]).doubleValue())));
        CustomLog.debug(LOGTAG, ".calculateCameraRoll()", "> Chosen: " +
                String.valueOf(result));

        return result + 90;

    }

    public double calculatePointDirection(LatLng here, LatLng target) {

        // Computes the initial great-circle bearing from here to target; atan2 yields -180..180
        // degrees clockwise from north.
        double lat1 = Math.toRadians(here.latitude);
        double lon1 = Math.toRadians(here.longitude);
        double lat2 = Math.toRadians(target.latitude);
        double lon2 = Math.toRadians(target.longitude);

        double dLon = lon2 - lon1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) -
                    Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);

        double brng = Math.toDegrees((Math.atan2(y,x)));

        // Shifts the bearing into 0..360 to match calculateCameraDirection. A target due east
        // (90°) gives 270.
        brng = 180 + brng;

        return brng;
    }

    public double calculatePointDistance(LatLng here, LatLng target) {

        float[] dist = new float[1];

        Location.distanceBetween(here.latitude, here.longitude,
                                 target.latitude, target.longitude, dist);

        // distanceBetween fills in metres; dividing by 1000 gives km, so 2500 m becomes 2.5.
        return (dist[0] / 1000);
    }

    public void updatePointsDirections() {
        CustomLog.debug(LOGTAG, ".updatePointsDirections");
        // Requires a non-null lastUpdatedLocation. Each protest's "location" field supplies the
        // target point.
        for (ProtestARData pard : protestsNearby) {
            LatLng latlng = new LatLng(
                pard.po.getBLPGeoPoint("location").getLatitude(),
                pard.po.getBLPGeoPoint("location").getLongitude());

            pard.direction = calculatePointDirection(new LatLng(
                    lastUpdatedLocation.getLatitude(),
                    lastUpdatedLocation.getLongitude()),
                    latlng);

        }
    }

    public void updatePointsDistances() {
        CustomLog.debug(LOGTAG, ".updatePointsDistances");
        // Reset before the scan so that a shorter or nearer list can lower the maximum.
        maxPointDistance = 0f;

        for (ProtestARData pard : protestsNearby) {

            LatLng latlng = new LatLng(
                pard.po.getBLPGeoPoint("location").getLatitude(),
                pard.po.getBLPGeoPoint("location").getLongitude());

            pard.distance = calculatePointDistance(
                    new LatLng(lastUpdatedLocation.getLatitude(),
                    lastUpdatedLocation.getLongitude()),
                    latlng);

            if (pard.distance > maxPointDistance) {
                maxPointDistance = pard.distance;
            }

        }
    }

    public void updateProtestsViewsOnScreen() {

        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen");
        // Orientation values are read before the camera check but used only once a camera is open.
        double cameraPitch = calculateCameraRoll();
        double cameraDirection = calculateCameraDirection();

        if (!isUsingCamera) {
            CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                    "> camera not ready, break");
            return;
        }

        // Horizontal field of view in degrees. Its two edges around cameraDirection bound which
        // bearings are visible.
        double angle = camera.getParameters().getHorizontalViewAngle();
        // keep both edges in [0, 360)
        double dir_l = ((cameraDirection - (angle / 2)) % 360 + 360) % 360;
        // Example: a direction of 10 with a 60° view gives dir_l=((10-30)%360+360)%360=340 and
        // dir_r=40, so the visible arc wraps across 0.
        double dir_r = (cameraDirection +(angle / 2)) % 360;

        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> CAMERA DATA:");
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> angle=" + String.valueOf(angle));
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> dir=" + String.valueOf(cameraDirection));
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> dir_l=" + String.valueOf(dir_l));
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> dir_r=" + String.valueOf(dir_r));

        // Horizontal pixels per degree; for example, 1080 px over 60° gives 18.
        double px_per_dg_v = screenWidth / angle;
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> px_per_dg_v=" + String.valueOf(px_per_dg_v));

        // screenHeight / 90 is integer division, so 1920 px gives 21 px per degree of tilt over a
        // 90° vertical span.
        double px_per_dg_h = screenHeight / 90;
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> px_per_dg_h=" + String.valueOf(px_per_dg_h));

        // Labels move against the tilt: a cameraPitch of 10 at 21 px per degree shifts them up by
        // 210 px.
        int shift_h = (int)(-cameraPitch * px_per_dg_h);
        CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                "> shift_h=" + String.valueOf(shift_h));

        double angleDifferenceFromCameraLeftEdge = 0;
        boolean isRightEdgeBeforeLeft = false;

        // True when the visible arc crosses 0/360, as in the 340..40 example.
        if (dir_l > dir_r)
            isRightEdgeBeforeLeft = true;

        // Only tilts near level are handled. Otherwise no label is shown or hidden, and views keep
        // their last position.
        if (Math.abs(cameraPitch) < 45
            || Math.abs((cameraPitch - 180) % 180) < 45) {
            for (ProtestARData pard : protestsNearby){

                CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                        "> protest: " + pard.direction + " "
                        + pard.distance + " " + pard.po.getString("slogan"));

                // On a wrapped arc, a bearing is visible above dir_l or below dir_r. With 340..40,
                // a bearing of 350 lies 10° from the left edge, and 20 lies 20+360-340=40° from
                // it, which is 720 px at 18 px per degree.
                if (isRightEdgeBeforeLeft
                   && (pard.direction < dir_r || pard.direction > dir_l)) {
                    CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                            "> protest on screen");

                    // pard.direction: [dir_l, 360] + [0, dir_r]
                    if (pard.direction > dir_l)
                        angleDifferenceFromCameraLeftEdge =
                                pard.direction - dir_l;
                    else
                        angleDifferenceFromCameraLeftEdge =
                                pard.direction + 360 - dir_l;


                    int pixelsFromLeft =
                            (int)(angleDifferenceFromCameraLeftEdge * px_per_dg_v);

                    protestViewManager.showProtestView(pard, pixelsFromLeft,
                                                       shift_h);

                }
                else if (pard.direction < dir_r
                         && pard.direction > dir_l) {
                    CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                            "> protest on screen");

                    // On a plain arc the offset is the bearing minus the left edge; for example,
                    // dir_l 60 and bearing 90 give 30°, which is 540 px at 18 px per degree.
                    angleDifferenceFromCameraLeftEdge = pard.direction - dir_l;

                    int pixelsFromLeft =
                            (int)(angleDifferenceFromCameraLeftEdge * px_per_dg_v);

                    protestViewManager.showProtestView(pard, pixelsFromLeft,
                                                       shift_h);
                }
                else {
                    CustomLog.debug(LOGTAG, ".updateProtestsViewsOnScreen",
                            "> protest off screen");

                    // A protest outside the arc frees its label view for reuse.
                    protestViewManager.hideProtestView(pard.po.getObjectId());
                }

            }
        }
    }

    public void stopProtestsOverlay() {
        // Ends the redraw chain, with its pending run, and removes this listener from all three
        // sensors.
        isAROverlay = false;
        handler.removeCallbacksAndMessages(null);
        sensorManager.unregisterListener(this);
    }

    /**
     * Runs the geo query off the main thread and delivers its list on the main thread in
     * onPostExecute. Each instance builds its own protestsAR, so fetched data never mixes with the
     * shown list until it is swapped in.
     */
    private class CreateProtestsNearbyAT
            extends AsyncTask<Location, Void, Integer> {

        private ArrayList<ProtestARData> protestsAR =
                new ArrayList<ProtestARData>();

        @Override
        protected void onPreExecute() {
            CustomLog.debug(LOGTAG, ".CreateProtestsNearbyAT.onPreExecute");
        }

        @Override
        protected Integer doInBackground(Location... params) {
            CustomLog.debug(LOGTAG, ".CreateProtestsNearbyAT.doInBackground");

            //get all protests close to user's location
            BLPGeoPoint userLocation = new BLPGeoPoint(params[0].getLatitude(),
                                                       params[0].getLongitude());

            BLPQuery protestsQuery = new BLPQuery("Protest");
            // Fetches at most Config.MAX_PROTESTS_COUNT protests within
            // Config.MAX_DISTANCE_TO_PROTEST km of the location passed to execute.
            protestsQuery.whereWithinKilometers("location", userLocation, Config.MAX_DISTANCE_TO_PROTEST)
                    .setLimit(Config.MAX_PROTESTS_COUNT);
            try {
                List<BLPObject> protests = protestsQuery.getList();
                for (BLPObject o : protests) {
                    ProtestARData pard = new ProtestARData();
                    pard.po = o;
                    // Bearing and distance stay 0 until onPostExecute computes them from
                    // lastUpdatedLocation.
                    pard.direction = 0;
                    pard.distance = 0;
                    protestsAR.add(pard);
                }
                // 1 marks success and 0 a failed query; onPostExecute ignores a failure, so the
                // old list stays on screen.
                return 1;

            } catch (BLPException e) {
                CustomLog.debug(LOGTAG, "CreateProtestsNearbyAT.doInBackground", e);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(final Integer change) {
            CustomLog.debug(LOGTAG, "CreateProtestsNearbyAT.onPostExecute");

            // Only a successful query replaces the list. An empty result still counts as success
            // and empties it. The views of the old list are hidden first; the next redraw shows
            // those of the new list again, with their new distances.
            if (change > 0) {
                for (ProtestARData pard : protestsNearby) {
                    protestViewManager.hideProtestView(pard.po.getObjectId());
                }
                protestsNearby.clear();
                protestsNearby = protestsAR;
                // Bearings and distances are computed from lastUpdatedLocation at this moment,
                // which may be newer than the location the query ran for.
                updatePointsDirections();
                updatePointsDistances();
            }
        }
    }

    /**
     * One fetched protest with its bearing, in the 0..360 frame of calculatePointDirection, and
     * its distance in km from lastUpdatedLocation.
     */
    public class ProtestARData {
        public BLPObject po;
        public double direction;
        public double distance;
    }

    //CAMERA
    public void openCamera() {

        // Opens the back camera only once. On failure isUsingCamera stays false, an error dialog
        // is shown, and the redraw chain keeps returning early.
        if (!isUsingCamera) {
            cameraId = backCameraId;

            try {
                camera = Camera.open(cameraId);
                isUsingCamera = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                Utils.Dialogs.showError(ProtestARActivity.this,
                        getString(R.string.error_camera_inaccessible_t),
                        getString(R.string.error_camera_inaccessible_m),
                        getString(R.string.ok),
                        null, null);
            }
        }
    }

    private void releaseCamera() {
        // Cleared first so that any redraw after this point skips the camera being released.
        isUsingCamera = false;
        if (camera != null) {
            camera.release();
        }
    }

    private void startCameraPreview() {
        if (isUsingCamera) {
            camera.startPreview();
            isRunningPreview = true;
        }

    }

    private void stopCameraPreview() {
        // Cleared even when no camera is open, so the flag never claims a preview that cannot be
        // running.
        isRunningPreview = false;
        if (isUsingCamera) {
            camera.stopPreview();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
            int width, int height) {
        Log.v(LOGTAG, "cameraSurfaceView created");

        openCamera();

        // Order matters: the transform needs cameraSize, and the preview texture must be set
        // before startPreview.
        if (isUsingCamera) {
            try {
                cameraSize = camera.getParameters().getPreviewSize();
                updateTextureViewSurfaceMatrix(width, height);
                camera.setPreviewTexture(surface);
                startCameraPreview();
            } catch (IOException ioe) {
                Log.e(LOGTAG, ioe.getMessage());
                ioe.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
            int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The preview stops before the camera is released; returning true lets the TextureView
        // release the surface itself.
        stopCameraPreview();
        releaseCamera();
        return true;
    }

    /**
     * The TextureView stretches the preview to width×height. This matrix rescales it about the
     * centre so the preview keeps its own aspect ratio and covers the whole view, cropping the
     * overflow. For example, a 1080×1920 view with a 1920×1080 preview gives kh≈1.78, kv=0.5625
     * and s≈1.78, for a scale of about 3.16 by 1.0.
     */
    public void updateTextureViewSurfaceMatrix(float width, float height ) {
        float kh = cameraSize.width / width;
        float kv = cameraSize.height / height;
        float sh = width / cameraSize.width;
        float sv = height / cameraSize.height;

        float s = sh > sv ? sh : sv;
        float sx = cameraSize.width * s;
        float sy = cameraSize.height * s;

        Log.d(LOGTAG, "TextureSurface> "
                + String.valueOf(width) + "x" + String.valueOf(height) + " "
                + String.valueOf(kh) + "&" + String.valueOf(kv) + " "
                + String.valueOf(cameraSize.width)
                + "x" + String.valueOf(cameraSize.height) + " "
                + String.valueOf(s) + " "
                + String.valueOf(sx) + "x" + String.valueOf(sy) + " "
                + String.valueOf(height-cameraSize.width * s));

        Matrix m = new Matrix();
        m.setScale(kh * s, kv * s, width / 2, height / 2);

        cameraTextureView.setTransform(m);
    }

    /**
     * Keeps one label view per shown protest, keyed by object id, and recycles hidden views
     * through a stack instead of inflating new ones. A view attached to arItemsContainer stays
     * reachable through the container while the map and stack hold it only weakly.
     */
    private class ProtestViewManager {

        private class ViewHolder {
            public TextView sloganView;
            public TextView distanceView;

            // protest data
            public String protestId;
            public String protestVideoURL;
            public int protestVideoWidth;
            public int protestVideoHeight;
        }

        /**
         * Scratch slot shared by showProtestView and hideProtestView and overwritten on every
         * call.
         */
        private View view;

        private ArrayDeque<WeakReference<View>> unusedProtestViewsQueue =
                new ArrayDeque<WeakReference<View>>();
        private HashMap<String, WeakReference<View>> usedProtestViews =
                new HashMap<String, WeakReference<View>>();

        public void showProtestView(ProtestARData pard, int offset, int shift) {

            view = null;

            WeakReference<View> viewRef =
                    usedProtestViews.get(pard.po.getObjectId());

            // A protest that is already shown keeps its bound view; only its position is updated
            // below.
            if (viewRef != null) {
                view = viewRef.get();
            }

            if (view == null) {
                // Inflated with the container's layout params but not attached, so the parent
                // check below attaches it once.
                if (unusedProtestViewsQueue.isEmpty() ) {

                    // inflate new view
                    view = getLayoutInflater().inflate(
                            R.layout.item_protest_ar,
                            arItemsContainer,
                            false);

                    ViewHolder vh = new ViewHolder();
                    vh.sloganView =
                            (TextView)view.findViewById(R.id.tv_slogan);
                    Utils.Fonts.setFontCustom(ProtestARActivity.this,
                            vh.sloganView,
                            getString(R.string.slogan_title_font));
                    vh.distanceView =
                            (TextView)view.findViewById(R.id.tv_distance);
                    view.setTag(vh);
                }
                else {
                    // get view from unused views
                    view = unusedProtestViewsQueue.pop().get();
                }

                //put data into views
                ViewHolder vh = (ViewHolder)view.getTag();

                // Rebinding is needed because a recycled view still carries the previous protest's
                // data.
                vh.protestId = pard.po.getObjectId();
                vh.protestVideoURL = pard.po.getBLPFile("video").getUrl();

                vh.protestVideoWidth = pard.po.getInt("videoWidth");
                vh.protestVideoHeight = pard.po.getInt("videoHeight");

                vh.sloganView.setText(pard.po.getString("slogan"));
                // Shows the distance in km with two decimals; for example, 1.2345 becomes "1.23".
                vh.distanceView.setText(String.format("%.2f", pard.distance));

                // The listener reads the tag at click time, so it follows whatever protest the
                // view is currently bound to.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProtestARActivity.this,
                                       ProtestDetailsActivity.class);
                        Bundle bundle = new Bundle();

                        bundle.putString(ProtestDetailsActivity.EXTRA_FIELD_PROTESTID,
                                ((ViewHolder) (v.getTag())).protestId);
                        bundle.putString(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOURL,
                                ((ViewHolder) (v.getTag())).protestVideoURL);
                        bundle.putInt(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOWIDTH,
                                ((ViewHolder) (v.getTag())).protestVideoWidth);
                        bundle.putInt(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOHEIGHT,
                                ((ViewHolder) (v.getTag())).protestVideoHeight);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                // add view to used views
                usedProtestViews.put(pard.po.getObjectId(),
                        new WeakReference<View>(view));
            }

            //add view to container/change properties if needed
            if  (view.getParent() == null) {
                // Only a freshly inflated view lands here; a recycled one was made invisible but
                // stays attached.
                CustomLog.debug(LOGTAG,
                        ".ProtestViewManager.showProtestView",
                        "> add protest view to container");
                arItemsContainer.addView(view);
            }

            view.setVisibility(View.VISIBLE);

            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams)view.getLayoutParams();

            int top = 0;

            // With a hash remainder r between 0 and 79, top is (r+10)% of the screen height; for
            // example, r=30 on 1920 px gives 768. The tilt shift is then added.
            if (maxPointDistance != 0.0d) {
                top = (int)((double)screenHeight *
                        ((pard.po.hashCode() % 80) + 10) / 100);

                top = top + shift;

            }

            // The right and bottom margins are what remains of the screen after the view, which
            // pins it at offset and top.
            lp.setMargins(
                // left
                offset,
                // top
                top,
                // right
                screenWidth - lp.width  - offset,
                // bottom
                screenHeight - lp.height - top);
            view.setLayoutParams(lp);

        }

        public void hideProtestView(String protestId) {

            // Unknown ids, such as protests never shown, are ignored.
            WeakReference<View> viewRef = usedProtestViews.get(protestId);

            if (viewRef != null) { //protest view visible on screen
                view = viewRef.get();

                // Dropping the map entry makes the next showProtestView rebind this protest,
                // possibly to a different view.
                viewRef.clear();
                usedProtestViews.remove(protestId);

                if (view != null) {
                    // INVISIBLE keeps the view attached and laid out, so reusing it needs no
                    // addView.
                    view.setVisibility(View.INVISIBLE);
                    unusedProtestViewsQueue.push(new WeakReference<View>(view));
                }
            }
        }
    }
}
