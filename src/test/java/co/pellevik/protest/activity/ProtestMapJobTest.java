/*
 * Checks the protest map screen against the shared backend. Markers stand for protests, the camera
 * follows only the first device location fix, and an info window click opens the details screen
 * with the same extras as Protests.detailsIntent. Zoom extras instead place the camera at once.
 * Other tests create protests on the same backend, so the marker count is bounded by Protest
 * counts taken before and after rather than matched exactly.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.protest.App;
import co.pellevik.protest.Protests;
import co.pellevik.protest.R;
import co.pellevik.protest.manager.ViewsHistoryManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * J12: the map shows a marker per protest, its info window opens the protest, the camera goes to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtestMapJobTest {

	@Test
	public void markersOpenTheirProtestAndTheCameraGoesToTheFirstFix() throws Exception {
		ViewsHistoryManager.getInstance().clearHistory();
		Protests.logIn("mapper");
		double[] point = Protests.uniquePoint();
		String slogan = "Map " + System.nanoTime();
		BLPObject protest = Protests.create(slogan, "", point[0], point[1]);
		// Counted after this test's protest exists, so the map must show at least this many
		// markers, and at most the count taken once they have loaded.
		int before = new BLPQuery("Protest").count().intValue();

		ProtestMapActivity screen = (ProtestMapActivity) App.start(ProtestMapActivity.class);
		GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
		App.idleUntil(() -> map.getMarkers().size() >= before, 20000);
		int after = new BLPQuery("Protest").count().intValue();
		assertTrue(map.getMarkers().size() <= after);
		Marker mine = null;
		// The unique slogan picks out this test's marker among everyone's.
		for (Marker marker : map.getMarkers())
			if (slogan.equals(marker.getTitle()))
				mine = marker;
		assertNotNull(mine);
		assertEquals(point[0], mine.getPosition().latitude, 1e-9);
		assertEquals(point[1], mine.getPosition().longitude, 1e-9);

		// no zoom extras: the camera waits for the first fix, and only the first one moves it
		assertEquals(0, map.getCameraPosition().target.latitude, 0);
		ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// A point north of the protest, so that a camera move to it differs from the protest's own
		// point.
		double[] here = Protests.north(point, 300);
		device.simulateLocation(Protests.fix(here[0], here[1]));
		App.idleFor(10);
		assertEquals(here[0], map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(here[1], map.getCameraPosition().target.longitude, 1e-9);
		// The expected zoom is the maximum less one twelfth of the zoom range; with a range of 2
		// to 21 that is 21 - 19 / 12, about 19.42.
		assertEquals(map.getMaxZoomLevel() - (map.getMaxZoomLevel() - map.getMinZoomLevel()) / 12,
				map.getCameraPosition().zoom, 1e-6);
		// A second fix at the protest's point must leave the camera where the first fix put it.
		device.simulateLocation(Protests.fix(point[0], point[1]));
		App.idleFor(10);
		assertEquals(here[0], map.getCameraPosition().target.latitude, 1e-9);

		// the info window shows the slogan; its click opens the protest's details
		mine.showInfoWindow();
		assertEquals(slogan, ((TextView) map.getInfoWindowView().findViewById(R.id.tv_title)).getText().toString());
		map.getInfoWindowView().performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProtestDetailsActivity.class.getName(), details.getComponent().getClassName());
		Intent expected = Protests.detailsIntent(protest);
		// Every extra of the expected intent is compared, so an extra added to detailsIntent must
		// also be passed by the info window click.
		for (String key : expected.getExtras().keySet())
			assertEquals(expected.getExtras().get(key), details.getExtras().get(key));

		// zoom extras (the details screen's map button) put the camera there at once
		ProtestMapActivity zoomed = (ProtestMapActivity) App.start(ProtestMapActivity.class,
				new Intent().putExtra("zoom_lat", point[0]).putExtra("zoom_lng", point[1]));
		// The camera target is asserted before any idling, showing the extras apply immediately;
		// the marker wait after it lets the screen's loading finish before the test ends.
		GoogleMap zoomedMap = ((MapFragment) zoomed.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(point[0], zoomedMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(point[1], zoomedMap.getCameraPosition().target.longitude, 1e-9);
		App.idleUntil(() -> zoomedMap.getMarkers().size() >= before, 20000);
	}
}
