package co.pellevik.protest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseFragmentActivity;
import co.pellevik.protest.utils.Utils;

/**
 * Lets the current user change the account email and check whether it has been verified.
 * MainActivity opens only after the server reports a verified email.
 */
public class VerifyEmailActivity extends BaseFragmentActivity {

	private final String LOGTAG = "VerifyEmailActivity";
	private static final int EMAIL_LENGTH_MIN = 5;
	private static final int EMAIL_LENGTH_MAX = 50;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		CustomLog.debug( LOGTAG, ".onCreate" );
		super.onCreate( savedInstanceState );

		// remove the actionbar
		this.getActionBar().hide();
		// set the layout
		setContentView( R.layout.activity_verify_email );
				
	    // get "verify" button
	    Button saveAndVerifyButton = ( Button ) this.findViewById( R.id.btn_verify );
	    // set functionality to the button
	    saveAndVerifyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// call function with verifying functionality
				saveAndVerify();
			} 
		});
	    
	    // get "check verification" button
	    Button checkVerificationButton = ( Button ) this.findViewById( R.id.btn_check_verification );
	    // set functionality to the button
	    checkVerificationButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// fetch current user from the server
				BLParse.getCurrentUser().fetchInBackground( new BLPCallback() {
					
					@Override
					public void onSuccess() {
						CustomLog.debug( LOGTAG, ".onCreate().BLParse.getCurrentUser().fetchInBackground()", "> success: user was fetched" );
						// get if user verified his/her email
						if ( BLParse.getCurrentUser().hasVerifiedEmail() ) {
							CustomLog.debug( LOGTAG, ".onCreate().BLParse.getCurrentUser().fetchInBackground()", "> success: email is verified" );
							// email was verified thus the post-verification action can be safely executed
							postVerificationAction();
						} else {
							CustomLog.debug( LOGTAG, ".onCreate().BLParse.getCurrentUser().fetchInBackground()", "> success: email is not verified" );
							// email was not verified thus the post-verification action can not be executed
							showVerifyError( getString( R.string.activity_verify_email_error_not_verified ) );
						}
					}
					
					@Override
					public void onFailure( int errorCode ) {
						CustomLog.debug( LOGTAG, ".onCreate().BLParse.getCurrentUser().fetchInBackground()", "> failure: user was not fetched" );
						// post error message
						showVerifyError( getString( R.string.activity_verify_email_error_fetching_failure ) );
					}
				} );
			} 
		});
	    
	    // add current user's email address to the text field
	    // get email text field
	    EditText emailView = ( EditText ) findViewById( R.id.et_email );
	    // The field starts with the address already stored on the current user.
	    emailView.setText( BLParse.getCurrentUser().getEmail() );
	}
	
	@Override
	public void onStart() {
		CustomLog.debug( LOGTAG, ".onStart" );
		super.onStart();
	}
	
	@Override
	public void onResume() {
		CustomLog.debug( LOGTAG, ".onResume" );
		super.onResume();
	}
	
	@Override
	public void onPause() {
		CustomLog.debug( LOGTAG, ".onPause" );
		super.onPause();
	}
	
	@Override
	public void onStop() {
		CustomLog.debug( LOGTAG, ".onStop" );
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		CustomLog.debug( LOGTAG, ".onDestroy" );
		super.onDestroy();
	}
	
	/**
	 * Saves email address provided by user in the textfield into user's information
	 */
	public void saveAndVerify() {
		// get email text field
	    EditText emailView = ( EditText ) findViewById( R.id.et_email );
	    
	    // Only a null text is caught here. An empty string goes on to fail the length check below.
	    if ( emailView.getText() == null ) {
	    	// email text view needs to have text in it
	    	showVerifyError( getString( R.string.activity_verify_email_error_email_incorrect ) );
	    } else {
	    	// get current email address in the text field
	    	String email = emailView.getText().toString();
	    	// All three checks must pass: length within the bounds and a match against the
	    	// platform email pattern. Otherwise nothing is sent.
	    	if ( EMAIL_LENGTH_MIN <= email.length() &&
	    			EMAIL_LENGTH_MAX >= email.length() &&
	    			Patterns.EMAIL_ADDRESS.matcher( email ).matches() ) {
	    		// kept to put back on the user if the server refuses the new one
	    		final String oldEmail = BLParse.getCurrentUser().getEmail();
	    		// set this email address
		    	BLParse.getCurrentUser().setEmail( email ).saveInBackground( new BLPCallback() {
					
					@Override
					public void onSuccess() {
						// The same message view is reused for the success notice.
						showVerifyError( getString( R.string.activity_verify_email_information_ok ) );
					}
					
					@Override
					public void onFailure( int errorCode ) {
						// Error code 203 is the one shown as "email taken". Every other code gets
						// the generic message.
						if ( errorCode == 203 ) {
							showVerifyError( getString( R.string.activity_verify_email_error_email_taken ) );
						} else {
							showVerifyError( getString( R.string.activity_verify_email_error_unknown ) );
						}
						// restore the current user's email address
						BLParse.getCurrentUser().setEmail( oldEmail );
						EditText emailView = ( EditText ) findViewById( R.id.et_email );
						// After any failed save, the field is reset to the email held by the
						// current user.
						emailView.setText( BLParse.getCurrentUser().getEmail() );
					}
		    	} );
	    	} else {
	    		showVerifyError( getString( R.string.activity_verify_email_error_email_incorrect ) );
	    	}
	    }
	}
	
	/**
	 * Shows a feedback message to the user in the verify error TextView
	 * and fades it out afterwards
	 */
	public void showVerifyError( String verifyErrorMessage ) {
		// get TextView for error message
		TextView verifyErrorView = ( TextView ) findViewById( R.id.tv_verifyerror );
  	  
		// push error message into the view
		verifyErrorView.setText( verifyErrorMessage );
	    	  
		// make error message view visible
		verifyErrorView.setVisibility( View.VISIBLE );
	    	  
		// animate view to fade out
		Utils.Animations.fadeViewToInvisible( verifyErrorView, 1.0f, 0.0f, 2000 );
	}
	
	/**
	 *  post-verfication action - run a MainActivity
	 */
	public void postVerificationAction() {
		// remove current activity from history
		removeThisFromHistory();
		// get an intent leading to the MainActivity
		Intent intent = new Intent( this, MainActivity.class );
		// start MainActivity activity
		startActivity( intent );
	}
}
