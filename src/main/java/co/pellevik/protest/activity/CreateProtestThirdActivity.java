package co.pellevik.protest.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.utils.Utils;

import java.io.IOException;

/**
 * Third step of protest creation. It previews the recorded video and uploads it with the slogan,
 * description and location from the earlier steps. When extras or the slogan are missing, it goes
 * back to the first step. When only the video file is missing, it goes back to the second step.
 */
public final class CreateProtestThirdActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

  private final String LOGTAG = "CreateProtestThirdActivity";
  public static final String EXTRA_FIELD_VIDEOWIDTH = "videoWidth";
  public static final String EXTRA_FIELD_VIDEOHEIGHT = "videoHeight";
  private double latitude = 0.0;
  private double longitude = 0.0;
  private Handler handler = new Handler();
  Button nextButton, previousButton;
  private TextureView videoTextureView;
  private ImageButton playButton, cancelButton;
  private static final int OVERLAY_NORMAL = 0;
  private static final int OVERLAY_PLAYING = 1;
  private MediaPlayer mediaPlayer;
  private Surface videoSurface;
  /** Set when onPause paused a playing video, so onResume goes on with it. */
  private boolean pausedWhilePlaying = false;
  private int videoHeight, videoWidth;
  private String slogan, description;


  /**
   * Used when the video file is missing. The user is sent back to the second step, and this screen
   * is removed from history first.
   */
  private Runnable onErrorCloseRunnable = new Runnable() {
    @Override
    public void run() {
      removeThisFromHistory();
      final Intent intent = new Intent(CreateProtestThirdActivity.this, CreateProtestSecondActivity.class);
      startActivity(intent);
    }
  };

  /**
   * Used when extras or the slogan are missing, which sends the user back to the first step.
   */
  private Runnable onErrorCloseToFirstRunnable = new Runnable() {
    @Override
    public void run() {
      removeThisFromHistory();
      final Intent intent = new Intent(CreateProtestThirdActivity.this, CreateProtestFirstActivity.class);
      startActivity(intent);
    }
  };

  /**
   * Method called when activity is created. It executes only once per activity life cycle.
   * <b>It's a good place to initialize data (without time-consuming operations) and set static actions (on UI), but do not use it to fetch data from external resources.</b>
   *
   * @param savedInstanceState this argument is set when Activity is re-created for some reason, some data which needs persistence throw activity lifecycle can be set here.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    CustomLog.debug(LOGTAG, ".onCreate");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_create_protest_third);
    setActionbar(ActionBarType.SIMPLE, getString(R.string.create_protest_third_actionbar_t));

    // Numeric extras that are absent read as 0 from the Bundle. So missing location or video size
    // quietly becomes 0 rather than failing here.
    if (getIntent().getExtras() != null) {
      slogan = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN);
      description = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION);
      latitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE);
      longitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE);
      videoWidth = getIntent().getExtras().getInt(EXTRA_FIELD_VIDEOWIDTH);
      videoHeight = getIntent().getExtras().getInt(EXTRA_FIELD_VIDEOHEIGHT);

      if (slogan == null) {
        CustomLog.error(LOGTAG, ".onCreate", "> Failed: no slogan received!");
        Utils.Dialogs.showError(this, getString(R.string.error_unknown_t),
            getString(R.string.error_unknown_m),
            getString(R.string.close), handler, onErrorCloseToFirstRunnable);
      } else if (!FileManager.getInstance().fileExists(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO)) {
        CustomLog.error(LOGTAG, ".onCreate", "> Failed: no video recorded (no file)!");
        Utils.Dialogs.showError(this, getString(R.string.error_unknown_t),
            getString(R.string.error_unknown_m),
            getString(R.string.close), handler, onErrorCloseRunnable);
      } else {

        // Views are only wired up when every check has passed. On the error paths, playButton,
        // cancelButton and the other view fields stay null.
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The file is checked again at click time because the cancel button can delete it. If
            // it is gone, the click does nothing.
            if (FileManager.getInstance().fileExists(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO)) {
              showWaitingDialog(getString(R.string.activity_create_protest_third_uploading_t),
                  getString(R.string.activity_create_protest_third_uploading_m));
              // On success the user moves on to the fourth step. On failure they stay here with an
              // OK dialog that carries no follow-up action, so they can press next again.
              ParseUtils.createProtest(slogan, description, latitude, longitude,
                  videoWidth, videoHeight,
                  FileManager.getInstance().getFile(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO),
                  new BLPCallback() {
                    @Override
                    public void onSuccess() {
                      hideWaitingDialog();
                      final Intent intent = new Intent(CreateProtestThirdActivity.this, CreateProtestFourthActivity.class);
                      final Bundle bundle = new Bundle();
                      bundle.putString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN, slogan);
                      bundle.putString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION, description);
                      bundle.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE, latitude);
                      bundle.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE, longitude);
                      bundle.putString(CreateProtestFourthActivity.EXTRA_FIELD_IMAGEURL, (String) getParam("imageUrl"));
                      intent.putExtras(bundle);
                      removeThisFromHistory();
                      startActivity(intent);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                      hideWaitingDialog();
                      Utils.Dialogs.showError(CreateProtestThirdActivity.this,
                          getString(R.string.error_unknown_t),
                          getString(R.string.error_unknown_m),
                          getString(R.string.ok), null, null);
                    }
                  });
            }
          }
        });


        // The earlier inputs are passed back to the second step. The video width and height are
        // not included.
        previousButton = (Button) findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Intent intent = new Intent(CreateProtestThirdActivity.this, CreateProtestSecondActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN, slogan);
            bundle.putString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION, description);
            bundle.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE, latitude);
            bundle.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE, longitude);
            intent.putExtras(bundle);
            removeThisFromHistory();
            startActivity(intent);
          }
        });

        videoTextureView = (TextureView) findViewById(R.id.tv_video_preview);
        videoTextureView.setSurfaceTextureListener(CreateProtestThirdActivity.this);
        videoTextureView.setOpaque(false);
        // The preview is rotated by 90 degrees. For that reason onSurfaceTextureAvailable swaps
        // width and height in the layout params.
        videoTextureView.setRotation(90.0f);

        final TextView textView = (TextView) findViewById(R.id.tv_slogan);
        Utils.Fonts.setFontCustom(this, textView, getString(R.string.slogan_title_font));
        textView.setText(slogan);

        playButton = (ImageButton) findViewById(R.id.ib_play);
        playButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            switchVideoOverlay(CreateProtestThirdActivity.OVERLAY_PLAYING);
            playVideo();
          }
        });

        // Deletes the recorded file, then reuses the previous button's navigation so both paths
        // leave with the same extras.
        cancelButton = (ImageButton) findViewById(R.id.ib_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            cancelVideo();
            previousButton.performClick();
          }
        });

        // Both buttons start hidden. onPrepared shows them once the player is ready, so play
        // cannot be pressed before preparation finishes.
        switchVideoOverlay(CreateProtestThirdActivity.OVERLAY_PLAYING);
      }
    } else {
      CustomLog.error(LOGTAG, ".onCreate", "> Failed: no extras received!");
      Utils.Dialogs.showError(this, getString(R.string.error_unknown_t),
          getString(R.string.error_unknown_m),
          getString(R.string.close), handler, onErrorCloseToFirstRunnable);
    }
  }

  /**
   * Method called when activity is being started. Can be executed multiple times per activity lifecycle.
   */
  @Override
  public void onStart() {
    CustomLog.debug(LOGTAG, ".onStart");
    super.onStart();

    // onStop released the player. A surface that stayed available gets no new callback, so the
    // player is made for it again here.
    if (videoTextureView != null && videoTextureView.isAvailable()) {
      onSurfaceTextureAvailable(videoTextureView.getSurfaceTexture(), videoTextureView.getWidth(), videoTextureView.getHeight());
    }
  }

  /**
   * Method is called every time activity gets focus (for example when activity is about to being shown on screen), it's called every time
   * after {@link #onStart()} method. Clearing UI objects is a bad practice (those are cleared during {@link #onPause()} and {@link #onStop()}).
   * It's safe to do operations with UI object but do not attempt to create objects also do not cache them.
   */
  @Override
  public void onResume() {
    CustomLog.debug(LOGTAG, ".onResume");
    super.onResume();

    // Playback goes on only where onPause paused it. onStop clears the flag with the player, so a
    // new player is not started while it prepares.
    if (mediaPlayer != null) {
      if (pausedWhilePlaying && !mediaPlayer.isPlaying()) {
        pausedWhilePlaying = false;
        mediaPlayer.start();
      }
    }
  }

  /**
   * Method called when device configuration (for example screen orientation) changes.
   */
  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Method is called every time activity loses focus (for example when another activity floats over it), it's called every time
   * before {@link #onStop()} method. It's a good place to clear UI object (if you inflated them from layout), however it's not a good place to
   * fetch UI values.
   */
  @Override
  public void onPause() {
    CustomLog.debug(LOGTAG, ".onPause");
    super.onPause();

    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        pausedWhilePlaying = true;
      }
    }
  }

  /**
   * Method is called when Activity is not more visible to user (when another activity starts above it. It's called every time activity loses focus (when {@link #onPause()} is called).
   * It's a good place to do operations with objects which are created per Activity life cycle but their existence is not required when activity is not visible.
   */
  @Override
  public void onStop() {
    CustomLog.debug(LOGTAG, ".onStop");
    super.onStop();

    // The player and its surface are released and cleared here, so onResume and onPause become
    // no-ops until a new player is created. The buttons hide until that player is prepared.
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
      videoSurface.release();
      pausedWhilePlaying = false;
      switchVideoOverlay(CreateProtestThirdActivity.OVERLAY_PLAYING);
    }
  }

  /**
   * Method is called just before Activity is destroyed. It's a good place to clear operations to clear ALL objects (memory, resources) used during activity lifecycle.
   */
  @Override
  public void onDestroy() {
    CustomLog.debug(LOGTAG, ".onDestroy");
    super.onDestroy();
  }

  /**
   * OVERLAY_NORMAL shows the play and cancel buttons and OVERLAY_PLAYING hides them. Any other
   * value changes nothing.
   */
  private void switchVideoOverlay(final int whichToShow) {
    switch (whichToShow) {
      case CreateProtestThirdActivity.OVERLAY_NORMAL: {
        playButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
      }
      break;

      case CreateProtestThirdActivity.OVERLAY_PLAYING: {
        playButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
      }
      break;
    }
  }

  /**
   * Expects a prepared, non-null player. The completion listener brings the buttons back so the
   * user can replay or cancel, and each call replaces the previous listener.
   */
  private void playVideo() {
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(final MediaPlayer mediaPlayer) {
        switchVideoOverlay(CreateProtestThirdActivity.OVERLAY_NORMAL);
      }
    });
    mediaPlayer.start();
  }

  /**
   * Only the file is deleted. Any existing player is left as it is.
   */
  private void cancelVideo() {
    CustomLog.debug(LOGTAG, ".cancelVideo()");
    FileManager.getInstance().deleteFile(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO);
  }

  /**
   * A new player is created for each available surface (and in onStart while it stays available).
   * The frame's width and height are swapped to match the 90-degree rotation; the frame keeps its
   * size, unlike this view. Any setup exception is only logged, onPrepared never runs, and the
   * buttons stay hidden.
   */
  @Override
  public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
    CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()");
    final View frame = (View) videoTextureView.getParent();
    videoTextureView.setLayoutParams(new FrameLayout.LayoutParams(frame.getHeight(), frame.getWidth(), Gravity.CENTER));
    videoTextureView.requestLayout();

    videoSurface = new Surface(surfaceTexture);
    try {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(this, Uri.fromFile(FileManager.getInstance().getFile(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO)));
      mediaPlayer.setSurface(videoSurface);
      mediaPlayer.setLooping(false);

      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
          switchVideoOverlay(CreateProtestThirdActivity.OVERLAY_NORMAL);
        }
      });
      mediaPlayer.prepareAsync();
    } catch (IllegalArgumentException e) {
      CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()", e);
    } catch (SecurityException e) {
      CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()", e);
    } catch (IllegalStateException e) {
      CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()", e);
    } catch (IOException e) {
      CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable()", e);
    }
  }

  /**
   * Returning true lets the TextureView release the SurfaceTexture itself.
   */
  @Override
  public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
    CustomLog.debug(LOGTAG, ".onSurfaceTextureDestroyed()");
    return true;
  }

  /**
   * The transform is only recalculated here, when the surface size changes, for example after the
   * swapped layout params take effect.
   */
  @Override
  public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    CustomLog.debug(LOGTAG, ".onSurfaceTextureSizeChanged()");
    CustomLog.debug(LOGTAG, ".onSurfaceTextureSizeChanged()", "TextureSurface> " + String.valueOf(width) + "x" + String.valueOf(height));
    updateTextureViewSurfaceMatrix(width, height);
  }

  @Override
  public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    CustomLog.debug(LOGTAG, ".onSurfaceTextureUpdated()");
  }

  /**
   * Scales the surface so the video keeps its aspect ratio and fits inside the surface, centred.
   * Example: a 640x480 video on a 1080x1920 surface gives ratios 1.6875 and 4.0, so the minimum is
   * 1.6875. The scale becomes 1.0 horizontally and 0.421875 vertically, about 1080x810. A 0 video
   * size gives Infinity or NaN, because these are float divisions.
   */
  public void updateTextureViewSurfaceMatrix(float surfaceWidth, float surfaceHeight) { //This method updates/scales surface matrix to fit video size correctly
    CustomLog.debug(LOGTAG, ".updateTextureViewSurfaceMatrix()");
    float videoFrameWidth = videoWidth, videoFrameHeight = videoHeight;
    float surfaceRatioX = videoFrameWidth / surfaceWidth, surfaceRatioY = videoFrameHeight / surfaceHeight;
    float surfaceToVideoRatioX = surfaceWidth / videoFrameWidth, surfaceToVideoRatioY = surfaceHeight / videoFrameHeight;

    final float minimalRatio;
    if (surfaceToVideoRatioY > surfaceToVideoRatioX) {
      minimalRatio = surfaceToVideoRatioX;
    } else {
      minimalRatio = surfaceToVideoRatioY;
    }

    float viewWidth = videoFrameWidth * minimalRatio;
    float viewHeight = videoFrameHeight * minimalRatio;

    // viewWidth and viewHeight are used only in this log line.
    CustomLog.debug(LOGTAG, "TextureSurface> " + String.valueOf(surfaceWidth) + "x" + String.valueOf(surfaceHeight) + " " + String.valueOf(surfaceRatioX) + "&" + String.valueOf(surfaceRatioY) + " " + String.valueOf(videoFrameWidth) + "x" + String.valueOf(videoFrameHeight) + " " + String.valueOf(minimalRatio) + " " + String.valueOf(viewWidth) + "x" + String.valueOf(viewHeight) + " " + String.valueOf(surfaceHeight - videoFrameWidth * minimalRatio));

    final Matrix matrix = new Matrix();
    // The pivot is the surface centre, so the shrunk video stays centred.
    matrix.setScale(surfaceRatioX * minimalRatio, surfaceRatioY * minimalRatio, surfaceWidth / 2, surfaceHeight / 2);
    videoTextureView.setTransform(matrix);
  }
}
