/*
 * Second step of creating a protest. It takes the slogan, description and coordinates from the
 * first step, shows a portrait camera preview on a TextureView with the slogan over it, and
 * records one short video to a fixed-name file. The camera follows the surface and the activity:
 * onSurfaceTextureAvailable, or onResume while a surface is live, opens the camera, fits the
 * preview with a matrix and starts it. onPause and onSurfaceTextureDestroyed stop recording, stop
 * the preview and release the camera, in that order. A recording runs from the record button
 * through startRecording and prepareMediaRecorder, and it ends in stopRecording, called by a
 * posted timer or by a lifecycle callback. Two flags and the nullness of camera and mediaRecorder
 * guard each step, and Next forwards the form data plus the recorded frame size to the third step.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.utils.Utils;

import java.io.File;
import java.io.IOException;

public class CreateProtestSecondActivity extends BaseActivity implements
        TextureView.SurfaceTextureListener
{
    /**
     * Tag used by every CustomLog call in this activity.
     */
    private final String LOGTAG = "CreateProtestSecondActivity";

    private String slogan;
    private String description;
    /**
     * Stays 0.0 unless the first step passed a value, and Bundle.getDouble also yields 0.0 for a
     * missing key.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private TextureView cameraTextureView;
    /**
     * Stays -1 until openCamera picks the back camera, or the front one when no back camera is
     * reported; prepareMediaRecorder reuses it to look up camcorder profiles for the same camera.
     */
    private int cameraId = -1;
    /**
     * Non-null exactly between a successful Camera.open and releaseCamera; isCameraOpened reads
     * only this.
     */
    private Camera camera = null;
    /**
     * Set only after startPreview returns and cleared before stopPreview, so a failing
     * startPreview leaves it false and a second stop does nothing.
     */
    boolean cameraPreviewStarted = false;
    /**
     * True from mediaRecorder.start until stopRecording; startRecording ignores clicks while it is
     * set, and stopRecording does nothing while it is clear.
     */
    boolean cameraRecordingStarted = false;
    private ImageView recordingIconView;
    private ImageButton recordButton;
    /**
     * Non-null means prepared; every failure path releases and nulls it, so a later
     * prepareMediaRecorder passes its guard.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Frame size of the chosen camcorder profile, set in prepareMediaRecorder and sent to the
     * third step; both stay 0 if no recorder was prepared in this instance, for example when a
     * file from an earlier visit already enabled Next.
     */
    private int recordedVideoWidth;
    private int recordedVideoHeight;

    Button nextButton;
    Button previousButton;

    /**
     * Overlay states for switchCameraOverlay: normal shows the record button, and recording hides
     * it and shows the recording icon.
     */
    protected static final int OVERLAY_NORMAL = 0;
    protected static final int OVERLAY_RECORDING = 1;

    /**
     * Created with the activity on the main thread, so the stop timer and the error-dialog
     * callbacks run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Passed as the close action to every error dialog here; it starts the first step with an
     * Intent that carries no extras, so the entered form data is not sent back.
     */
    private Runnable onErrorCloseRunnable = new Runnable() {
        @Override public void run() {
            removeThisFromHistory();
            Intent createFirstIntent = new Intent(
                    CreateProtestSecondActivity.this,
                    CreateProtestFirstActivity.class);
            startActivity(createFirstIntent);
        }
    };

    // Posted for each recording; an earlier stop removes it, so it cannot stop a later recording.
    private Runnable stopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    //----------------------------------------------------------------------------------------------
    // LIFECYCLE

    @Override protected void onCreate(Bundle savedInstanceState) {
        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_protest_second);
        setActionbar(ActionBarType.SIMPLE,
                getString(R.string.create_protest_second_actionbar_t));

        // Get slogan from previous activity
        if (getIntent().getExtras() != null) {
            // Missing strings come back null; only the slogan is checked below, and a null
            // description is forwarded as it is.
            slogan = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN);
            description = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION);
            latitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE);
            longitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE);
        } else {
            Utils.Dialogs.showError(this, getString(R.string.error_unknown_t),
                    getString(R.string.error_unknown_m),
                    getString(R.string.close), handler,
                    onErrorCloseRunnable);
            // Returning here leaves cameraTextureView null, which is why onResume checks it; later
            // lifecycle calls find both flags false and camera null, so they do nothing.
            return;
        }
        if (slogan == null) {
            Utils.Dialogs.showError(this, getString(R.string.error_unknown_t),
                    getString(R.string.error_unknown_m),
                    getString(R.string.close), handler,
                    onErrorCloseRunnable);
            return;
        }

        // Get previous and next buttons
        nextButton = (Button)findViewById(R.id.btn_next);
        // A file left by an earlier recording lets Next start enabled.
        if (!FileManager.getInstance().fileExists(Config.RECORDED_PROTEST_STD_NAME,
                Filetype.VIDEO)) {
            // Next is only available once a video has been recorded
            nextButton.setEnabled(false);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time, because a new recording deletes the file first;
                // without the file a click does nothing.
                if (FileManager.getInstance().fileExists(Config.RECORDED_PROTEST_STD_NAME,
                        Filetype.VIDEO)) {
                    Intent intent = new Intent(
                            CreateProtestSecondActivity.this, 
                            CreateProtestThirdActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN, slogan);
                    extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION, description);
                    extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE, latitude);
                    extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE, longitude);
                    // The frame size comes from the last prepared profile, not from the file
                    // itself.
                    extras.putInt(CreateProtestThirdActivity.EXTRA_FIELD_VIDEOWIDTH, recordedVideoWidth);
                    extras.putInt(CreateProtestThirdActivity.EXTRA_FIELD_VIDEOHEIGHT, recordedVideoHeight);
                    intent.putExtras(extras);
                    removeThisFromHistory();
                    startActivity(intent);
                }
            }
        });
        previousButton = (Button)findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current form data back to the first step; the video file is left as it
                // is.
                Intent intent = new Intent(
                        CreateProtestSecondActivity.this, 
                        CreateProtestFirstActivity.class);
                Bundle extras = new Bundle();
                extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN, slogan);
                extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION, description);
                extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE, latitude);
                extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE, longitude);
                intent.putExtras(extras);
                removeThisFromHistory();
                startActivity(intent);
            }
        });
        
        // Get camera texture view
        cameraTextureView =
                (TextureView)findViewById(R.id.tv_camera_preview);  
        // Opening the camera is driven by this listener: onSurfaceTextureAvailable fires once the
        // view has a surface, after it is laid out.
        cameraTextureView.setSurfaceTextureListener(this);
        // Non-opaque, so the bands that the fitted preview leaves uncovered are not treated as a
        // solid surface.
        cameraTextureView.setOpaque(false);
        
        // Set slogan label
        TextView sloganView = (TextView)findViewById(R.id.tv_slogan);
        Utils.Fonts.setFontCustom(CreateProtestSecondActivity.this,
                sloganView, getString(R.string.slogan_title_font));
        sloganView.setText(slogan);

        // Get button for recording and listen to touches
        recordButton = (ImageButton)findViewById(R.id.ib_record);
        // Hidden until a preview runs, because startRecording throws unless the camera is open and
        // the preview has started; onSurfaceTextureAvailable reveals it.
        recordButton.setVisibility(View.INVISIBLE);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Disabled before the old file is deleted, so Next cannot go on without a file;
                // stopRecording enables it again only after a successful stop.
                nextButton.setEnabled(false);
                // If video recroded previously, delete it!
                FileManager.getInstance().deleteFile(Config.RECORDED_PROTEST_STD_NAME,
                        Filetype.VIDEO);
                // If preparation fails, Next stays disabled and an error dialog is shown instead.
                startRecording();
            }
        });
        
        // Get icon shown while recording
        recordingIconView = (ImageView)findViewById(R.id.iv_recording_icon);
    }


    @Override public void onStart() {
        CustomLog.debug(LOGTAG, ".onStart");
        super.onStart();
    }


    @Override public void onResume() {
        CustomLog.debug(LOGTAG, ".onResume");
        super.onResume();
        // onPause released the camera. A surface that stayed available gets no new callback, so
        // the camera is opened on it again here.
        if (cameraTextureView != null && cameraTextureView.isAvailable()) {
            onSurfaceTextureAvailable(cameraTextureView.getSurfaceTexture(),
                    cameraTextureView.getWidth(), cameraTextureView.getHeight());
        }
    }


    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        CustomLog.debug(LOGTAG, ".onConfigurationChange");
        super.onConfigurationChanged(newConfig);
    }


    @Override public void onPause() {
        CustomLog.debug(LOGTAG, ".onPause");
        super.onPause();
        // Order matters: the recorder stops while it still holds the camera, then the preview
        // stops, then the camera is released so that onResume can open it again without hitting
        // the already-opened exception.
        stopRecording();
        stopCameraPreview();
        releaseCamera();
    }


    @Override public void onStop() {
        CustomLog.debug(LOGTAG, ".onStop");
        super.onStop();
    }


    @Override public void onDestroy() {
        CustomLog.debug(LOGTAG, ".onDestroy");
        super.onDestroy();
    }


    //----------------------------------------------------------------------------------------------
    // CAMERA METHODS

    private boolean isCameraOpened() {
        return camera != null;
    }

    /**
     * Returns false after showing an error dialog when Camera.open or setDisplayOrientation
     * throws; callers touch camera only when it returns true.
     */
    public boolean openCamera() throws IllegalStateException {
        CustomLog.debug(LOGTAG, ".openCamera()");
        // The camera is opened on each onSurfaceTextureAvailable (and on resume while the surface
        // stays available) and released on pause or surface destruction, so a second open without
        // a release is a state error.
        if (isCameraOpened()) {
            throw new IllegalStateException(
                    "Camera has already been opened. You should close it first!");
        }
        int frontCameraId = Utils.Hardware.checkFrontCameraHardware();
        int backCameraId = Utils.Hardware.checkBackCameraHardware();

        // A negative id counts as absent here, so the back camera is used whenever one is
        // reported.
        boolean hasBackCamera = backCameraId >= 0;

        boolean openSuccess;
        if (hasBackCamera) {
            cameraId = backCameraId;
        } else {
            cameraId = frontCameraId;
        }
        try {
            camera = Camera.open(cameraId);
            // Rotates the preview by 90 degrees for portrait; that is why
            // updateTextureViewSurfaceMatrix pairs the camera height with the surface width.
            camera.setDisplayOrientation(90);
            openSuccess = true;
        } catch (Exception e) {
            Utils.Dialogs.showError(this, getString(
                    R.string.error_camera_inaccessible_t),
                    getString(R.string.error_camera_inaccessible_m),
                    getString(R.string.close), handler, onErrorCloseRunnable);
            CustomLog.error(LOGTAG, ".openCamera()", "> Exception: cannot open!", e);
            openSuccess = false;
        }

        return openSuccess;
    }

    /**
     * Does nothing when no camera is open, so onPause and onSurfaceTextureDestroyed may both call
     * it.
     */
    private void releaseCamera() {
        CustomLog.debug(LOGTAG, ".releaseCamera()");
        if (isCameraOpened()) {
            CustomLog.debug(LOGTAG, ".releaseCamera()",
                    "> Camera is opened - release it and set null.");
            camera.release();
            camera = null;
        }
    }

    private boolean isCameraPreviewStarted() {
        CustomLog.debug(LOGTAG, ".isCameraPreviewStarted()");
        return cameraPreviewStarted;
    }

    private void setCameraPreviewStarted(boolean started) {
        CustomLog.debug(LOGTAG, ".setCameraPreviewStarted()");
        cameraPreviewStarted = started;
    }

    /**
     * The caller must already hold an open camera with its preview texture set;
     * onSurfaceTextureAvailable does both before calling this.
     */
    private void startCameraPreview() throws IllegalStateException {
        CustomLog.debug(LOGTAG, ".startCameraPreview()");
        if (isCameraPreviewStarted()) {
            throw new IllegalStateException(
                    "Camera preview has already been started. You should stop it first!");
        }
        CustomLog.debug(LOGTAG, ".startCameraPreview()",
                "> Preview has not been started yet - start it now.");
        camera.startPreview();
        setCameraPreviewStarted(true);
    }

    /**
     * Does nothing when no preview runs; it is always called after stopRecording and before
     * releaseCamera.
     */
    private void stopCameraPreview() {
        CustomLog.debug(LOGTAG, ".stopCameraPreview()");
        if (isCameraPreviewStarted()) {
            CustomLog.debug(LOGTAG, ".stopCameraPreview()",
                    "> Camera preview has been started - stop it.");
            setCameraPreviewStarted(false);
            camera.stopPreview();
        }
    }

    private boolean isCameraRecordingStarted() {
        return cameraRecordingStarted;
    }

    private void setCameraRecordingStarted(boolean started) {
        cameraRecordingStarted = started;
    }

    /**
     * Only the record button calls this, and that button is visible only while a preview runs. A
     * failed preparation leaves the flag false, the overlay unchanged and no timer posted.
     */
    private void startRecording() throws IllegalStateException {
        CustomLog.debug(LOGTAG, ".startRecording()");
        if (! (isCameraOpened() && isCameraPreviewStarted())) {
            throw new IllegalStateException("Before starting camera recording,"
                    + " the camera must be opened and the preview started.");
        }
        if (!isCameraRecordingStarted()) {
            CustomLog.debug(LOGTAG, ".startRecording()",
                    "> Camera recording has not been started yet - prepare it"
                    + " now and start it.");
            boolean isMediaRecorderPrepared = prepareMediaRecorder();
            if (isMediaRecorderPrepared) {
                CustomLog.debug(LOGTAG, ".startRecording()",
                        "> Camera recording prepared - start it.");
                mediaRecorder.start();
                setCameraRecordingStarted(true);
                CustomLog.debug(LOGTAG, ".startRecording()",
                        "> Camera recording started successfuly.");
                // The record button goes GONE and the recording icon appears until stopRecording
                // switches back.
                switchCameraOverlay(OVERLAY_RECORDING);

                // Stop recording after 6 seconds
                handler.postDelayed(stopRecordingRunnable, Config.RECORDING_TIME);
            }
        } else {
            // Camera recording already started - stop it first.
            CustomLog.debug(LOGTAG, ".startRecording()",
                    "> Camera recording has already been started - stop it"
                    + " first!");
        }
    }

    private boolean isMediaRecorderPrepared() {
        return mediaRecorder != null;
    }

    /**
     * Returns true with mediaRecorder prepared and the output file created, or false with
     * mediaRecorder null after showing an error dialog.
     */
    private boolean prepareMediaRecorder() throws IllegalStateException {
        CustomLog.debug(LOGTAG, ".prepareMediaRecorder()");
        if (isMediaRecorderPrepared()) {
            throw new IllegalStateException(
                    "Media recroder has already been prepared. Release it first!");
        }
        boolean success = true;
        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can take it over; setCamera then
        // records from the camera that already runs the preview.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // Sources must be set before setProfile, which applies the output format, codecs and frame
        // size from the profile.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile;
        // Quality fallback goes 480p, then QVGA, then CIF, then LOW; a device with no 480p profile
        // but with QVGA records at the QVGA frame size, which becomes recordedVideoWidth and
        // recordedVideoHeight.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            profile = CamcorderProfile.get(cameraId,
                    CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
            profile = CamcorderProfile.get(cameraId,
                    CamcorderProfile.QUALITY_QVGA);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
            profile = CamcorderProfile.get(cameraId,
                    CamcorderProfile.QUALITY_CIF);
        } else {
            profile = CamcorderProfile.get(cameraId, 
                    CamcorderProfile.QUALITY_LOW);
        }
        recordedVideoWidth = profile.videoFrameWidth;
        recordedVideoHeight = profile.videoFrameHeight;
        mediaRecorder.setProfile(profile);
        try {
            File videoFile = new File(FileManager.getInstance().getFileDir(this,
                    Filetype.VIDEO), Config.RECORDED_PROTEST_STD_NAME);
            // createNewFile returns false if the file exists and throws IOException if it cannot
            // be created; the record click has already deleted any earlier file.
            videoFile.createNewFile();
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        } catch (IOException ioe) {
            CustomLog.debug(LOGTAG, ".prepareMediaRecorder()",
                    "> Exception: creating file failed.", ioe);
            // Reset and release free the recorder, and nulling it lets the next prepare pass its
            // guard.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            success = false;
            Utils.Dialogs.showError(this, getString(
                    R.string.activity_create_protest_second_error_camera_recorder_t),
                    getString(
                    R.string.activity_create_protest_second_error_camera_recorder_m),
                    getString(R.string.close), handler, onErrorCloseRunnable);
            return success;
        }
        try {
            // An IOException from prepare is handled like the file error: the recorder is freed,
            // false is returned and a dialog is shown.
            mediaRecorder.prepare();
            CustomLog.debug(LOGTAG, ".prepareMediaRecorder()",
                    "> Media recorder has been prepared.");
        } catch (IOException e) {
            CustomLog.debug(LOGTAG, ".prepareMediaRecorder()",
                    "> Exception: media recorder has not been prepared!", e);
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            success = false;
            Utils.Dialogs.showError(this, getString(
                    R.string.activity_create_protest_second_error_camera_recorder_t),
                    getString(
                    R.string.activity_create_protest_second_error_camera_recorder_m),
                    getString(R.string.close), handler, onErrorCloseRunnable);
        }

        return success;
    }

    /**
     * Ends a recording: it stops and frees the recorder, registers the fixed-name file with
     * FileManager, restores the normal overlay and enables Next.
     */
    private void stopRecording() {
        CustomLog.debug(LOGTAG, ".stopRecording()");
        if (isCameraRecordingStarted()) {
            CustomLog.debug(LOGTAG, ".stopRecording()",
                    "> Camera recording has been started - stop it.");
            // The flag is cleared first, so repeated calls do nothing. That covers the 6 s timer,
            // onPause and onSurfaceTextureDestroyed, which may all call this for one recording; the
            // timer of this recording is removed as well.
            setCameraRecordingStarted(false);
            handler.removeCallbacks(stopRecordingRunnable);
            try {
                if (isMediaRecorderPrepared()) {
                    // stop finalizes the output file, and then reset and release free the
                    // recorder.
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                // After media recorder has stopped, video file can be saved
                File videoFile = new File(FileManager.getInstance().getFileDir(
                        this, Filetype.VIDEO), Config.RECORDED_PROTEST_STD_NAME);
                // Registered only after stop has returned, when the file is complete.
                FileManager.getInstance().addFile(videoFile, Filetype.VIDEO);
                
                // Video recorded, show record button again and enable next button
                switchCameraOverlay(OVERLAY_NORMAL);
                nextButton.setEnabled(true);
            } catch (RuntimeException re) {
                // A stop right after the start fails, since no data was recorded yet. The file stays
                // unregistered, so Next stays disabled, and the recorder is released for a new try.
                CustomLog.debug(LOGTAG, ".stopRecording()",
                        "> Exception: camera recording has not been stopped.", re);
                // Only release is used here because stop already threw; nulling lets a later
                // record click prepare a new recorder.
                if (isMediaRecorderPrepared()) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                // Shows the record button again so the user can try another recording.
                switchCameraOverlay(OVERLAY_NORMAL);
            }
        }
    }

    /**
     * GONE takes the record button out of the layout while recording, while INVISIBLE on the icon
     * keeps its space; an unknown id leaves both views unchanged.
     */
    private void switchCameraOverlay(final int overlayId) {
        switch (overlayId) {
            case OVERLAY_NORMAL:
                recordButton.setVisibility(View.VISIBLE);
                recordingIconView.setVisibility(View.INVISIBLE);
                break;
            case OVERLAY_RECORDING:
                recordButton.setVisibility(View.GONE);
                recordingIconView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    // TEXTURE SURFACE CALLBACKS

    @Override 
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                   int height) {
        CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()");
        // A failed open has already shown an error dialog, so nothing else happens here.
        boolean openSuccess = openCamera();
        if (openSuccess) {
            CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()",
                    "> Camera has been opened successfuly.");
            try {
                // The preview size is the camera's current landscape setting; it is fitted to the
                // view before the preview starts, so the first frames already have the right
                // aspect.
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()",
                        "> Camera size has been obtained: " + previewSize.width
                        + " x " + previewSize.height);
                updateTextureViewSurfaceMatrix(previewSize, width, height);
                camera.setPreviewTexture(surface);
                CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()",
                        "> Surface has been set to camera successfuly.");
                startCameraPreview();
                recordButton.setVisibility(View.VISIBLE);
            } catch (IOException ioe) {
                // Only setPreviewTexture throws IOException here; the camera stays open until
                // onPause or onSurfaceTextureDestroyed releases it.
                CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()",
                        "> Exception: surface has not been set to camera!", ioe);
                Utils.Dialogs.showError(this, getString(
                        R.string.error_unknown_t),
                        getString(
                        R.string.error_unknown_m),
                        getString(R.string.close), handler,
                        onErrorCloseRunnable);
            }
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; recording, preview
     * and camera are shut down first so nothing still draws into it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        CustomLog.debug(LOGTAG, ".onSurfaceTextureDestroyed()");
        stopRecording();
        stopCameraPreview();
        releaseCamera();
        return true;
    }

    /**
     * Only logs; the transform set in onSurfaceTextureAvailable is not recomputed.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        CustomLog.debug(LOGTAG, ".onSurfaceTextureChanged()");
    }

    /**
     * Called for each new preview frame, so this log line fires at the frame rate.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        CustomLog.debug(LOGTAG, ".onSurfaceTextureUpdated()");
    }

    /**
     * Undoes the TextureView's stretch of the preview and scales it to the camera's aspect,
     * centred in the view.
     */
    public void updateTextureViewSurfaceMatrix(Camera.Size cameraSize, float surfaceWidth, float surfaceHeight) {
        // Device and camera ratios
        CustomLog.debug(LOGTAG, ".updateTextureViewSurfaceMatrix()");
        // The view stretches the buffer over its whole area, and after the 90-degree rotation the
        // camera height spans the surface width; each cameraRatio is the reciprocal of the
        // matching surfaceRatio.
        float cameraRatioX = (float)cameraSize.height / surfaceWidth;
        float cameraRatioY = (float)cameraSize.width / surfaceHeight;
        float surfaceRatioX = surfaceWidth / (float)cameraSize.height;
        float surfaceRatioY = surfaceHeight / (float)cameraSize.width;

        // Find smaller surface ratio
        float surfaceRatioMin = 1.0f;
        // Example: a 640x480 preview on a 1080x1920 view gives surfaceRatioX = 1080/480 = 2.25 and
        // surfaceRatioY = 1920/640 = 3.0, so the minimum is 2.25.
        if (surfaceRatioX > surfaceRatioY) {
            surfaceRatioMin = surfaceRatioY;
        } else {
            surfaceRatioMin = surfaceRatioX;
        }
        // Correction on video view width and height - after scaling smaller
        // dimension is shown fully and larger dimension is shown partially
        float cameraScaledWidth = surfaceRatioMin * cameraSize.width;
        float cameraScaledHeight = surfaceRatioMin * cameraSize.height;
        CustomLog.debug(LOGTAG, ".TextureSurface > " + surfaceWidth + "x" 
                + surfaceHeight + " " + cameraRatioX + "&" + cameraRatioY
                + " " + cameraSize.width + "x" + cameraSize.height
                + " " + surfaceRatioMin
                + " " + cameraScaledWidth + "x" + cameraScaledHeight + " "
                + (surfaceHeight - (cameraSize.width * surfaceRatioMin)));
        Matrix matrix = new Matrix();
        // Continuing the example, the x scale is (480/1080)*2.25 = 1.0 and the y scale is
        // (640/1920)*2.25 = 0.75, so the image fills the 1080 width and 1440 of the 1920 height,
        // keeping 480:640; the centre pivot leaves equal bands above and below.
        matrix.setScale(cameraRatioX * surfaceRatioMin, cameraRatioY * surfaceRatioMin, 
                surfaceWidth / 2, surfaceHeight / 2);
        cameraTextureView.setTransform(matrix);
    }
}
