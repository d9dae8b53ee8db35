/*
 * Registers a new user from the email, login and password fields. A tap on the register button
 * runs checkRegistrationData, which shows the first failing rule in an error dialog and returns
 * false. Only when it returns true does registerUser read the fields again, show a waiting dialog
 * and send the request through ParseUtils. The callback hides the dialog, then either finishes the
 * activity or shows a dialog chosen by the error code.
 */
package co.pellevik.protest.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.pellevik.parse.BLPCallback;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.utils.Utils;

import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {


	/////////////////////////////////////////////////////////////////// FIELDS
	private static final String LOGTAG = "RegisterActivity";
	////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// ACTIVITY METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Validation must pass before any network request is made, so a bad form never reaches
		// registerUser.
		Button registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkRegistrationData()) {
					registerUser();
				}
			}
		});

	}

	/**
	 * Rules are checked in a fixed order: email, login, password length, password different from
	 * login, then password confirmation. Only the first failure is shown. For example, a valid
	 * email with login "abc12" (5 characters) reports the login error even if the two passwords
	 * also differ. compareTo returning 0 means the strings are equal with case sensitivity, so
	 * password "Abcdef1" with login "abcdef1" passes that check.
	 */
	public boolean checkRegistrationData() {
		EditText emailView = (EditText) findViewById(R.id.et_email);
		EditText loginView = (EditText) findViewById(R.id.et_login);
		EditText passwordView = (EditText) findViewById(R.id.et_password);
		EditText passwordAgainView = (EditText) findViewById(R.id.et_password_again);

		String userEmail = emailView.getText().toString();
		String userLogin = loginView.getText().toString();
		String userPassword = passwordView.getText().toString();
		String userPasswordAgain = passwordAgainView.getText().toString();

		// 		5-50 characters, valid e-mail address
		boolean emailOK = (5 <= userEmail.length() && 50 >= userEmail.length())
				&& (Patterns.EMAIL_ADDRESS.matcher(userEmail).matches());

		// 		6-15 characters, letters and digits only
		Pattern loginPattern = Pattern.compile("[[a-z][0-9]]+", Pattern.CASE_INSENSITIVE);
		// Both the 6–15 length and the pattern are required. The pattern is one class joining a-z
		// and 0-9, ignoring case, and matches() must cover the whole string, so "user_01" has a
		// valid length but fails on the underscore.
		boolean loginOK =
			(6 <= userLogin.length() && 15 >= userLogin.length());
		boolean loginMatches = loginPattern.matcher(userLogin).matches();
		loginOK = (loginOK && loginMatches);

		// 		6-16 characters
		boolean passwordOK =
			(6 <= userPassword.length() && 16 >= userPassword
				.length());

		// Each branch shows its own titled dialog with a single OK button and returns false,
		// stopping at the first failing rule.
		if ( ! emailOK ) {
			// 		email ERROR
			Utils.Dialogs.showError(this, getString(R.string.activity_register_error_email_incorrect_t),
					getString(R.string.activity_register_error_email_incorrect_m),
					getString(R.string.ok), null, null);
			return false;
		} else if ( ! loginOK ) {
			// 		login ERROR
			Utils.Dialogs.showError(this, getString(R.string.activity_register_error_login_incorrect_t),
					getString(R.string.activity_register_error_login_incorrect_m),
					getString(R.string.ok), null, null);
			return false;
		} else if ( ! passwordOK ) {
			// 		password ERROR
			Utils.Dialogs.showError(this, getString(R.string.activity_register_error_password_incorrect_t),
					getString(R.string.activity_register_error_password_incorrect_m),
					getString(R.string.ok), null, null);
			return false;
		} else if ( 0 == userPassword.compareTo(userLogin) ) {
			// 		password cant be same as login ERROR
			Utils.Dialogs.showError(this, getString(R.string.activity_register_error_password_equals_login_t),
					getString(R.string.activity_register_error_password_equals_login_m),
					getString(R.string.ok), null, null);
			return false;
		} else if ( 0 != userPassword.compareTo(userPasswordAgain) ) {
			// 		password does not match ERROR
			Utils.Dialogs.showError(this, getString(R.string.activity_register_error_passwords_not_match_t),
					getString(R.string.activity_register_error_passwords_not_match_m),
					getString(R.string.ok), null, null);
			return false;
		}

		return true;
	}

	/**
	 * Reads the fields again instead of receiving them from checkRegistrationData; the repeated
	 * password is not sent.
	 */
	public void registerUser() {
		EditText emailView = (EditText) findViewById(R.id.et_email);
		EditText loginView = (EditText) findViewById(R.id.et_login);
		EditText passwordView = (EditText) findViewById(R.id.et_password);

		String userEmail = emailView.getText().toString();
		String userLogin = loginView.getText().toString();
		String userPassword = passwordView.getText().toString();

		// Shown before the asynchronous call; both callback branches hide it before doing anything
		// else.
		showWaitingDialog(this.getString(R.string.activity_register_registering_t), this.getString(R.string.activity_register_registering_m));

		ParseUtils.registerUser(userLogin, userPassword, userEmail, new BLPCallback() {

			@Override
			public void onSuccess() {
				hideWaitingDialog();
				postRegistrationAction();
			}

			@Override
			public void onFailure(int errorCode) {
				hideWaitingDialog();

				// Each code named in the comments below gets its own dialog, and any other code
				// falls to the generic unknown-error dialog. The connection-failure dialog offers
				// configure and close buttons instead of OK.
				switch (errorCode) {
				case 100 :
					// 		connection failed
					Utils.Dialogs.showConnectionError(
							RegisterActivity.this,
							getString(R.string.error_connection_failed_t),
							getString(R.string.error_connection_failed_m),
							getString(R.string.configure),
							getString(R.string.close)
							);
					return;
				case 125 :
					// 		invalid e-mail address
					Utils.Dialogs.showError(RegisterActivity.this, getString(R.string.activity_register_error_email_incorrect_t),
							getString(R.string.activity_register_error_email_incorrect_m),
							getString(R.string.ok), null, null);
					return;
				case 202 :
					// 		login taken
					Utils.Dialogs.showError(RegisterActivity.this, getString(R.string.activity_register_error_login_taken_t),
							getString(R.string.activity_register_error_login_taken_m),
							getString(R.string.ok), null, null);
					return;
				case 203 :
					// 		e-mail taken
					Utils.Dialogs.showError(RegisterActivity.this, getString(R.string.activity_register_error_email_taken_t),
							getString(R.string.activity_register_error_email_taken_m),
							getString(R.string.ok), null, null);
					return;
				default :
					Utils.Dialogs.showError(RegisterActivity.this, getString(R.string.activity_register_error_unknown_t),
							getString(R.string.activity_register_error_unknown_m),
							getString(R.string.ok), null, null);
					return;
				}

			}

		});
	}

	/**
	 * On success the activity simply finishes, so the user returns to whichever screen started
	 * registration.
	 */
	public void postRegistrationAction() {
		finish();
	}
	////////////////////////////////////////////////////////////////////////////////////////
}
