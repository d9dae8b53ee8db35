/*
 * Places protests created around a unique point on the AR screen's overlay and checks their
 * position, distance text and taps. Each test logs in and creates protests at chosen bearings and
 * distances with toward. It then opens the screen on a device with a back camera and sensors,
 * simulates a location fix, and keeps sending sensor readings through face until the expected
 * overlay views appear. The fields set by openWithBackCamera are read by face and shown, so it
 * must run first; resetDevice clears the camera info and views history before each test.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.pellevik.parse.BLPObject;
import co.pellevik.protest.App;
import co.pellevik.protest.Protests;
import co.pellevik.protest.R;
import co.pellevik.protest.manager.ViewsHistoryManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * J13: protests around the device placed on the camera preview by compass bearing, with their distance.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtestARJobTest {
	/**
	 * The horizontal view angle forced onto the camera, which turns bearings into pixels at screen
	 * width divided by 60 per degree.
	 */
	private static final float VIEW_ANGLE = 60;

	private ProtestARActivity screen;
	private ShadowLocationManager device;
	private Sensor gravity;
	private Sensor magnetometer;

	@Before
	public void resetDevice() {
		ViewsHistoryManager.getInstance().clearHistory();
		ShadowCamera.clearCameraInfo();
		device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** The point a distance (metres) away from a point in a compass direction (degrees). */
	static double[] toward(double[] from, double bearing, double metres) {
		// Degrees of latitude are metres over 111195, and east is further divided by the cosine of
		// the start latitude because longitude degrees narrow away from the equator; for example,
		// 1000 m north adds about 0.00899 degrees.
		double north = metres * Math.cos(Math.toRadians(bearing)) / 111195.0;
		double east = metres * Math.sin(Math.toRadians(bearing)) / (111195.0 * Math.cos(Math.toRadians(from[0])));
		return new double[] { from[0] + north, from[1] + east };
	}

	/** Opens AR on a device with a back camera (60 degrees wide), gravity and a magnetometer. */
	void openWithBackCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(gravity);
		sensors.addSensor(magnetometer);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		screen = (ProtestARActivity) App.start(ProtestARActivity.class);
		TextureView preview = (TextureView) screen.findViewById(R.id.tv_camera_preview);
		// The surface callback is called by hand with a 320 by 470 surface, and the camera is read
		// from the activity's field only after this call.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
		Camera camera = ReflectionHelpers.getField(screen, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// Forcing the view angle makes the pixel positions in the tests depend on VIEW_ANGLE
		// alone.
		parameters.set("horizontal-view-angle", String.valueOf(VIEW_ANGLE));
		camera.setParameters(parameters);
	}

	/** The device held upright, its back camera facing north or south; the overlay redraws. */
	void face(boolean north) {
		ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
		// The same gravity and magnetometer pair is sent 25 times with rising timestamps; gravity
		// along y holds the device upright, and only the sign of the magnetometer's z value
		// switches between north and south.
		for (int i = 0; i < 25; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
					.setValues(new float[] { 0, 9.81f, 0 }).setTimestamp(i).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
					.setValues(new float[] { 0, -40, north ? -20 : 20 }).setTimestamp(i).build());
		}
		// The idle gives the overlay time to redraw from the new readings.
		App.idleFor(400);
	}

	/** The visible view of a protest's slogan in the overlay, or null. */
	View shown(String slogan) {
		ViewGroup overlay = (ViewGroup) screen.findViewById(R.id.rl_ar_overlay);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View view = overlay.getChildAt(i);
			// Hidden children are skipped, so a protest out of view yields null even if its view
			// still exists.
			if (view.getVisibility() == View.VISIBLE
					&& slogan.equals(((TextView) view.findViewById(R.id.tv_slogan)).getText().toString()))
				return view;
		}
		return null;
	}

	int screenWidth() {
		Point size = new Point();
		screen.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	/** Lets background work go on for a while, running what reaches the main looper. */
	static void settle(long millis) throws InterruptedException {
		// The real sleep lets work on other threads progress, while App.idleFor keeps running what
		// that work posts to the main looper.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			App.idleFor(20);
			Thread.sleep(20);
		}
	}

	@Test
	public void protestsAheadAreShownWithTheirDistanceAndOpenTheirDetails() throws Exception {
		Protests.logIn("arview");
		double[] here = Protests.uniquePoint();
		String tag = " " + System.nanoTime();
		Protests.create("Ahead" + tag, "", toward(here, 0, 1000)[0], toward(here, 0, 1000)[1]);
		Protests.create("Behind" + tag, "", toward(here, 180, 1000)[0], toward(here, 180, 1000)[1]);
		Protests.create("Far" + tag, "", toward(here, 0, 4000)[0], toward(here, 0, 4000)[1]);

		openWithBackCamera();
		device.simulateLocation(Protests.fix(here[0], here[1]));
		// Readings are resent on every poll so the overlay redraws once the fetched protests
		// arrive.
		App.idleUntil(() -> {
			face(true);
			return shown("Ahead" + tag) != null;
		}, 20000);
		View view = shown("Ahead" + tag);
		// Facing north, a protest due north sits at the middle of the screen, within two pixels.
		assertEquals(screenWidth() / 2, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin, 2);
		assertEquals(String.format("%.2f", screen.calculatePointDistance(new LatLng(here[0], here[1]),
				new LatLng(toward(here, 0, 1000)[0], toward(here, 0, 1000)[1]))),
				((TextView) view.findViewById(R.id.tv_distance)).getText().toString());
		// Behind is outside the 60-degree view, and Far, 4000 m away, is left out although it lies
		// ahead.
		assertNull(shown("Behind" + tag));
		assertNull(shown("Far" + tag));

		// moving less than 1000 m keeps the list; moving 1000 m or more fetches again
		double[] next = toward(here, 0, 2500);
		BLPObject nextProtest = Protests.create("Next" + tag, "", next[0], next[1]);
		double[] moved = toward(here, 0, 600);
		device.simulateLocation(Protests.fix(moved[0], moved[1]));
		settle(1500);
		face(true);
		// Next lies 1900 m from the moved point, so its absence shows that the 600 m move did not
		// fetch again.
		assertNull(shown("Next" + tag));
		moved = toward(here, 0, 1100);
		device.simulateLocation(Protests.fix(moved[0], moved[1]));
		// After the 1100 m move it is 1400 m away, and the new fetch brings it in.
		App.idleUntil(() -> {
			face(true);
			return shown("Next" + tag) != null;
		}, 20000);

		// a tap opens the protest's details
		shown("Next" + tag).performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProtestDetailsActivity.class.getName(), details.getComponent().getClassName());
		Intent expected = Protests.detailsIntent(nextProtest);
		// Every extra in the intent built by Protests.detailsIntent must match the started one;
		// extra keys present only on the started intent are not checked.
		for (String key : expected.getExtras().keySet())
			assertEquals(expected.getExtras().get(key), details.getExtras().get(key));
	}

	@Test
	public void theViewSpansZeroDegreesWhenFacingSouth() throws Exception {
		Protests.logIn("arsouth");
		double[] here = Protests.uniquePoint();
		String tag = " " + System.nanoTime();
		for (int bearing : new int[] { 0, 160, 180, 200 })
			Protests.create(bearing + tag, "", toward(here, bearing, 1000)[0], toward(here, bearing, 1000)[1]);
		double[] edge = toward(here, 180, 3400);
		Protests.create("Edge" + tag, "", edge[0], edge[1]);

		openWithBackCamera();
		device.simulateLocation(Protests.fix(here[0], here[1]));
		App.idleUntil(() -> {
			face(false);
			return shown("180" + tag) != null;
		}, 20000);
		// Facing south the view spans bearings 150 to 210, so a protest's left margin is its
		// bearing minus 150, times pixels per degree; 160 gives 10 degrees and 200 gives 50.
		double pixelsPerDegree = screenWidth() / VIEW_ANGLE;
		int[][] expected = { { 160, 10 }, { 180, 30 }, { 200, 50 } };
		for (int[] bearing : expected)
			assertEquals(bearing[1] * pixelsPerDegree,
					((RelativeLayout.LayoutParams) shown(bearing[0] + tag).getLayoutParams()).leftMargin, 3);
		// The protest due north is behind the device, while Edge, 3400 m south, is still within
		// the fetched range.
		assertNull(shown("0" + tag));
		assertTrue(shown("Edge" + tag) != null);

		// 1100 m north the next fetch leaves the edge protest out: its view goes, the others show their new distance
		double[] moved = toward(here, 0, 1100);
		device.simulateLocation(Protests.fix(moved[0], moved[1]));
		App.idleUntil(() -> {
			face(false);
			// After the move Edge is 4500 m away; waiting for its view to go confirms that the new
			// fetch ran.
			return shown("Edge" + tag) == null;
		}, 20000);
		face(false);
		// The 180 protest's distance text now reflects the moved point, 2100 m from it.
		assertEquals(String.format("%.2f", screen.calculatePointDistance(new LatLng(moved[0], moved[1]),
				new LatLng(toward(here, 180, 1000)[0], toward(here, 180, 1000)[1]))),
				((TextView) shown("180" + tag).findViewById(R.id.tv_distance)).getText().toString());
	}

	@Test
	public void bearingAndDistanceMath() {
		ProtestARActivity ar = Robolectric.buildActivity(ProtestARActivity.class).get();
		LatLng origin = new LatLng(0, 0);
		// The test pins the method's convention: a point one degree north gives 180, east gives
		// 270, west 90, and south 360 rather than 0.
		assertEquals(180, ar.calculatePointDirection(origin, new LatLng(1, 0)), 1e-9);
		assertEquals(270, ar.calculatePointDirection(origin, new LatLng(0, 1)), 1e-9);
		assertEquals(90, ar.calculatePointDirection(origin, new LatLng(0, -1)), 1e-9);
		assertEquals(360, ar.calculatePointDirection(origin, new LatLng(-1, 0)), 1e-9);
		// One degree of longitude on the equator gives 111.32, so distances come out in
		// kilometres, and 1/111.3 of a degree of latitude gives 1.0.
		assertEquals(111.32, ar.calculatePointDistance(origin, new LatLng(0, 1)), 0.01);
		assertEquals(1.0, ar.calculatePointDistance(new LatLng(-55, 20), new LatLng(-55 + 1 / 111.3, 20)), 0.01);
	}

	@Test
	public void withoutABackCameraTheCriticalDialogShows() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ProtestARActivity ar = (ProtestARActivity) App.start(ProtestARActivity.class);
		// Without a back camera the screen raises the critical dialog, and its positive button
		// finishes the activity.
		assertEquals(ar.getString(R.string.activity_protest_ar_error_no_back_camera_t),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idleFor(10);
		assertTrue(ar.isFinishing());
	}
}
