package co.pellevik.protest.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.at.DownloadFileAT;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.activity.fragment.UserProtestLineFragment;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.ParseUtils;

import java.io.File;

/**
 * Shows the profile of the user whose objectId arrives in the EXTRA_FIELD_USERID intent extra, and
 * lets the current user support or unsupport that user.
 */
public class UserProfileActivity extends BaseActivity {

	private final String LOGTAG = "UserProfileActivity";
	public static final String EXTRA_FIELD_USERID = "userId";
	/**
	 * Kept in step with the support button label: "support_done" when true, "support" when false.
	 */
	private boolean isSupported;
	
	private String userId;
	
	private BLPUser user;
	private BLPObject userPublic;

	private TextView usernameView;
	private ImageView userImageView;
	private TextView locationView;
	private TextView ageView;
	private TextView genderView;
	private TextView protestsCountView;
	private TextView supportingCountView;
	private TextView supportedCountView;
	private TextView supportButtonView;
	UserProtestLineFragment userProtestLineFragment;
	
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		CustomLog.debug( LOGTAG, ".onCreate" );
		super.onCreate( savedInstanceState );
		// get the userId from intent
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Without extras the activity closes before any layout is set. The return is needed
		// because everything below uses the views and userId.
		if ( b != null ) {
			// extract userId
			userId = b.getString( EXTRA_FIELD_USERID );
		} else {
			finish();
			return;
		}
		
		setActionbar( ActionBarType.MENU, getResources().getString( R.string.user_profile_actionbar_t ) );
		setupPopupMenu( true, true, false, true, true );
		setContentView( R.layout.activity_user_profile );
		
		// initializations of UI components
		// initialize header fields
	    this.usernameView = ( TextView ) this.findViewById( R.id.tv_username );
		this.userImageView = ( ImageView ) this.findViewById( R.id.iv_user_image );
		this.locationView = ( TextView ) this.findViewById( R.id.tv_location );
		this.ageView = ( TextView ) this.findViewById( R.id.tv_age );
		this.genderView = ( TextView ) this.findViewById( R.id.tv_gender );
		this.protestsCountView = ( TextView ) this.findViewById( R.id.tv_protests_count );
		this.supportingCountView = ( TextView ) this.findViewById( R.id.tv_supporting_count );
		this.supportedCountView = ( TextView ) this.findViewById( R.id.tv_supported_count );
		this.supportButtonView = ( TextView ) this.findViewById( R.id.tv_support_state );

		// fetch fragment objects that are showing the data
	    this.userProtestLineFragment = ( UserProtestLineFragment ) getFragmentManager().findFragmentById( R.id.f_user_protestline );

		// The click works on user and userPublic, which are set by the load further down.
		this.supportButtonView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Optimistic toggle: the flag and label flip before the server call, and each
				// onFailure flips them back.
				if ( UserProfileActivity.this.isSupported == true ) {
					// if user was supported leave the control to cancel the action
					UserProfileActivity.this.isSupported = false;
					UserProfileActivity.this.supportButtonView.setText( UserProfileActivity.this.getResources().getString( R.string.activity_user_profile_support ) );
					// perform the un-supporting
					ParseUtils.unsupportUser( UserProfileActivity.this.user, new BLPCallback() {
						@Override
				        public void onSuccess() {
				        	CustomLog.error( LOGTAG, " ParseUtils.unsupportUser()", "Unsupport user action succeeded." );
				        	// fetch details about this user once again,
				        	// but in this case it needs to be the userPublic object
				        	UserProfileActivity.this.userPublic.fetchInBackground( new BLPCallback() {
								@Override
						        public void onSuccess() { fillViewsWithUserStats(); }
								
								@Override
								public void onFailure( int errorCode ) {
									CustomLog.error( LOGTAG,
											" ParseUtils.unsupportUser()",
											"Fetching user public failed: " + String.valueOf( errorCode ) );
								}
		                	} );
				        }
	
				        @Override
				        public void onFailure( int errorCode ) {
				        	CustomLog.error( LOGTAG, " ParseUtils.unsupportUser()", "Unsupport user action failed: " + String.valueOf( errorCode ) );
				        	// show that the user is still supported
				        	UserProfileActivity.this.isSupported = true;
		                   	UserProfileActivity.this.supportButtonView.setText( UserProfileActivity.this.getResources().getString( R.string.activity_user_profile_support_done ) );
		                   }
				    } );
				} else {
					// user was not supported - override this action
					UserProfileActivity.this.isSupported = true;
					UserProfileActivity.this.supportButtonView.setText( UserProfileActivity.this.getResources().getString( R.string.activity_user_profile_support_done ) );
					// perform support action
					ParseUtils.supportUser( UserProfileActivity.this.user, new BLPCallback() {
						@Override
				        public void onSuccess() {
							CustomLog.debug( LOGTAG, " ParseUtils.supportUser()", "Support user action succeeded." );
				        	// fetch details about this user once again,
				        	// but in this case it needs to be the userPublic object
				        	UserProfileActivity.this.userPublic.fetchInBackground( new BLPCallback() {
								@Override
						        public void onSuccess() { fillViewsWithUserStats(); }
								
								@Override
								public void onFailure( int errorCode ) {
									CustomLog.error( LOGTAG,
											" ParseUtils.supportUser()",
											"Fetching user public failed: " + String.valueOf( errorCode ) );
								}
		                	} );
				        }
	
				        @Override
				        public void onFailure( int errorCode ) {
				        	CustomLog.debug( LOGTAG, " ParseUtils.supportUser()", "Support user action failed: " + String.valueOf( errorCode ) );
				        	// support action failed - override this decision
    			        	UserProfileActivity.this.isSupported = false;
    	                   	UserProfileActivity.this.supportButtonView.setText( UserProfileActivity.this.getResources().getString( R.string.activity_user_profile_support ) );
				        }
				    } );
				}
			}
		});
		
		// The userPublic include brings the linked object back with the user. That lets
		// fillViewsWithUserStats read its counters without a separate fetch.
		BLPQuery queryUser = new BLPQuery( "_User" );
		queryUser.whereEqualTo( "objectId", userId ).addInclude( "userPublic" );
		
		// Every path out of the load below hides this dialog: both outcomes of the support check,
		// and a failed user query.
		showWaitingDialog( getString( R.string.activity_user_profile_loading_user_data_t ), getString( R.string.activity_user_profile_loading_user_data_m ) );
		// The steps run in order: load the user, pass it to the fragment, read userPublic, check
		// the support state, then fill the views. The button label in fillViewsWithUserData
		// depends on isSupported being known first.
		queryUser.getFirstInBackground( new BLPCallback() {
			@Override
	        public void onSuccess() {
				// get an BLPUser object from the query call
				user = ( BLPUser ) this.getParam( "result" );
				UserProfileActivity.this.userProtestLineFragment.setBLPUser( UserProfileActivity.this.user );
				// get a userPublic relation from the BLPUser
				userPublic = user.getBLPObject( "userPublic" );
				// check if user is currently supported
				ParseUtils.isUserSupported( user, new BLPCallback() {
					@Override
			        public void onSuccess() {
			        	// will be true if supported or false if not
			        	UserProfileActivity.this.isSupported = ( Boolean ) this.getParam( "result" );
				        // provide found data to the views related with this BLPUser
				        fillViewsWithUserData();
				        // provide user statistics from userPublic relation
				        fillViewsWithUserStats();
				        // hide the waiting dialog about the loading process
				        UserProfileActivity.this.hideWaitingDialog();
			        }

			        // A failed support check still shows the profile, with the user treated as not
			        // supported.
			        @Override
			        public void onFailure( int errorCode ) {
			        	CustomLog.error( LOGTAG, "BLPQuery.getFirstInBackground()", "> getting user failed: " + String.valueOf( errorCode ) );
	                    // for whatever reason provide false for isSupported property
	                   	UserProfileActivity.this.isSupported = false;
		            	// provide found data to the views related with this BLPUser
						fillViewsWithUserData();
				        // provide user statistics from userPublic relation
				        fillViewsWithUserStats();
				        // hide the waiting dialog about the loading process
				        hideWaitingDialog();
		            }
			    } );
			}

			// Without the user there is nothing to show, so the activity closes.
			@Override
			public void onFailure( int errorCode ) {
				CustomLog.error( LOGTAG, "BLPQuery.getFirstInBackground()", "> getting user failed: " + String.valueOf( errorCode ) );
				UserProfileActivity.this.hideWaitingDialog();
				finish();
			}
	    } );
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
	
	//necessary for updating views with user data
    public void fillViewsWithUserData() {
    	//fill the views with data
    	this.usernameView.setText( this.user.getUsername() );
    	
    	// Fills the header from the loaded user. An empty location shows a default string instead
    	// of a blank field.
    	String location = this.user.getString( "location" );
    	if ( location.isEmpty() ) {
    	   	this.locationView.setText( getResources().getString( R.string.user_location_default ) );
    	} else {
    		this.locationView.setText( location );
    	}
    	// The age gets a suffix, e.g. 25 becomes "25 " followed by the age suffix string.
    	this.ageView.setText( String.valueOf( this.user.getInt( "age" ) ) + " " + getResources().getString( R.string.activity_user_profile_age_sufix ) );
    	
    	// get an boolean representing a gender of a user
       	boolean gender = this.user.getBoolean( "gender" );
       	// true shows the male label. Any other value shows the female label.
       	if ( gender == true ) { // male
       		this.genderView.setText( getResources().getString( R.string.gender_male ) );
       	} else { // female
       		this.genderView.setText( getResources().getString( R.string.gender_female ) );
       	}
       	
    	//set image
    	BLPFile pf = this.user.getBLPFile( "image" );
    	// Images are cached in FileManager's image directory under the user's objectId. A download
    	// starts only when that file is not already there. Both paths register the file with
    	// FileManager before decoding it.
    	if ( pf != null ) {
    		// build a File object according to the matching FileManager location
       		File file = new File( 
       				FileManager.getInstance().getFileDir( this, Filetype.IMAGE ) , user.getObjectId() );
       		// check if the file is in the correct location
       		if ( !FileManager.getInstance().fileExists( file.getName(), Filetype.IMAGE ) ) {
       			
       			// as the file is not in the correct location download it
       			DownloadFileAT dfat = new DownloadFileAT( 
       					pf.getUrl(), 
       					file,
       					new BLPCallback() {
       				
       				@Override
       				public void onSuccess() {
       					// The image view is updated here once the download reports success. On
       					// failure the view keeps whatever it had.
       					File file = ( File ) this.getParam( "result" );
       					// add the downloaded user image to the filemanager
       			    	FileManager.getInstance().addFile( file, Filetype.IMAGE );
       			    	// update the view with the new image
    					UserProfileActivity.this.userImageView.setImageBitmap( BitmapFactory.decodeFile( file.getAbsolutePath() ) );
       				}
       				
					@Override
					public void onFailure( int errorCode ) {
						CustomLog.error( LOGTAG, ".fillViewsWithUserData()", "DownloadFileAT error: " + String.valueOf( errorCode ) );
					}
       			});
       			
       			dfat.execute();
       			
        	} else {
        		
        		// the file exists thus it needs to be added to the filemanager
	    		FileManager.getInstance().addFile( file, Filetype.IMAGE );
        		// and update the view with it
				this.userImageView.setImageBitmap( BitmapFactory.decodeFile( file.getAbsolutePath() ) );
        	}
       	}
       	
       	// setup isSupported button
       	if ( this.isSupported ) {
       		// if the user is supported change the button information
       		this.supportButtonView.setText( getResources().getString( R.string.activity_user_profile_support_done ) );
		} else {
			// otherwise provide default value
			this.supportButtonView.setText( getResources().getString( R.string.activity_user_profile_support ) );
		}
    }
    
    //necessary for updating views with user data
    public void fillViewsWithUserStats() {
    	// Requires userPublic to be loaded. Called after the initial load and after each
    	// successful support change.
    	this.protestsCountView.setText( String.valueOf( this.userPublic.getInt( "protests" ) ) );
    	this.supportingCountView.setText( String.valueOf( this.userPublic.getInt( "supporting" ) ) );
    	this.supportedCountView.setText( String.valueOf( this.userPublic.getInt( "supported" ) ) );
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
}
