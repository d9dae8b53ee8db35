package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J3: logging in with username and password from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	private static LoginActivity loginScreen() {
		return (LoginActivity) App.start(LoginActivity.class);
	}

	private static void logIn(LoginActivity screen, String login, String password) {
		((EditText) screen.findViewById(R.id.et_login)).setText(login);
		((EditText) screen.findViewById(R.id.et_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	private static String dialogTitle() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void wrongPasswordShowsTheCredentialsDialog() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("wrong"));
		LoginActivity screen = loginScreen();
		logIn(screen, login, "not-the-password");
		App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(screen.getString(R.string.activity_login_error_credentials_t), dialogTitle());
		assertTrue(!BLParse.isUserLoggedIn());
	}

	@Test
	public void unverifiedUserGoesToVerifyEmailAndStaysLoggedInAfterRestart() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("unver"));
		LoginActivity screen = loginScreen();
		logIn(screen, login, "secret1");
		App.idleUntil(() -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		assertTrue(App.next() instanceof VerifyEmailActivity);

		// a restart reads the session token back
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(BLParse.isUserLoggedIn());
	}
}
