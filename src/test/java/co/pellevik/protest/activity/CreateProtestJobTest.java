/*
 * Drives the four screens for creating a protest against the backend and Robolectric's camera,
 * recorder and player shadows. cameras() and a logged-in user come first. step1() and record() act
 * on the first two screens, and each later screen is taken from what the previous one started. The
 * main test then checks the stored protest on the server and the sharing on step 4. Two more tests
 * start steps 2 and 3 directly and check that each recovers after being paused or losing its
 * preview surface.
 */
package co.pellevik.protest.activity;

import static co.pellevik.protest.App.dialogTitle;
import static co.pellevik.protest.activity.NavigationJobTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;

import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.activity.fragment.adapters.ProtestlineJobTest;
import co.pellevik.protest.manager.ViewsHistoryManager;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * J10: creating a protest in four steps, from the slogan to sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProtestJobTest {

	/**
	 * Fills both fields and presses Next. Depending on the input, the screen either shows a
	 * validation dialog or starts step 2.
	 */
	private static void step1(Activity first, String slogan, String description) {
		((EditText) first.findViewById(R.id.et_slogan)).setText(slogan);
		((EditText) first.findViewById(R.id.et_description)).setText(description);
		first.findViewById(R.id.btn_next).performClick();
	}

	/** The camera preview comes up, a recording runs for its 6 s (the recorder's file fed here). */
	private static void record(Activity second, File video, byte[] content) throws Exception {
		View nextButton = second.findViewById(R.id.btn_next);
		TextureView preview = (TextureView) second.findViewById(R.id.tv_camera_preview);
		// The preview surface is what makes the screen open a camera. With cameras() set up, id 1,
		// the back camera, is the one expected.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, second.findViewById(R.id.ib_record).getVisibility());
		second.findViewById(R.id.ib_record).performClick();
		// The test writes the recording's bytes into the recorder's file itself, after recording
		// has started.
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(content);
		}
		// At 5.9 s Next is still off and at 6.1 s it is on, so the recording ends between the two,
		// at its 6 s length.
		App.idleFor(5900);
		assertFalse(nextButton.isEnabled());
		App.idleFor(200);
		assertTrue(nextButton.isEnabled());
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * A global counter on the first LIFE_OF_PROTEST row, raised by every user's protests.
	 */
	private static int protestsNumber() throws Exception {
		return new BLPQuery("LIFE_OF_PROTEST").getFirst().getInt("protestsNumber");
	}

	/** A front camera 0 and a back camera 1 that records 720x480. */
	private static void cameras() {
		Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, back);
		// A 480P profile for camera 1 with 720x480 frames. The test later expects 720 as
		// videoWidth and 720x480 on the server.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000,
				30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** The view's surface comes up (and stays up until set again). */
	private static SurfaceTexture surfaceUp(TextureView view, int width, int height) {
		SurfaceTexture texture = new SurfaceTexture(0);
		// Sets TextureView's private mSurface so the view itself holds this texture, not only the
		// listener call.
		ReflectionHelpers.setField(view, "mSurface", texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
		return texture;
	}

	@Test
	public void createsUploadsAndSharesAProtest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starts from an empty file cache, so the later fileExists checks see only this test's
		// files.
		FileManager.getInstance().clearFiles();
		cameras();
		BLPUser user = Backend.loggedInVerifiedUser("cre");
		// Both counters are read before the upload so each can be checked to rise afterwards.
		int protestsBefore = user.getBLPObject("userPublic").fetch().getInt("protests");
		int allBefore = protestsNumber();
		// A unique slogan lets the server row be found by slogan alone later.
		String slogan = "Save " + Backend.uniqueLogin("park");
		// Latitude is random in [-60, 60); it must come back exactly in step 2's intent and in the
		// stored GeoPoint.
		double lat = -60 + 120 * new Random().nextDouble(), lon = 17.25;

		// step 1, opened from the protestline
		ViewsHistoryManager.getInstance().clearHistory();
		// A MainActivity entry as the earlier screen, as when step 1 is opened from the
		// protestline. Done is checked at the end to start MainActivity.
		ViewsHistoryManager.getInstance().pushHistoryItem(new Intent(app, MainActivity.class));
		Activity first = App.start(CreateProtestFirstActivity.class);
		// "Demo" gives the too-short dialog. The real slogan then passes that check and stops on
		// the missing location instead.
		step1(first, "Demo", "");
		assertEquals(first.getString(R.string.activity_create_protest_first_error_slogan_too_short_t), dialogTitle());
		step1(first, slogan, "Sunday at noon");
		assertEquals(first.getString(R.string.activity_create_protest_first_error_no_location_t), dialogTitle());
		// With no location, nothing was started and step 1 stays open.
		assertNull(shadowOf(app).peekNextStartedActivity());
		ProtestlineJobTest.simulateLocation(lat, lon);
		first.findViewById(R.id.btn_next).performClick();

		// step 2: the back camera records; previous goes back to step 1 filled in
		Activity second = next(CreateProtestSecondActivity.class);
		assertEquals(lat, second.getIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertFalse(second.findViewById(R.id.btn_next).isEnabled());
		File video = new File(FileManager.getInstance().getFileDir(app, Filetype.VIDEO), "mrp000000000001");
		// A first recording of three bytes, replaced later in the test.
		record(second, video, new byte[] { 1, 2, 3 });
		// Previous starts step 1 again, which must show the slogan and description typed before.
		second.findViewById(R.id.btn_previous).performClick();
		first = next(CreateProtestFirstActivity.class);
		assertEquals(slogan + "/Sunday at noon", ((EditText) first.findViewById(R.id.et_slogan)).getText() + "/"
				+ ((EditText) first.findViewById(R.id.et_description)).getText());
		first.findViewById(R.id.btn_next).performClick();
		second = next(CreateProtestSecondActivity.class);
		// 4096 random bytes become the second recording. The download later must equal them, which
		// shows that the second recording replaced the first.
		byte[] recording = new byte[4096];
		new Random().nextBytes(recording);
		record(second, video, recording);
		// A 480x720 frame is registered for the recording's path before Next, for the first-frame
		// image that is uploaded with the video.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888));
		second.findViewById(R.id.btn_next).performClick();

		// step 3: a failed upload shows its dialog and stays; then the upload goes through
		Activity third = next(CreateProtestThirdActivity.class);
		// 720 comes from the camera profile set in cameras().
		assertEquals(720, third.getIntent().getIntExtra("videoWidth", 0));
		// With no current user the upload fails: the error dialog shows, nothing is started and
		// the screen does not finish.
		BLParse.setCurrentUser(null);
		third.findViewById(R.id.btn_next).performClick();
		App.idleUntil(() -> third.getString(R.string.error_unknown_t).equals(dialogTitle()), 20000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertFalse(third.isFinishing());
		// With the user back, the same screen retries. peek leaves the started step 4 queued for
		// next() below.
		BLParse.setCurrentUser(user);
		third.findViewById(R.id.btn_next).performClick();
		App.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);

		// the server holds the files, the protest and its public part linked both ways, and the counters
		BLPObject protest = new BLPQuery("Protest").whereEqualTo("slogan", slogan).addInclude("protestPublic").getFirst();
		assertEquals("Sunday at noon", protest.getString("description"));
		assertEquals(user.getObjectId(), protest.getBLPUser("user").getObjectId());
		BLPGeoPoint at = protest.getBLPGeoPoint("location");
		// The stored GeoPoint must equal the random latitude and 17.25 exactly, and the size must
		// be 720x480.
		assertEquals(lat + " " + lon + " 720x480", at.getLatitude() + " " + at.getLongitude() + " "
				+ protest.getInt("videoWidth") + "x" + protest.getInt("videoHeight"));
		JSONObject acl = protest.getJSONObject("ACL");
		// Everyone may read but nobody may write, except the owner's entry, which grants write.
		assertTrue(acl.getJSONObject("*").getBoolean("read") && !acl.getJSONObject("*").has("write"));
		assertTrue(acl.getJSONObject(user.getObjectId()).getBoolean("write"));
		// The bytes on the server equal the second recording exactly.
		assertArrayEquals(recording, download(protest.getBLPFile("video").getUrl()));
		assertTrue(download(protest.getBLPFile("image").getUrl()).length > 0);
		BLPObject pp = protest.getBLPObject("protestPublic");
		// A new public part has no loves, hates or observes, is alive and not dying, and points
		// back to the protest.
		assertEquals("0 0 0 true false " + protest.getObjectId(), pp.getInt("loves") + " " + pp.getInt("hates") + " "
				+ pp.getInt("observes") + " " + pp.getBoolean("alive") + " " + pp.getBoolean("dying") + " " + pp.getBLPObject("protest").getObjectId());
		assertEquals(protestsBefore + 1, user.getBLPObject("userPublic").fetch().getInt("protests"));
		// The check uses >= because the global counter also counts protests that other tests
		// create meanwhile.
		assertTrue(protestsNumber() >= allBefore + 1);

		// step 4: share to text apps through a chooser, to the Facebook feed, then done
		Activity fourth = next(CreateProtestFourthActivity.class);
		String imageUrl = fourth.getIntent().getStringExtra("imageUrl");
		assertEquals(protest.getBLPFile("image").getUrl(), imageUrl);
		// Two text apps are registered for ACTION_SEND text/plain. The chooser must target the
		// first and offer the second as an initial intent.
		for (String pkg : new String[] { "org.example.mail", "org.example.chat" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		fourth.findViewById(R.id.btn_share).performClick();
		// Share starts the chooser directly. Taking it from the queue here keeps it from being
		// read as the next screen.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.mail", share.getPackage());
		// The shared text joins slogan and description with " - ", the same form as the feed
		// post's name below.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(slogan + " - Sunday at noon"));
		assertEquals("org.example.chat", ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());

		View facebook = fourth.findViewById(R.id.btn_share_fb);
		// With no test account the feed share fails and shows its dialog, and the button is
		// enabled again, which is what idleUntil waits for.
		Session.setTestAccount(null, null, null);
		facebook.performClick();
		App.idleUntil(() -> facebook.isEnabled(), 10000);
		assertEquals(fourth.getString(R.string.activity_create_protest_fourth_share_fb_failed_t), dialogTitle());
		// A unique test account with an opened session makes the second press post.
		Session.setTestAccount("fb" + Backend.uniqueLogin("x"), "Demo User", "demo@example.com");
		Session.openActiveSession(fourth, false, null);
		facebook.performClick();
		App.idleUntil(() -> WebDialog.getLastFeedPost() != null, 10000);
		// After 500 ms more, the button is still disabled following a successful post.
		App.idleFor(500);
		assertFalse(facebook.isEnabled());
		Bundle post = WebDialog.getLastFeedPost();
		assertEquals(slogan + " - Sunday at noon", post.getString("name"));
		assertEquals(imageUrl, post.getString("picture"));

		// Done deletes the recording from disk and from FileManager, finishes the screen and
		// starts MainActivity, the screen pushed before step 1.
		fourth.findViewById(R.id.btn_done).performClick();
		assertFalse(video.exists() || FileManager.getInstance().fileExists("mrp000000000001", Filetype.VIDEO));
		assertTrue(fourth.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The test account is static, so it is reset for later tests.
		Session.setTestAccount(null, null, null);
	}

	@Test
	public void stepTwoRecordsAgainAfterBeingLeftWhileRecording() throws Exception {
		FileManager.getInstance().clearFiles();
		cameras();
		// Step 2 is started directly, with only a slogan extra.
		Activity second = App.start(CreateProtestSecondActivity.class, new Intent().putExtra("slogan", "Leave and return"));
		surfaceUp((TextureView) second.findViewById(R.id.tv_camera_preview), 480, 800);
		View record = second.findViewById(R.id.ib_record);
		record.performClick();
		// left at once: the recorder has no data yet, so its stop fails; the surface stays up meanwhile
		ReflectionHelpers.setField(second, "mediaRecorder", new MediaRecorder() {
			@Override
			public void stop() {
				throw new RuntimeException("stop failed");
			}
		});
		// Pause and resume are called directly through Instrumentation, without a stop, so the
		// surface stays as set.
		Instrumentation lifecycle = new Instrumentation();
		lifecycle.callActivityOnPause(second);
		lifecycle.callActivityOnResume(second);
		// The record button shows again, and a new recording runs its 6 s and enables Next.
		assertEquals(View.VISIBLE, record.getVisibility());
		record.performClick();
		App.idleFor(6000);
		assertTrue(second.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void stepThreePlaysAgainAfterBeingLeft() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Step 3 plays the file with this name, so the test writes it and registers it with
		// FileManager itself.
		File video = new File(FileManager.getInstance().getFileDir(app, Filetype.VIDEO), "mrp000000000001");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		FileManager.getInstance().addFile(video, Filetype.VIDEO);
		// Media info with a 6000 ms duration for this file's data source lets the player shadow
		// prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(6000, 0));
		Activity third = App.start(CreateProtestThirdActivity.class, new Intent().putExtra("slogan", "Play again")
				.putExtra("videoWidth", 720).putExtra("videoHeight", 480));
		TextureView preview = (TextureView) third.findViewById(R.id.tv_video_preview);
		// frame is the preview's parent, and turned is its height by its width, the size the
		// preview's layout must take; for example, a 480x800 frame gives 800x480.
		View frame = (View) preview.getParent(), play = third.findViewById(R.id.ib_play);
		String turned = frame.getHeight() + "x" + frame.getWidth();
		// The first surface arrives in the frame's own size.
		SurfaceTexture texture = surfaceUp(preview, frame.getWidth(), frame.getHeight());
		Instrumentation lifecycle = new Instrumentation();
		// left and back twice: first the surface stays up, then it goes and comes again in the turned view's size
		for (boolean surfaceKept : new boolean[] { true, false }) {
			App.idleFor(10);
			assertEquals(turned, preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
			// A full leave and return: pause and stop, then restart, start and resume.
			lifecycle.callActivityOnPause(third);
			lifecycle.callActivityOnStop(third);
			if (!surfaceKept) {
				// On the second pass the surface is removed and reported destroyed, then comes
				// back with width and height swapped.
				ReflectionHelpers.setField(preview, "mSurface", null);
				preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
			}
			lifecycle.callActivityOnRestart(third);
			lifecycle.callActivityOnStart(third);
			lifecycle.callActivityOnResume(third);
			if (!surfaceKept)
				surfaceUp(preview, frame.getHeight(), frame.getWidth());
			App.idleFor(10);
			assertEquals(turned, preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
			play.performClick();
			// After each return, Play must start the player.
			assertTrue(((MediaPlayer) ReflectionHelpers.getField(third, "mediaPlayer")).isPlaying());
		}
	}
}
