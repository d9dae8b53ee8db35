/*
 * Drives the Facebook login from the login screen against a test account set on Session, and
 * checks where the app goes next. Each test sets the account before anything opens a session, then
 * waits on App for the next started screen. The first test also reads the shared user counter
 * before and after the login. The last test checks that a login which cannot finish leaves nothing
 * started, no overlay and nobody logged in.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;
import co.pellevik.protest.parse.ParseUtils;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J4: logging in with Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginJobTest {

	@Test
	public void newFacebookUserIsCompletedAndRoutedOn() throws Exception {
		// The counter is read before logging in, so the final check can expect exactly one more
		// user for this new account.
		int users = new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst().getInt(ParseUtils.FIELD_LOP_USERS);
		String name = Backend.uniqueLogin("fb");
		Session.setTestAccount("id" + name, name, name + "@example.com");
		App.start(LoginActivity.class).findViewById(R.id.btn_login_fb).performClick();
		// The wait allows up to twenty seconds because the login goes through the backend before
		// email verification opens.
		assertTrue(App.nextWithin(20000) instanceof VerifyEmailActivity);

		assertEquals(name, BLParse.getCurrentUser().getUsername());
		assertEquals(name + "@example.com", BLParse.getCurrentUser().getEmail());
		assertTrue(ParseUtils.isUserComplete(BLParse.getCurrentUser()));
		assertEquals(users + 1,
				new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst().getInt(ParseUtils.FIELD_LOP_USERS));
	}

	@Test
	public void aSessionOpenedWhileTheScreenWasPausedIsFollowedOnResume() {
		String name = Backend.uniqueLogin("fb");
		Session.setTestAccount("id" + name, name, name + "@example.com");
		LoginActivity screen = (LoginActivity) App.start(LoginActivity.class);
		App.lastOpened().pause();
		// The session is opened directly while the screen is paused, so its result arrives when
		// the screen cannot act; only the resume that follows must pick it up.
		Session.openActiveSession(screen, true, null);
		App.lastOpened().resume();
		assertTrue(App.nextWithin(20000) instanceof VerifyEmailActivity);
		assertEquals(name, BLParse.getCurrentUser().getUsername());
	}

	@Test
	public void withoutAFacebookAccountOrProfileTheWaitJustCloses() {
		// no account; then an account whose token is revoked before the profile request answers
		for (String id : new String[] { null, "idrevoked" }) {
			Session.setTestAccount(id, "revoked", "revoked@example.com");
			LoginActivity screen = (LoginActivity) App.start(LoginActivity.class);
			screen.findViewById(R.id.btn_login_fb).performClick();
			Session.setTestAccount(null, null, null);
			App.idleFor(1000);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
			View waiting = screen.findViewById(R.id.rl_waiting_dialog);
			// The overlay may never have been inflated, so a missing view counts as closed.
			assertTrue(waiting == null || waiting.getVisibility() != View.VISIBLE);
			assertTrue(!BLParse.isUserLoggedIn());
		}
	}
}
