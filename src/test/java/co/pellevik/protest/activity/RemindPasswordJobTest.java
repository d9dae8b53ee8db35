/*
 * Asks for a password reset from the login screen's remind link three times on one screen. An
 * empty email gets a local dialog, a registered user's email gets the sent dialog and a
 * passwordReset mail recorded by Backend, and an unknown email gets the not-exists dialog.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: asking for a password reset mail from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindPasswordJobTest {

	private static void remind(Activity screen, String email) {
		((EditText) screen.findViewById(R.id.et_email)).setText(email);
		screen.findViewById(R.id.btn_remind).performClick();
	}

	@Test
	public void resetMailGoesToKnownEmailsOnly() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("remind"));
		App.start(LoginActivity.class).findViewById(R.id.tv_remind_password).performClick();
		Activity screen = App.next();
		remind(screen, "");
		assertEquals(screen.getString(R.string.activity_remind_password_error_email_empty_t), App.dialogWithin(1000));

		remind(screen, login + "@example.com");
		String sent = screen.getString(R.string.activity_remind_password_information_ok_t);
		App.idleUntil(() -> sent.equals(App.dialogWithin(1000)), 20000);
		assertNotNull(Backend.lastMail(login + "@example.com", "passwordReset"));

		// The "nobody" prefix keeps the address unregistered while staying unique per run.
		remind(screen, "nobody" + login + "@example.com");
		String unknown = screen.getString(R.string.activity_remind_password_error_email_not_exists_t);
		App.idleUntil(() -> unknown.equals(App.dialogWithin(1000)), 20000);
	}
}
