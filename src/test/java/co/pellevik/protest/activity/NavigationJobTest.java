/*
 * Checks the action bar on the protestline and profile screens: the create button against the
 * camera feature, the MENU popup's entries and choices, the GPS check before AR, and going back
 * through finished screens. The menu helper presses the menu button and takes the latest popup.
 * The entries helper reduces that popup to a digit string, and choose calls the popup's click
 * listener directly. Each step then looks at the next started activity, dialog or stopped service.
 */
package co.pellevik.protest.activity;

import static co.pellevik.protest.App.dialogTitle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.PopupMenu;

import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.ProtestService;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * J9: the action bar's menu and create button, and going back through the views history.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobTest {

	/** Opens the action bar's MENU popup of a screen. */
	private static PopupMenu menu(Activity screen) {
		screen.getActionBar().getCustomView().findViewById(R.id.ib_actionbar_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		return popup;
	}

	/** The menu's entries, as 1 (present) or 0 per protestline, my profile, nearby, map, AR. */
	private static String entries(PopupMenu popup) {
		Menu menu = popup.getMenu();
		StringBuilder entries = new StringBuilder();
		// One digit per entry in this fixed order, 1 when the item exists; for example 01111 means
		// everything but the protestline entry.
		for (int id : new int[] { R.id.menu_protestline, R.id.menu_my_profile, R.id.menu_nearby, R.id.menu_map, R.id.menu_ar })
			entries.append(menu.findItem(id) == null ? 0 : 1);
		return entries.toString();
	}

	private static void choose(PopupMenu popup, int item) {
		// The listener is called directly rather than through a click on the shown popup.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	static Activity next(Class<? extends Activity> expected) {
		Activity next = App.next();
		// Comparing classes, with null when nothing started, makes a failure show which screen
		// came instead.
		assertEquals(expected, next == null ? null : next.getClass());
		return next;
	}

	@Test
	public void menuCreateButtonBackAndGpsCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Backend.loggedInVerifiedUser("nav");

		// create: without a camera a dialog, with one the first step; back returns to the protestline
		Activity main = App.start(MainActivity.class);
		// Without the camera feature the create button raises a dialog and starts nothing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		main.getActionBar().getCustomView().findViewById(R.id.ib_actionbar_create).performClick();
		assertEquals(main.getString(R.string.error_no_camera_t), dialogTitle());
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		main.getActionBar().getCustomView().findViewById(R.id.ib_actionbar_create).performClick();
		Activity create = next(CreateProtestFirstActivity.class);
		// Finishing the first creation step brings the protestline back as the next screen.
		create.finish();
		main = next(MainActivity.class);
		// back from the only screen closes the app and stops the service
		main.finish();
		// Finishing the only screen starts nothing and stops ProtestService.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(ProtestService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// the menu of each screen lacks that screen's own entries
		main = App.start(MainActivity.class);
		PopupMenu popup = menu(main);
		assertEquals("01111", entries(popup));
		choose(popup, R.id.menu_my_profile);
		Activity profile = next(MyProfileActivity.class);
		popup = menu(profile);
		// The profile menu lacks both its own entry and nearby.
		assertEquals("10011", entries(popup));

		// AR with GPS off asks to enable it
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, choosing AR raises a dialog and the profile screen stays open.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		choose(popup, R.id.menu_ar);
		assertEquals(profile.getString(R.string.error_gps_disabled_t), dialogTitle());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(profile.isFinishing());

		// back to the protestline, where AR opens with GPS on
		profile.finish();
		main = next(MainActivity.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		choose(menu(main), R.id.menu_ar);
		// AR is checked by the intent started, not by running that screen.
		assertEquals(ProtestARActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the map and the protestline entries
		choose(menu(App.start(MainActivity.class)), R.id.menu_map);
		assertEquals(ProtestMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		choose(menu(App.start(MyProfileActivity.class)), R.id.menu_protestline);
		next(MainActivity.class);
	}
}
