/*
 * Walks the first launch: splash, then the tutorial StartActivity, whose begin button is visible
 * only on its third page, then login. A second launch in the same test still opens StartActivity,
 * which must pass straight on to LoginActivity.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.pellevik.protest.App;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: splash for 5 s, the tutorial once, then the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void splashLeadsThroughTheTutorialOnceToLogin() {
		assertTrue(App.launch() instanceof SplashActivity);
		// At 4900 nothing has been started yet; the next 100 crosses the 5000 mark and the
		// tutorial must start.
		App.idleFor(4900);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		App.idleFor(100);

		Activity tutorial = App.next();
		assertTrue(tutorial instanceof StartActivity);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.content_pager);
		View begin = tutorial.findViewById(R.id.btn_begin);
		assertEquals(View.INVISIBLE, begin.getVisibility());
		// The radio buttons select pages; rb_start3 is pager index 2, the last page.
		tutorial.findViewById(R.id.rb_start3).performClick();
		App.idleFor(1000);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, begin.getVisibility());
		// Leaving the last page hides begin again.
		tutorial.findViewById(R.id.rb_start2).performClick();
		App.idleFor(1000);
		assertEquals(View.INVISIBLE, begin.getVisibility());
		// Back on the last page so begin is visible when clicked.
		tutorial.findViewById(R.id.rb_start3).performClick();
		App.idleFor(1000);
		begin.performClick();
		Activity login = App.next();
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.btn_login).isShown());

		// a second start skips the tutorial
		App.launch();
		App.idleFor(5000);
		assertTrue(App.next() instanceof StartActivity);
		assertTrue(App.next() instanceof LoginActivity);
	}
}
