/*
 * Exercises username and password login through the login screen's fields and button. The shared
 * logIn helper types both fields and clicks. Each test then reads the result either from the
 * dialog the screen raises or from the next screen App reports, with the backend supplying
 * registered users.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J3: logging in with username and password from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * Package-private so other job tests in this package can log in the same way; each call
	 * overwrites both fields, so repeated calls on one screen test each case in turn.
	 */
	static void logIn(LoginActivity screen, String login, String password) {
		((EditText) screen.findViewById(R.id.et_login)).setText(login);
		((EditText) screen.findViewById(R.id.et_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowTheirDialogs() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("wrong"));
		LoginActivity screen = (LoginActivity) App.start(LoginActivity.class);
		logIn(screen, "", "x");
		assertEquals(screen.getString(R.string.activity_login_error_login_empty_t), App.dialogWithin(1000));
		logIn(screen, login, "");
		assertEquals(screen.getString(R.string.activity_login_error_password_empty_t), App.dialogWithin(1000));
		logIn(screen, login, "not-the-password");
		// The wrong password is refused only once the server answers, so the dialog title is
		// polled for up to twenty seconds rather than read once.
		App.idleUntil(() -> screen.getString(R.string.activity_login_error_credentials_t).equals(App.dialogWithin(1000)),
				20000);
		assertFalse(BLParse.isUserLoggedIn());
	}

	@Test
	public void unverifiedUserGoesToVerifyEmailAndStaysLoggedInAfterRestart() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("unver"));
		// secret1 must be the password Backend.register gives the account.
		logIn((LoginActivity) App.start(LoginActivity.class), login, "secret1");
		assertTrue(App.nextWithin(20000) instanceof VerifyEmailActivity);

		// a restart reads the session token back, and the login screen passes straight on
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(BLParse.isUserLoggedIn());
		App.start(LoginActivity.class);
		assertTrue(App.nextWithin(20000) instanceof VerifyEmailActivity);
		assertEquals(login, BLParse.getCurrentUser().getUsername());
	}
}
