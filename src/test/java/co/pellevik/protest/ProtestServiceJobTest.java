/*
 * Checks ProtestService as the screens use it. The first test opens two screens through App.start
 * and confirms that each one starts and binds the same instance. It then drives device fixes
 * through the service to a listener, destroys the service and checks that the cached files and the
 * location updates end. The other tests check that CustomLog appends to its file rather than
 * rewriting it, and that getUserStatistics counts rows created on the backend.
 */
package co.pellevik.protest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.activity.LoginActivity;
import co.pellevik.protest.activity.RemindPasswordActivity;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.manager.LocationUpdatesManager;
import co.pellevik.protest.parse.ParseUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * J16: ProtestService started and bound by the managed screens, location fixes through LocationUpdatesManager and
 * LocationHelper, FileManager's caches cleared with the service, CustomLog's file, ParseUtils.getUserStatistics.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtestServiceJobTest {

	/**
	 * Reads the private protestService field, walking up from the screen's class because the field
	 * may be declared in a superclass; a screen without the field fails the test.
	 */
	static ProtestService boundService(Activity screen) throws Exception {
		for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField("protestService");
				field.setAccessible(true);
				return (ProtestService) field.get(screen);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no protestService field");
	}

	/**
	 * Longitude stays at 19.0, and the latitude tells the fixes apart in the assertions.
	 */
	private static Location fix(String provider, long time, float accuracy, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(19.0);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void managedScreensRunTheServiceWhichCarriesLocationsAndClearsTheCaches() throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		List<ProtestService> services = new ArrayList<>();
		for (Class<? extends Activity> type : List.of(RemindPasswordActivity.class, LoginActivity.class)) {
			Activity screen = App.start(type);
			// Each screen must start the service itself, not only bind it. The intent is taken
			// from the queue here, so the next screen's check sees its own.
			Intent started = application.getNextStartedService();
			assertNotNull(type.getSimpleName() + " starts the service", started);
			assertEquals(ProtestService.class.getName(), started.getComponent().getClassName());
			// Idling lets the bind callback run, so the screen's field is set before it is read.
			App.idleFor(10);
			assertNotNull(type.getSimpleName() + " binds the service", boundService(screen));
			services.add(boundService(screen));
		}
		ProtestService service = services.get(0);
		// The same instance, because App.open registered one binder for the whole application.
		assertSame(service, services.get(1));

		// fixes of the device reach the screen's listener through LocationUpdatesManager and LocationHelper
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		List<Location> received = new ArrayList<>();
		// received::add records every call, so its size counts deliveries, not the fixes that were
		// kept.
		service.setLocationListener(received::add);
		long now = System.currentTimeMillis();
		Location first = fix(LocationManager.GPS_PROVIDER, now, 20, 50.0);
		shadowOf(locationManager).simulateLocation(first);
		App.idleFor(10);
		// an older, less accurate network fix does not replace it
		shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, now - 5000, 500, 51.0));
		App.idleFor(10);
		// There are two deliveries for two fixes, but the second carries latitude 50. The listener
		// is handed the kept fix, and the network fix, 5000 ms older and less accurate (500
		// against 20), was dropped.
		assertEquals(2, received.size());
		assertEquals(50.0, received.get(1).getLatitude(), 1e-9);
		assertEquals(50.0, service.getCurrentLocation().getLatitude(), 1e-9);

		// the service's end removes the cached images and videos and stops the location updates
		File image = FileManager.getInstance().saveBytesToFile(service, new byte[] { 1, 2, 3 }, "j16image", Filetype.IMAGE);
		File video = FileManager.getInstance().saveBytesToFile(service, new byte[] { 4, 5 }, "j16video", Filetype.VIDEO);
		assertTrue(image.exists() && video.exists());
		// onDestroy is called directly rather than through a lifecycle, so only the service's own
		// teardown runs.
		service.onDestroy();
		assertFalse(image.exists() || video.exists());
		assertFalse(FileManager.getInstance().fileExists("j16image", Filetype.IMAGE));
		assertFalse(FileManager.getInstance().fileExists("j16video", Filetype.VIDEO));
		// This fix is newer and more accurate and would have been kept, so a count still at 2
		// shows that updates stopped.
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 1000, 5, 52.0));
		App.idleFor(10);
		assertEquals(2, received.size());
	}

	@Test
	public void customLogAppendsItsLinesToItsFile() throws Exception {
		File log = new File(Config.LOG_FILE_NAME);
		CustomLog.debug("J16", ".first", "keep me");
		// The length is taken after the first write, so the bytes before that point must still
		// hold its line, which proves the file was appended to rather than rewritten.
		long before = log.length();
		String mark = "mark" + System.nanoTime();
		CustomLog.error("J16", ".append", mark);
		byte[] bytes = Files.readAllBytes(log.toPath());
		assertTrue(bytes.length > before);
		// The nanoTime mark makes the last line unique to this run, and trim drops trailing
		// whitespace before endsWith.
		assertTrue(new String(bytes, StandardCharsets.UTF_8).trim().endsWith("J16.append | " + mark));
		assertTrue(new String(bytes, 0, (int) before, StandardCharsets.UTF_8).contains("J16.first | keep me"));
	}

	@Test
	public void userStatisticsCountProtestsSupportersAndSupported() throws Exception {
		BLPUser user = Backend.loggedInVerifiedUser("stats");
		BLPUser other = Backend.loggedInVerifiedUser("statso");
		for (int i = 0; i < 2; i++)
			new BLPObject(ParseUtils.CLASSNAME_PROTEST).put(ParseUtils.FIELD_P_USER, user)
					.put(ParseUtils.FIELD_P_LOCATION, new BLPGeoPoint(70, 0)).put(ParseUtils.FIELD_P_SLOGAN, "stats " + i).save();
		// Each pair is {supporter, supported}: other supports user twice and user supports other
		// once. Duplicate rows both count, which gives supporters 2 and supported 1.
		for (BLPUser[] pair : new BLPUser[][] { { other, user }, { other, user }, { user, other } })
			new BLPObject(ParseUtils.CLASSNAME_REL_USER_USER).put(ParseUtils.FIELD_RUU_SUPPORTER, pair[0])
					.put(ParseUtils.FIELD_RUU_SUPPORTED, pair[1]).save();

		Result callback = new Result();
		ParseUtils.getUserStatistics(user, callback);
		// The result arrives through the callback from background work, so the looper is idled
		// until done is set or 20 s pass.
		App.idleUntil(() -> callback.done != null, 20000);
		assertEquals("ok", callback.done);
		assertEquals(2, callback.get("protests"));
		assertEquals(2, callback.get("supporters"));
		assertEquals(1, callback.get("supported"));
	}

	/** Keeps what a task hands to its callback. */
	static class Result extends BLPCallback {
		/**
		 * Null until a callback runs, then "ok" or "failed " plus the error code, so a failed
		 * assertion shows the code.
		 */
		String done;

		@Override
		public void onSuccess() {
			done = "ok";
		}

		@Override
		public void onFailure(int errorCode) {
			done = "failed " + errorCode;
		}

		/**
		 * Exposes getParam, the values the task stored under keys such as "protests".
		 */
		Object get(String key) {
			return getParam(key);
		}
	}
}
