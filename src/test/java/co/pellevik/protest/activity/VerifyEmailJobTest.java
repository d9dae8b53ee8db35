/*
 * Drives the email verification screen against the backend. A freshly registered, logged-in user
 * first sees the not-verified message. Next the user tries an address another account already
 * holds, then saves a new address, follows the link mailed to it and is sent on to MainActivity.
 * Each step clicks a button and waits up to 20 seconds for the one shared message view to show the
 * expected string, so the steps only work in this order on the one screen.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: changing the email and checking its verification.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyEmailJobTest {

	@Test
	public void newEmailIsSavedAndItsVerifiedLinkLeadsToTheMainScreen() throws Exception {
		String login = Backend.register(Backend.uniqueLogin("verify"));
		// Logs in with the password Backend.register is expected to set and fetches the user, so a
		// current user exists before the screen starts.
		new BLPUser(login, "secret1").logIn().fetchBySessionToken();
		Activity screen = App.start(VerifyEmailActivity.class);
		TextView message = (TextView) screen.findViewById(R.id.tv_verifyerror);

		screen.findViewById(R.id.btn_check_verification).performClick();
		String notVerified = screen.getString(R.string.activity_verify_email_error_not_verified);
		App.idleUntil(() -> notVerified.equals(message.getText().toString()), 20000);

		// an email another account has is refused: the field and the user keep the old one
		EditText field = (EditText) screen.findViewById(R.id.et_email);
		// The refused address is a second registered login plus the same domain, matching the
		// login-plus-domain pattern the assertions below expect for the first user.
		field.setText(Backend.register(Backend.uniqueLogin("taken")) + "@example.com");
		screen.findViewById(R.id.btn_verify).performClick();
		String taken = screen.getString(R.string.activity_verify_email_error_email_taken);
		App.idleUntil(() -> taken.equals(message.getText().toString()), 20000);
		assertEquals(login + "@example.com", field.getText().toString());
		assertEquals(login + "@example.com", BLParse.getCurrentUser().getEmail());

		String email = "new" + login + "@example.com";
		field.setText(email);
		screen.findViewById(R.id.btn_verify).performClick();
		String saved = screen.getString(R.string.activity_verify_email_information_ok);
		App.idleUntil(() -> saved.equals(message.getText().toString()), 20000);
		// A fresh login and fetch reads the stored email from the backend rather than trusting the
		// message alone.
		assertEquals(email, new BLPUser(login, "secret1").logIn().fetchBySessionToken().getEmail());

		// The link is the last verifyEmail mail sent to the new address, so the check that follows
		// sees it as verified.
		Backend.followLink(Backend.lastMail(email, "verifyEmail"));
		screen.findViewById(R.id.btn_check_verification).performClick();
		assertTrue(App.nextWithin(20000) instanceof MainActivity);
	}
}
