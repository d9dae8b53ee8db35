/*
 * Feeds LocationHelper a sequence of fixes and checks after each one which fix it keeps.
 */
package co.pellevik.protest;

import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LocationHelper keeps a newer fix, or a fix less than 100 ms older that is more accurate.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	private static Location fix(long time, float accuracy) {
		Location location = new Location("gps");
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void keepsNewerFixesAndSlightlyOlderMoreAccurateOnes() {
		LocationHelper helper = new LocationHelper();
		Location first = fix(1000, 20);
		assertSame(first, helper.addNewLocation(first));
		// newer wins whatever its accuracy
		Location newer = fix(2000, 500);
		assertSame(newer, helper.addNewLocation(newer));
		// 100 ms older, or less accurate, loses
		assertSame(newer, helper.addNewLocation(fix(1900, 5)));
		assertSame(newer, helper.addNewLocation(fix(1950, 600)));
		// less than 100 ms older and more accurate wins, also at the same time
		Location better = fix(1950, 10);
		// 1950 is 50 ms before 2000 and accuracy 10 beats 500, so it replaces the newer fix. The
		// fix at the same time then wins on 5 against 10.
		assertSame(better, helper.addNewLocation(better));
		Location same = fix(1950, 5);
		assertSame(same, helper.addNewLocation(same));
		assertSame(same, helper.getCurrentLocation());
	}
}
