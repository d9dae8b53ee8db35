/*
 * Registers through the login screen's register link and checks what reached the backend. The
 * checks cover the new user with its email, its public row linked back to it with all counters at
 * zero, the global users counter one higher, and no log line holding the password. A second test
 * drives the local validation dialogs and the server's taken-login dialog on one screen.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;
import co.pellevik.protest.parse.ParseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J2: registering from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

	private static Activity registerScreen() {
		// Opens login, taps the register link and returns whatever activity was started next;
		// callers check it is RegisterActivity.
		App.start(LoginActivity.class).findViewById(R.id.tv_register).performClick();
		return App.next();
	}

	/**
	 * All four fields are set on every call, so successive calls in one test never carry a value
	 * over from the previous attempt.
	 */
	private static void fill(Activity screen, String email, String login, String password, String again) {
		((EditText) screen.findViewById(R.id.et_email)).setText(email);
		((EditText) screen.findViewById(R.id.et_login)).setText(login);
		((EditText) screen.findViewById(R.id.et_password)).setText(password);
		((EditText) screen.findViewById(R.id.et_password_again)).setText(again);
		screen.findViewById(R.id.btn_register).performClick();
	}

	private static int usersNumber() throws Exception {
		// Reads the users counter from the first row of the life-of-protest class.
		return new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst().getInt(ParseUtils.FIELD_LOP_USERS);
	}

	@Test
	public void registrationCreatesTheAccountAndReturnsToLogin() throws Exception {
		// Read before registering so the test can assert a rise of exactly one.
		int users = usersNumber();
		String login = Backend.uniqueLogin("reg");
		Activity screen = registerScreen();
		assertTrue(screen instanceof RegisterActivity);
		fill(screen, login + "@example.com", login, "secret1", "secret1");
		assertTrue(App.nextWithin(20000) instanceof LoginActivity);

		// Logging in with the new credentials shows the password was stored as entered.
		BLPUser user = new BLPUser(login, "secret1").logIn().fetchBySessionToken();
		assertEquals(login + "@example.com", user.getEmail());
		BLPObject userPublic = user.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).fetch();
		assertEquals(user.getObjectId(), userPublic.getBLPObject(ParseUtils.FIELD_UP_USER).getObjectId());
		assertEquals(0, userPublic.getInt(ParseUtils.FIELD_UP_PROTESTS) + userPublic.getInt(ParseUtils.FIELD_UP_SUPPORTED)
				+ userPublic.getInt(ParseUtils.FIELD_UP_SUPPORTING));
		assertEquals(users + 1, usersNumber());
		// Scans everything logged during the test for the password text.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(line -> line.msg.contains("secret1")));
	}

	@Test
	public void localChecksAndATakenLoginShowTheirDialogs() throws Exception {
		String taken = Backend.register(Backend.uniqueLogin("taken"));
		Activity screen = registerScreen();
		fill(screen, "me@example.com", "user_42", "secret1", "secret1");
		// Local checks are awaited with the short 1000 wait, while the taken-login check below
		// waits on the server through idleUntil.
		assertEquals(screen.getString(R.string.activity_register_error_login_incorrect_t), App.dialogWithin(1000));
		fill(screen, "me@example.com", "user42", "user42", "user42");
		assertEquals(screen.getString(R.string.activity_register_error_password_equals_login_t), App.dialogWithin(1000));
		// The email is made unique with a prefix, so only the login clashes with the user
		// registered above.
		fill(screen, "me" + taken + "@example.com", taken, "secret1", "secret1");
		String takenTitle = screen.getString(R.string.activity_register_error_login_taken_t);
		App.idleUntil(() -> takenTitle.equals(App.dialogWithin(1000)), 20000);
	}
}
