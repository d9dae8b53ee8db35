/*
 * Lets a user ask for a password-reset email. A tap on the remind button runs remindPassword,
 * which reads the email field. It shows an error dialog if the field is empty, shorter than 5 or
 * longer than 50 characters, or not matched by the platform email pattern. Otherwise it hands the
 * address to BLPUser.requestPasswordResetInBackground, whose BLPCallback shows an information
 * dialog on success and one of two error dialogs on failure. The lifecycle overrides only log and
 * then delegate to ManagedActivity.
 */
package co.pellevik.protest.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.ManagedActivity;
import co.pellevik.protest.utils.Utils;

/**
 * Screen with one email field (et_email) and a remind button (btn_remind); it keeps no state
 * between taps, and the field is read again on each tap.
 */
public class RemindPasswordActivity extends ManagedActivity {
	/**
	 * Tag passed first to every CustomLog.debug call in this activity.
	 */
	private static final String LOGTAG = "RemindPasswordActivity";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		
		super.onCreate(savedInstanceState);
        
        // hide the action bar
        getActionBar().hide();
        
        // The button lookup below needs this layout to be set first, otherwise findViewById
        // returns null and setOnClickListener throws.
        setContentView(R.layout.activity_remind_password);
        
        // connect onClick to remind button
		Button remindButton = (Button) this.findViewById(R.id.btn_remind);
		remindButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {						
				// Each tap re-reads the field and runs every check from the start.
				remindPassword();
			}
		});
	}
		

	@Override
	public void onStart() {
		// This and the following lifecycle overrides add only a debug log before calling the
		// superclass, so ManagedActivity's behaviour is unchanged.
		CustomLog.debug(LOGTAG, ".onStart");
		
		super.onStart();
	}

	@Override
	public void onResume() {
		CustomLog.debug(LOGTAG, ".onResume");
		
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLog.debug(LOGTAG, ".onConfigurationChange");
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		CustomLog.debug(LOGTAG, ".onPause");
		
		super.onPause();
	}

	@Override
	public void onStop() {
		CustomLog.debug(LOGTAG, ".onStop");
		
		super.onStop();
	}

	@Override
	public void onDestroy() {
		CustomLog.debug(LOGTAG, ".onDestroy");
		
		super.onDestroy();
	}


	/**
	 * this method check if RemindPasswordActivity et_email field contains valid email and if the email exists.
	 * If the email is correct and exists a reset password email will be send to that address
	 */
	public void remindPassword() {
		CustomLog.debug(LOGTAG, ".remindPassword()");
		
		// get et_email value
		EditText emailView = (EditText) this.findViewById(R.id.et_email);
		
		// check if email is not empty
		if (null == emailView.getText() || 0 == emailView.getText().length()) {
			// A field holding only spaces has a non-zero length, so it is not caught here and
			// falls through to the later checks.
			CustomLog.debug(LOGTAG, ".remindPassword()", "> empty field");
			
			// show dialog...
        	Utils.Dialogs.showError(
        				this
        			,	this.getString(R.string.activity_remind_password_error_email_empty_t)
        			, 	this.getString(R.string.activity_remind_password_error_email_empty_m)
        			,	this.getString(R.string.ok)
        			, 	null
        			, 	null
        			);	
			
			return;
		}
		else {
			// convert et_email.text to String			
			String email = emailView.getText().toString();
	        	        	        
	        // check email length
	        if ((5 > email.length()) || (50 < email.length())) {
	        	// Accepted lengths are 5 to 50 inclusive, so 5 characters pass and 51 are
	        	// rejected; this branch reuses the "incorrect" title and message of the pattern
	        	// branch, so the user sees the same dialog for both.
	        	CustomLog.debug(LOGTAG, ".remindPassword()", "> email incorrect (does not match pattern)");
	        	
	        	// show dialog...
	        	Utils.Dialogs.showError(
	        				this
	        			,	this.getString(R.string.activity_remind_password_error_email_incorrect_t)
	        			, 	this.getString(R.string.activity_remind_password_error_email_incorrect_m)
	        			,	this.getString(R.string.ok)
	        			, 	null
	        			, 	null
	        			);			 
	        	
	        	return;
	    	}
	    	else
	        	// check email (with Regex) pattern
	    		// Android has built in pattern in Patterns class
	    		if (false == Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
		        	// matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, so an
		        	// address with extra text around it fails.
		        	CustomLog.debug(LOGTAG, ".remindPassword()", "> email incorrect (does not match pattern)");
		        	
		        	// show dialog...
		        	Utils.Dialogs.showError(
		        				this
		        			,	this.getString(R.string.activity_remind_password_error_email_incorrect_t)
		        			, 	this.getString(R.string.activity_remind_password_error_email_incorrect_m)
		        			,	this.getString(R.string.ok)
		        			, 	null
		        			, 	null
		        			);			 
		        	
		        	return;
	    		}
	    		else {
	    			// email is correct
                    BLPUser.requestPasswordResetInBackground(
	    						email
	    					,	new BLPCallback() {		
							// The request runs in the background and remindPassword returns right
							// after issuing it; the outcome arrives only here or in onFailure.
							// Inside this anonymous callback, this is the callback, so the
							// activity is reached as RemindPasswordActivity.this.
							@Override
							public void onSuccess() {
								CustomLog.debug(LOGTAG, ".remindPassword().onSuccess()", "> success: password was reminded");
								
						    	// showInformation takes only title, message and button text,
						    	// unlike the showError calls.
						    	Utils.Dialogs.showInformation(
			    								RemindPasswordActivity.this
			    							,	RemindPasswordActivity.this.getString(R.string.activity_remind_password_information_ok_t)
			    							, 	RemindPasswordActivity.this.getString(R.string.activity_remind_password_information_ok_m)
			    							, 	RemindPasswordActivity.this.getString(R.string.ok)
			    							);
							}
							
							// Only code 205 gets its own dialog, the email-not-exists one; every
							// other code gets the generic unknown-error dialog, with the code
							// itself written only to the debug log.
							@Override
							public void onFailure(int parseErrorCode) {
								// check if it is error 205 (email not found)
								if (205 == parseErrorCode) {
									CustomLog.debug(LOGTAG, ".remindPassword().onFailure()", "> failure: email does not exist");
									
							    	Utils.Dialogs.showError(
			    								RemindPasswordActivity.this
			    							,	RemindPasswordActivity.this.getString(R.string.activity_remind_password_error_email_not_exists_t)
			    							, 	RemindPasswordActivity.this.getString(R.string.activity_remind_password_error_email_not_exists_m)
			    							, 	RemindPasswordActivity.this.getString(R.string.ok)
			    							, 	null
			    							, 	null
			    							);	
								}
								// other error
								else {
									CustomLog.debug(LOGTAG, ".remindPassword().onFailure()", "> failure: unknown error" + String.valueOf(parseErrorCode));
									
									// show dialog...
							    	Utils.Dialogs.showError(
		    								RemindPasswordActivity.this
		    							,	RemindPasswordActivity.this.getString(R.string.activity_remind_password_error_unknown_t)
		    							, 	RemindPasswordActivity.this.getString(R.string.activity_remind_password_error_unknown_m)
		    							, 	RemindPasswordActivity.this.getString(R.string.ok)
		    							, 	null
		    							, 	null
		    							);	
								}
							}	    					    					
						});
		    		}
	    	}	    	
		}
	
}
