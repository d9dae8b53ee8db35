/*
 * Shows the details screen for one protest: its text, its creator, its support and opposition
 * counts, and a looping video. onCreate checks the intent extras and wires the buttons. It then
 * asks the server whether the user already observes the protest, and queries the protest together
 * with its linked public data and creator, filling the views as each answer arrives. Playback
 * needs a surface, a player and a cached video file, and these can become ready in any order. So
 * the lifecycle methods, the surface callback and the download callback all call the prepare and
 * start methods, which do nothing until every piece exists. The isObserving and isHating fields
 * stop the vote buttons from sending a second vote, and downloadFileATRef lets onDestroy cancel a
 * pending video download.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.at.DownloadFileAT;
import co.pellevik.protest.Callback;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.at.DecodeImageAT;
import co.pellevik.protest.at.GetAddressAT;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.utils.Utils;
import co.pellevik.protest.views.SelfAdaptingImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Registered as its own SurfaceTextureListener in onCreate. This lets onSurfaceTextureAvailable
 * and onSurfaceTextureDestroyed create and drop the Surface that the media player fields below
 * depend on.
 */
public class ProtestDetailsActivity extends BaseActivity implements TextureView.SurfaceTextureListener
{


	/**
	 * Intent extra keys read in onCreate. A caller must supply a non-null ID and URL and a nonzero
	 * width and height, or the screen shows a critical error instead of any content.
	 */
	public static final String EXTRA_FIELD_PROTESTID = "protestId";
	public static final String EXTRA_FIELD_PROTESTVIDEOURL = "protestVideoURL";
	public static final String EXTRA_FIELD_PROTESTVIDEOWIDTH = "protestVideoWidth";
	public static final String EXTRA_FIELD_PROTESTVIDEOHEIGHT = "protestVideoHeight";


	// UI
	private TextView sloganView;
	/**
	 * The description, user and where/when groups are made invisible while the protest query runs
	 * and shown again by its callbacks. The description group is set to GONE when the protest has
	 * no description.
	 */
	private LinearLayout descriptionGroup;
	private TextView descriptionView;
	private LinearLayout userGroup;
	private SelfAdaptingImageView userImageView;
	private TextView usernameView;
	private TextView userSupportersCountView;
	/**
	 * Shown only after the address lookup finishes or the protest turns out to have no location.
	 * It stays hidden when no Geocoder is present, because then no lookup is started.
	 */
	private LinearLayout whereWhenGroup;
	private TextView locationView;
	private Button hateButton;
	private Button loveButton;
	private TextView postedOnView;
	/**
	 * Rotated by 90 degrees in onCreate, which is why onSurfaceTextureAvailable gives it swapped
	 * width and height.
	 */
	private TextureView videoTextureView;
	/**
	 * Animated placeholder that runs from onCreate until the player's onPrepared callback hides
	 * and stops it.
	 */
	private ImageView videoLoading;
	private Button shareButton;
	private Button mapButton;
	private Button reportButton;


	// handling the object associated with the hate button
	private final String LOGTAG = "ProtestDetailsActivity";
	/**
	 * Both flags are set before a vote request is sent and reset only if it fails, so a second tap
	 * during the request is ignored.
	 */
	private boolean isObserving = false; // this checks whether a user observes a protest
	private boolean isHating = false;    // in case isObserving == true, this stores whether a user hates the protest or loves it


	// handling the video texture view and associated media player
	private Surface surface;
	/**
	 * Created only once a surface exists, and released in onStop. mediaPlayerPrepared is true
	 * exactly while this field holds a player that has been given the surface; both are cleared
	 * together on release.
	 */
	private MediaPlayer mediaPlayer;
	private boolean mediaPlayerPrepared = false;


	// attributes necessary to display the video
	private String protestVideoURL;
	/**
	 * Pixel size of the video as passed in the intent. Both are nonzero whenever the surface
	 * callbacks run, because onCreate only registers the listener after checking them, so the
	 * divisions in the sizing methods never divide by a zero video size.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Size chosen for the video's frame layout by calculateTextureViewSize. The TextureView itself
	 * is given these two values swapped.
	 */
	private int adjustedTextureViewWidth = 0;
	private int adjustedTextureViewHeight = 0;


	// these are data stored on a protest object
	private String protestId;
	/**
	 * All four start null and are filled only by the protest query's success callback, in this
	 * order: protest, protestPublic, protestUser, protestUserPublic. Share, map and user-detail
	 * actions therefore check for null first.
	 */
	private BLPObject protest; // protest itself
	private BLPObject protestPublic; // public protest data
	private BLPUser protestUser; // user who created the protest
	private BLPObject protestUserPublic; // public data about the user who created the protest


	// handler
	private Handler handler = new Handler();


	// reference to the download file AT which can be cancelled
	private WeakReference<DownloadFileAT> downloadFileATRef;


	/**
	 * Each check on the extras nests the next one. The first missing or invalid extra shows its
	 * own critical error, and the views, listeners and server requests below are never set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{


		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);


		// display an actionbar
		setActionbar(ActionBarType.MENU, getString(R.string.protest_details_actionbar_t));


		// prepare popup menu and disable certain options
		setupPopupMenu(true, true, false, true, true);


		// prepare the layout
		setContentView(R.layout.activity_protest_details);


		// check whether extras are ok
		if (getIntent().getExtras() != null)
		{


			// get ID of the protest we want to see the details
			protestId = getIntent().getExtras().getString(EXTRA_FIELD_PROTESTID);


			// get video URL
			if (protestId != null)
			{


				// Read only after the ID is known; a missing URL leads to the no-video-URL error
				// below.
				protestVideoURL = getIntent().getExtras().getString(EXTRA_FIELD_PROTESTVIDEOURL);


				// if protest video URL has been obtained correctly then display the details
				if (protestVideoURL != null)
				{


					// get real video size so it might be displayed correctly
					videoWidth = getIntent().getExtras().getInt(EXTRA_FIELD_PROTESTVIDEOWIDTH);
					// getInt returns 0 for a missing extra, so an absent size falls into the same
					// error branch as an explicit zero.
					videoHeight = getIntent().getExtras().getInt(EXTRA_FIELD_PROTESTVIDEOHEIGHT);


					// validate video size
					if (videoWidth != 0 && videoHeight != 0)
					{


						// +++ LAYOUT ITEMS


						// access views
						sloganView = (TextView) findViewById(R.id.tv_slogan);
						Utils.Fonts.setFontCustom(this, sloganView, getString(R.string.slogan_title_font));


						descriptionGroup = (LinearLayout) findViewById(R.id.ll_description_group);
						descriptionView = (TextView) findViewById(R.id.tv_description);


						userGroup = (LinearLayout) findViewById(R.id.ll_user_group);


                        // user image and name allows transition to filter user profile screen
                        userImageView = (SelfAdaptingImageView) findViewById(R.id.saiv_user_image);
						// The image and the username open the same profile screen. showUserDetails
						// shows a not-ready error until the creator has been loaded.
						userImageView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showUserDetails();
							}
						});


                        usernameView = (TextView) findViewById(R.id.tv_username);
						usernameView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								showUserDetails();
							}
						});



						userSupportersCountView = (TextView) findViewById(R.id.tv_supporters);


						whereWhenGroup = (LinearLayout) findViewById(R.id.ll_wherewhen_group);
						locationView = (TextView) findViewById(R.id.tv_location);


						// connect button click events


						// HATE BUTTON
						hateButton = (Button) findViewById(R.id.btn_hate);
						// The hate and love handlers mirror each other. The state flags and the
						// pressed look are set first, both buttons are disabled, and only a failed
						// request restores them. loveButton is assigned further down, but it is
						// only read when a click arrives, after onCreate has finished.
						hateButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{


								// if not observing yet - then observe :)
								if (!isObserving)
								{


									// Set before the request so that a tap during the round trip
									// sees isObserving and does nothing.
									isObserving = true;
									isHating = true;
									hateButton.setPressed(true);


                                    // disable buttons while making *hate* attempt
									hateButton.setEnabled(false);
									loveButton.setEnabled(false);


                                    // register user hatred status
									ParseUtils.hateProtest(protestId, new BLPCallback()
									{


										// After a successful vote the counts are re-read from the
										// server rather than changed locally. Both buttons stay
										// disabled, since the user now observes the protest.
										@Override
										public void onSuccess()
                                        {
                                            // refresh protest public object that holds public protest data
                                            protestPublic.fetchInBackground(new BLPCallback() {


                                                @Override
                                                public void onSuccess() {


                                                    // on success, refresh GUI with the new protest information
                                                    fillViewsWithProtestPublicData();


                                                }


                                                @Override
                                                public void onFailure(int errorCode) {


                                                    // Error code 1 is treated as a lost connection and
                                                    // gets the connection dialog with its configure and
                                                    // close buttons; any other code gets the generic
                                                    // error.
                                                    switch (errorCode) {
                                                        case 1:
                                                            // no internet connection


                                                            Utils.Dialogs.showConnectionError(ProtestDetailsActivity.this, getString(R.string.error_connection_failed_t), getString(R.string.error_connection_failed_m), getString(R.string.configure), getString(R.string.close));


                                                            break;


                                                        default:
                                                            // general error


                                                            Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.error_unknown_t), getString(R.string.error_unknown_m), getString(R.string.ok), null, null);


                                                            break;
                                                    }


                                                }
                                            });
                                        }


										@Override
										public void onFailure(int errorCode)
										{
											// hating protest attempt failed


                                            isObserving = false;
                                            // Rolling back all four pieces of state lets the user
                                            // try again with either button.
                                            isHating = false;
                                            hateButton.setEnabled(true);
                                            loveButton.setEnabled(true);
                                            hateButton.setPressed(false);


                                            // Same split on error code 1 as the refresh handler,
                                            // but here the generic case shows the hate-failed
                                            // message.
                                            switch (errorCode)
                                            {
                                                case 1:
                                                {
                                                    // no internet connection
                                                    Utils.Dialogs.showConnectionError(ProtestDetailsActivity.this, getString(R.string.error_connection_failed_t), getString(R.string.error_connection_failed_m), getString(R.string.configure), getString(R.string.close));
                                                    break;
                                                }
                                                default:
                                                {
                                                    // general error
                                                    Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_hate_failed_t), getString(R.string.activity_protest_details_error_hate_failed_m), getString(R.string.ok), null, null);
                                                    break;
                                                }
                                            }


										}
									});


								}


							}
						});


                        // LOVE BUTTON
                        loveButton = (Button) findViewById(R.id.btn_love);
						loveButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{


								// if not observing yet - then observe :)
								if (!isObserving)
								{


                                    // Mirror of the hate path, with isHating false and the love
                                    // button drawn as pressed.
                                    isObserving = true;
									isHating = false;
									loveButton.setPressed(true);


									// make buttons disabled
									hateButton.setEnabled(false);
									loveButton.setEnabled(false);


                                    // register user love status
                                    ParseUtils.loveProtest(protestId, new BLPCallback()
                                    {


                                        // Like the hate path, success refreshes protestPublic and
                                        // redraws the counts and date through
                                        // fillViewsWithProtestPublicData.
                                        @Override
                                        public void onSuccess()
                                        {
                                            // refresh what is actually in protestPublic
                                            protestPublic.fetchInBackground(new BLPCallback() {


                                                @Override
                                                public void onSuccess() {


                                                    // on success, refresh GUI with the new protest information
                                                    fillViewsWithProtestPublicData();


                                                }


                                                @Override
                                                public void onFailure(int errorCode) {


                                                    switch (errorCode) {
                                                        case 1:
                                                            // no internet connection


                                                            Utils.Dialogs.showConnectionError(ProtestDetailsActivity.this, getString(R.string.error_connection_failed_t), getString(R.string.error_connection_failed_m), getString(R.string.configure), getString(R.string.close));


                                                            break;


                                                        default:
                                                            // general error


                                                            Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.error_unknown_t), getString(R.string.error_unknown_m), getString(R.string.ok), null, null);


                                                            break;
                                                    }


                                                }
                                            });
                                        }


                                        @Override
                                        public void onFailure(int errorCode) {


                                            // This failure path also logs before undoing the
                                            // optimistic state and re-enabling both buttons.
                                            CustomLog.error(LOGTAG, "ParseUtils.loveProtest()", "> love failed!");
                                            isObserving = false;
                                            isHating = false;
                                            hateButton.setEnabled(true);
                                            loveButton.setEnabled(true);
                                            loveButton.setPressed(false);


                                            switch (errorCode) {
                                                case 1: {
                                                    // no internet connection
                                                    Utils.Dialogs.showConnectionError(ProtestDetailsActivity.this, getString(R.string.error_connection_failed_t), getString(R.string.error_connection_failed_m), getString(R.string.configure), getString(R.string.close));
                                                    break;
                                                }
                                                default: {
                                                    // general error
                                                    Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_hate_failed_t), getString(R.string.activity_protest_details_error_hate_failed_m), getString(R.string.ok), null, null);
                                                    break;
                                                }
                                            }
                                        }
                                    });
								}


							}
						});


                        // disalllow pressing buttons until checked with server whether user hated/love
                        hateButton.setEnabled(false);
                        // Both buttons start disabled, so no vote can be sent before the server
                        // says whether the user already observes the protest.
                        loveButton.setEnabled(false);


                        // check user status regarding current protest
                        ParseUtils.isUserObservingProtest(protestId, new BLPCallback()
                        {


                            @Override
                            public void onSuccess()
                            {
                                // The callback carries two Boolean params. result tells whether
                                // the user observes the protest, and loves tells which side; loves
                                // is only read when result is true.
                                if ((Boolean) getParam("result"))
                                {


                                    isObserving = true;


                                    // if loves
                                    if ((Boolean) getParam("loves"))
                                    {
                                        // if so then we definitely love the protest...
                                        isHating = false;
                                    }
                                    // otherwise we hate it
                                    else
                                    {
                                        // if so then we hate the protest...
                                        isHating = true;
                                    }


                                    // An observing user sees the chosen button drawn as pressed,
                                    // and both buttons stay disabled, so the vote cannot be
                                    // changed from this screen.
                                    if (isHating)
                                    {
                                        hateButton.setPressed(true);
                                        hateButton.setEnabled(false);
                                        loveButton.setEnabled(false);
                                    }
                                    else
                                    {
                                        hateButton.setEnabled(false);
                                        loveButton.setPressed(true);
                                        loveButton.setEnabled(false);
                                    }


                                }
                                else
                                {
                                    // Not observing: both buttons are enabled, and the click
                                    // handlers take over from here.
                                    isObserving = false;
                                    hateButton.setEnabled(true);
                                    loveButton.setEnabled(true);
                                }
                            }


                            @Override
                            public void onFailure(int errorCode)
                            {
                                // A failed check still enables voting and treats the user as not
                                // observing.
                                CustomLog.error(LOGTAG, "ParseUtils.isUserObservingProtest()", "> checking failed");
                                isObserving = false;
                                hateButton.setEnabled(true);
                                loveButton.setEnabled(true);
                            }
                        });


						postedOnView = (TextView) findViewById(R.id.tv_posted_on);


						// SHARE BUTTON
						shareButton = (Button) findViewById(R.id.btn_share);
						shareButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{


								// Share does nothing until the protest query has stored the
								// protest.
								if (protest != null)
								{
									share(protest.getString("slogan"), protest.getString("description"));
								}


							}
						});


						// REPORT BUTTON
						reportButton = (Button) findViewById(R.id.btn_report);
						reportButton.setOnClickListener(new View.OnClickListener()
						{
							// Blocking runs only after the user confirms: the runnable
							// actionOnReportProtestToBlockConfirmed is handed to the dialog
							// together with the activity's handler. Cancel passes null, so nothing
							// happens on that choice.
							@Override
							public void onClick(View v)
							{


								// set up yes/no question
								Utils.Dialogs.showYesNoQuestion(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_report_confirm_t), getString(R.string.activity_protest_details_report_confirm_m), getString(R.string.block), getString(R.string.cancel), handler, actionOnReportProtestToBlockConfirmed, null);


							}
						});


						// MAP BUTTON
						mapButton = (Button) findViewById(R.id.btn_map);
						mapButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{


								showProtestOnMap();


							}
						});


						// VIDEO VIEW
						videoLoading = (ImageView) findViewById(R.id.iv_video_loading);
						((AnimationDrawable) videoLoading.getDrawable()).start();
						// The animation started just above is stopped in the player's onPrepared
						// callback.
						videoTextureView = (TextureView) findViewById(R.id.tv_protest_video);
						// Registering this activity as listener is what later triggers
						// onSurfaceTextureAvailable, and with it player creation, sizing and
						// either playback or the download.
						videoTextureView.setSurfaceTextureListener(this);
						videoTextureView.setOpaque(false);
						// The rotation is matched in layout terms by giving the view swapped width
						// and height in onSurfaceTextureAvailable.
						videoTextureView.setRotation(90f);


						// last but not least: hide groups with data since the background thread is fetching them from the cloud
						descriptionGroup.setVisibility(View.INVISIBLE);
						userGroup.setVisibility(View.INVISIBLE);
						whereWhenGroup.setVisibility(View.INVISIBLE);


						// download protest data from the provider
						BLPQuery queryProtest = new BLPQuery("Protest");


						// The includes name the linked protestPublic, user and user.userPublic
						// objects that the success handler reads straight from the result with
						// getBLPObject and getBLPUser.
						queryProtest.whereEqualTo("objectId", protestId).addInclude("protestPublic").addInclude("user").addInclude("user.userPublic");
						queryProtest.getFirstInBackground(new BLPCallback()
						{
                            @Override
                            public void onSuccess()
                            {


                                // A null result is handled as a failed load and shows the same
                                // critical error as onFailure.
                                BLPObject protestPulledFromRepo = (BLPObject) getParam("result");


                                if (protestPulledFromRepo != null)
                                {


                                    // RETRIEVE ALL NEEDED REFERENCES


                                    // +++ protest


                                    // get the protest itself
                                    ProtestDetailsActivity.this.protest = protestPulledFromRepo;


                                    // display description
                                    descriptionGroup.setVisibility(View.VISIBLE);
                                    // protest must be assigned first, because
                                    // fillViewsWithProtestData reads the field directly.
                                    fillViewsWithProtestData();


                                    // +++ public protest data


                                    // access protest public data
                                    protestPublic = protest.getBLPObject("protestPublic");


                                    // fill views
                                    fillViewsWithProtestPublicData();


                                    // +++ user


                                    userGroup.setVisibility(View.VISIBLE);


                                    // gets user who created the protest
                                    protestUser = protest.getBLPUser("user");


                                    // gets public data about the user
                                    protestUserPublic = protestUser.getBLPObject("userPublic");


                                    // finally, once all the data needed has been gathered, fill views
                                    fillViewsWithProtestUserData();

                                }
                                else
                                {


                                    // show critical error otherwise
                                    Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_protest_loading_failed_t), getString(R.string.activity_protest_details_error_protest_loading_failed_m), getString(R.string.close));


                                }


                            }


                            // Any query failure, including a lost connection, ends in the same
                            // critical error.
                            @Override
                            public void onFailure(int errorCode)
                            {


                                Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_protest_loading_failed_t), getString(R.string.activity_protest_details_error_protest_loading_failed_m), getString(R.string.close));


                            }
                        });


					}
					else
					{


						// Reached when either video dimension is zero or absent.
						Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_no_videosize_t), getString(R.string.activity_protest_details_error_no_videosize_m), getString(R.string.ok));


					}


				}
				else
				{


					// Reached when the ID is present but the video URL is not.
					Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_no_videourl_t), getString(R.string.activity_protest_details_error_no_videourl_m), getString(R.string.ok));


				}


			}
			else
			{


				// Reached when the extras exist but carry no protest ID.
				Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_no_protest_t), getString(R.string.activity_protest_details_error_no_protest_m), getString(R.string.ok));


			}


		}
		else
		{


			// show with a *ok* button only that there is no protest provided with extras
			Utils.Dialogs.showCriticalError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_no_protest_t), getString(R.string.activity_protest_details_error_no_protest_m), getString(R.string.ok));


		}


	}


	// blocks the protest once the user confirmed the report
	private Runnable actionOnReportProtestToBlockConfirmed = new Runnable()
	{

        // Reports the protest by blocking it on the server. Both outcomes end in a dialog, and the
        // screen itself is left unchanged.
        @Override
        public void run()
        {


            ParseUtils.blockProtest(protestId, new BLPCallback()
            {

                @Override
                public void onSuccess()
                {
                    Utils.Dialogs.showInformation(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_reported_t), getString(R.string.activity_protest_details_reported_m), getString(R.string.ok));
                }


                @Override
                public void onFailure( int errorCode )
                {
                    Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.error_unknown_t), getString(R.string.error_unknown_m), getString(R.string.ok), null, null);
                }
            });
        }
	};


	/**
	 * Opens the map activity centered on the protest, passing the coordinates as the zoom_lat and
	 * zoom_lng extras. One error covers a protest that has not loaded yet, and another covers a
	 * protest with no location.
	 */
	public void showProtestOnMap()
	{


		if (protest != null)
		{


			BLPGeoPoint pgp = protest.getBLPGeoPoint("location");


			if (pgp != null)
			{


				// show map activity zoomed to the protest location
				Intent intent = new Intent(ProtestDetailsActivity.this, ProtestMapActivity.class);
				intent.putExtra("zoom_lat", pgp.getLatitude());
				intent.putExtra("zoom_lng", pgp.getLongitude());
				startActivity(intent);


			}
			else
			{


				// show an error with <ok> button
				Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_location_invalid_t), getString(R.string.activity_protest_details_error_location_invalid_m), getString(R.string.ok), null, null);


			}


		}
		else
		{


			// OK, we know we were too fast and checking was launched before a protest became ready; maybe we should encourage user to try again after a couple of moments?
			Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_protest_not_ready_t), getString(R.string.activity_protest_details_error_protest_not_ready_m), getString(R.string.ok), null, null);


		}


	}


	/**
	 * Passes the creator's object ID as the userId extra. protestUser is set only after the
	 * protest query succeeds, so an early tap shows the not-ready error.
	 */
	public void showUserDetails()
	{


		if (protestUser != null)
		{


			// launch user profile activity
			Intent intent = new Intent(ProtestDetailsActivity.this, UserProfileActivity.class);
			intent.putExtra("userId", protestUser.getObjectId());
			startActivity(intent);


		}
		else
		{


			// OK, we know we were too fast and checking was launched before the user became ready; maybe we should encourage user to try again after a couple of moments?
			Utils.Dialogs.showError(ProtestDetailsActivity.this, getString(R.string.activity_protest_details_error_user_not_ready_t), getString(R.string.activity_protest_details_error_user_not_ready_m), getString(R.string.ok), null, null);


		}


	}


	/**
	 * Creates the player when a surface already exists, for example when coming back after onStop
	 * released it. If the surface is not there yet, this only logs, and onSurfaceTextureAvailable
	 * creates the player later.
	 */
	@Override
	public void onStart()
	{


		CustomLog.debug(LOGTAG, ".onStart");
		super.onStart();


		prepareMediaPlayer();


	}


	/**
	 * Starts playback only if the player, its surface and the cached file are all present.
	 * Otherwise it does nothing, and playback starts from the surface or download callback
	 * instead.
	 */
	@Override
	public void onResume()
	{


		CustomLog.debug(LOGTAG, ".onResume");
		super.onResume();


		startPlayingVideo();


	}


	/**
	 * Builds a plain-text send intent. With title "Rally" and text "Now", the subject is "Rally -
	 * Now", and the body joins the see-this string, "Rally - Now", the description string and the
	 * link string with single spaces. A null or empty text drops the " - text" part. The method
	 * returns true on every path.
	 */
	private boolean share(String title, String text)
	{


		Intent shareIntent = new Intent(Intent.ACTION_SEND);


		shareIntent.setType("text/plain");


		shareIntent.putExtra(Intent.EXTRA_TITLE, title);


		if (text != null && text.isEmpty() == false)
		{
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " - " + text);
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fb_share_new_protest_see_this) + " " + title + " - " + text + " " + getString(R.string.fb_share_new_protest_descr) + " " + getString(R.string.fb_share_new_protest_link));
		}
		else
		{
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fb_share_new_protest_see_this) + " " + title + " " + getString(R.string.fb_share_new_protest_descr) + " " + getString(R.string.fb_share_new_protest_link));
		}


		startActivityForResult(shareIntent, 100);


		return true;


	}


	/**
	 * Expects protest to be set. The address of its location is resolved in the background by
	 * obtainAddress; a protest without a location shows the "location not found" text.
	 */
	public void fillViewsWithProtestData()
	{


		// grab data from repo
		final String slogan = protest.getString("slogan");
		final String description = protest.getString("description");
		// Whether a geopoint exists decides between resolving an address in the background and
		// showing the not-found text at once.
		BLPGeoPoint pgp = protest.getBLPGeoPoint("location");


		if (pgp != null)
		{


			// The Location object only carries the coordinates to GetAddressAT; the provider
			// string is just a label on it.
			Location protestLocation = new Location("gps");


			protestLocation.setLatitude(pgp.getLatitude());
			protestLocation.setLongitude(pgp.getLongitude());


			// The where/when group is made visible in the lookup's callbacks, not here.
			obtainAddress(protestLocation);


		}
		else
		{


			whereWhenGroup.setVisibility(View.VISIBLE);


			locationView.setText(getString(R.string.activity_protest_details_error_location_not_found));


		}


		sloganView.setText(slogan);


		// A null or empty description hides the whole group with GONE, so it takes no space in the
		// layout.
		if (description != null && !description.isEmpty())
		{


			descriptionView.setText(description);


		}
		else
		{


			descriptionGroup.setVisibility(View.GONE);


		}


	}


	/**
	 * Needs protestUser and protestUserPublic to be set. The avatar is cached under the creator's
	 * object ID in the image directory, so later screens for the same creator decode it from disk
	 * instead of downloading it again.
	 */
	public void fillViewsWithProtestUserData()
	{


		usernameView.setText(protestUser.getUsername());


		BLPFile pf = protestUser.getBLPFile("image");


		if (pf != null)
		{


			final File file = new File(FileManager.getInstance().getFileDir(ProtestDetailsActivity.this, Filetype.IMAGE), protestUser.getObjectId());


			// Not on disk: download it first, then register the file and decode it into the image
			// view inside the callback.
			if (!FileManager.getInstance().fileExists(file.getName(), Filetype.IMAGE))
			{


				DownloadFileAT dfat = new DownloadFileAT(pf.getUrl(), file, new BLPCallback()
				{


					@Override
					public void onSuccess()
					{


						// The download callback's result param is the File it wrote.
						File file = (File) getParam("result");


						FileManager.getInstance().addFile(file, Filetype.IMAGE);


						new DecodeImageAT(userImageView, file).execute();


					}


					@Override
					public void onFailure(int errorCode)
					{


						// A failed avatar download is only logged, and the image view keeps
						// whatever it showed before.
						CustomLog.error(LOGTAG, ".fillViewsWithProtestUserData()", "DownloadFileAT error: " + String.valueOf(errorCode));


					}
				});


				dfat.execute();


			}
			else
			{


				// Already on disk: the file is registered with FileManager again before it is
				// decoded.
				FileManager.getInstance().addFile(file, Filetype.IMAGE);


				new DecodeImageAT(userImageView, file).execute();


			}


		}


		// The creator's supporter count comes from the public user object, followed by a space.
		userSupportersCountView.setText(String.valueOf(protestUserPublic.getInt("supported")) + " ");


	}


	/**
	 * Runs after the protest query and again after each successful vote refresh, so the counts and
	 * date are overwritten every time. The dying icon is only ever set here, never reset, so once
	 * shown it stays for the life of this screen.
	 */
	public void fillViewsWithProtestPublicData()
	{


		boolean dying = protestPublic.getBoolean("dying");
		int hates = protestPublic.getInt("hates");
		// The supporter count is stored under loves and shown on the love button.
		int likes = protestPublic.getInt("loves");


		if (dying)
		{
			hateButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.hate_dying), null, null, null);
		}


		hateButton.setText(String.valueOf(hates) + " " + getString(R.string.activity_protest_details_opposed));
		loveButton.setText(String.valueOf(likes) + " " + getString(R.string.activity_protest_details_supported));


        // Formats the date in UTC with the default locale's date style, so near midnight it can
        // differ by a day from the device's local date.
        DateFormat df = DateFormat.getDateInstance();
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
		postedOnView.setText(df.format(protestPublic.getCreatedAt()));


	}


    /**
     * Stops the player only if it is playing. The next onResume resets it and prepares the file
     * again.
     */
    @Override
    public void onPause()
    {


        CustomLog.debug(LOGTAG, ".onPause");


        super.onPause();


        stopPlayingVideo();


    }


    /**
     * Releasing here pairs with creation in onStart or onSurfaceTextureAvailable. Afterwards the
     * player and its flag are both cleared, so either path can create a new one.
     */
    @Override
    public void onStop()
    {


        CustomLog.debug(LOGTAG, ".onStop");


        super.onStop();


        releaseMediaPlayer();


    }


    /**
     * Only the video download is tracked. The weak reference can already be empty if the task was
     * collected, and both download callbacks clear it when they finish.
     */
    @Override
    public void onDestroy()
    {


        CustomLog.debug(LOGTAG, ".onDestroy");


        super.onDestroy();


        if (downloadFileATRef != null)
        {


            DownloadFileAT dfat = downloadFileATRef.get();


            if (dfat != null)
            {


                dfat.cancel(true);
                downloadFileATRef = null;
            }
        }


    }


    /**
     * Creates the player and binds it to the current surface, but only when no player exists and a
     * surface is available. It sets no data source; startPlayingVideo does that. Example: onStart
     * running before the surface exists only logs, and onSurfaceTextureAvailable later calls in
     * again with a surface and creates the player.
     */
    private void prepareMediaPlayer()
    {


        CustomLog.debug(LOGTAG, ".prepareMediaPlayer()");


        if (!mediaPlayerPrepared && mediaPlayer == null)
        {


            if (surface == null)
            {


                CustomLog.debug(LOGTAG, ".prepareMediaPlayer()", "> no surface is available");


            }
            else
            {


                CustomLog.debug(LOGTAG, ".prepareMediaPlayer()", "> media player has not been created yet, create now!");


                mediaPlayer = new MediaPlayer();


                CustomLog.debug(LOGTAG, ".prepareMediaPlayer()", "> media player created");


                mediaPlayer.setSurface(surface);


                CustomLog.debug(LOGTAG, ".prepareMediaPlayer()", "> media player set with surface");


                mediaPlayerPrepared = true;


            }


        }
        else
        {


            CustomLog.debug(LOGTAG, ".prepareMediaPlayer()", "> media player has already been created!");


        }


    }


    /**
     * A second call finds the flag false and the field null, so it only logs.
     */
    private void releaseMediaPlayer()
    {


        CustomLog.debug(LOGTAG, ".releaseMediaPlayer()");


        if (mediaPlayerPrepared && mediaPlayer != null)
        {


            CustomLog.debug(LOGTAG, ".releaseMediaPlayer()", "> media player has not been released yet, release now!");


            mediaPlayer.release();


            CustomLog.debug(LOGTAG, ".releaseMediaPlayer()", "> media player released");


            mediaPlayer = null;
            mediaPlayerPrepared = false;


        }
        else
        {


            CustomLog.debug(LOGTAG, ".releaseMediaPlayer()", "> media player has already been released or not even created!");


        }


    }


    /**
     * Called from onResume, from onSurfaceTextureAvailable and after a download completes. The
     * player is reset first, so a player stopped by onPause takes the data source again.
     */
    private void startPlayingVideo()
    {


        // All three must hold: a player exists, the prepared flag is set, and the video is cached
        // under the protest ID. If any is missing this returns silently, and a later caller
        // retries.
        if (mediaPlayerPrepared && mediaPlayer != null && FileManager.getInstance().fileExists(protestId, Filetype.VIDEO))
        {


            try
            {


                // reset puts the player back into the idle state that setDataSource requires,
                // whether it is new, stopped or was prepared before.
                mediaPlayer.reset();


                mediaPlayer.setDataSource(ProtestDetailsActivity.this, Uri.fromFile(FileManager.getInstance().getFile(protestId, Filetype.VIDEO)));


                CustomLog.debug(LOGTAG, ".startPlayingVideo()", "> media player set with file to play");


                mediaPlayer.setLooping(true);


                // Preparation is asynchronous. This listener hides the loading animation and
                // starts looped playback once the player is ready.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {


                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer)
                    {


                        CustomLog.debug(LOGTAG, ".startPlayingVideo()", "> media player prepared");


                        videoLoading.setVisibility(View.INVISIBLE);


                        ((AnimationDrawable) videoLoading.getDrawable()).stop();


                        mediaPlayer.start();


                        CustomLog.debug(LOGTAG, ".startPlayingVideo()", "> video playing started");


                    }


                });


                // Returns at once; playback begins only in the onPrepared listener above.
                mediaPlayer.prepareAsync();


                CustomLog.debug(LOGTAG, ".startPlayingVideo()", "> media player prepare async");


            }
            catch (IllegalArgumentException e)
            {


                // Each setup failure is only logged, so the loading animation keeps running and no
                // video appears.
                CustomLog.debug(LOGTAG, ".startPlayingVideo()", e);


            }
            catch (SecurityException e)
            {


                CustomLog.debug(LOGTAG, ".startPlayingVideo()", e);


            }
            catch (IllegalStateException e)
            {


                CustomLog.debug(LOGTAG, ".startPlayingVideo()", e);


            }
            catch (IOException e)
            {


                CustomLog.debug(LOGTAG, ".startPlayingVideo()", e);


            }


        }


    }


    private void stopPlayingVideo()
    {


        // stop is called only while the player is actually playing.
        if (mediaPlayerPrepared && mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();


    }


    /**
     * Steps run in this order: wrap the texture in a Surface, create the player, size the frame
     * and the view, set the transform, and then play the cached file or start the download. The
     * player must exist before the download finishes, because the download callback starts
     * playback directly.
     */
    @Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {


        CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable", "> original view size: " + String.valueOf(width) + " x " + String.valueOf(height));


        // The Surface wraps the texture so MediaPlayer can render into it. It is released in
        // onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);


        prepareMediaPlayer();


        // The result lands in adjustedTextureViewWidth and adjustedTextureViewHeight.
        calculateTextureViewSize((float) width, (float) height);


        // ugly hack: apply the calculated size of frame layout hosting the TextureView and set proper size for the TextureView. This looks weird but
        // the only solution to set the aspect ratio of TextureView which has not been known at design time and it will show sane results
        ((FrameLayout) videoTextureView.getParent()).setLayoutParams(new LinearLayout.LayoutParams(adjustedTextureViewWidth, adjustedTextureViewHeight));


        // Width and height are swapped because the view is rotated. With an adjusted size of 1080
        // x 1440, the frame is 1080 wide and 1440 tall, and the TextureView is laid out 1440 wide
        // and 1080 tall, so after its 90 degree turn about its center it covers the frame.
        videoTextureView.setLayoutParams(new FrameLayout.LayoutParams(adjustedTextureViewHeight, adjustedTextureViewWidth, Gravity.CENTER));


        // we also have to request relayouting of the entire frame layout so the texture view presents itself correctly
        ((FrameLayout) videoTextureView.getParent()).requestLayout();


        CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable", "> requested layout refreshing after changing size of parent view");


        // The matrix works in the unrotated view's coordinates, so it gets the same swapped size
        // as the layout params.
        updateTextureViewSurfaceMatrix(adjustedTextureViewHeight, adjustedTextureViewWidth);


        // A cached video plays at once. Otherwise the download's success callback calls
        // startPlayingVideo once the file is stored.
        if (FileManager.getInstance().fileExists(protestId, Filetype.VIDEO))
        {


            CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable", "> video cached on disk, start playing");


            startPlayingVideo();


        }
        else
        {


            CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable", "> video NOT cached on disk, download it first");


            // download protest video to a local filesystem first
            downloadProtestVideoToFile();


            CustomLog.debug(LOGTAG, ".onSurfaceTextureAvailable", "> download protest video file in background for the further use");


        }


    }


    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the Surface made on
     * it is released here.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {


        // Clearing the field makes prepareMediaPlayer skip creation until a new surface arrives,
        // instead of binding a player to a released one.
        if (this.surface != null)
            this.surface.release();
        this.surface = null;


        return true;


    }


    /**
     * Only logged; a size change does not recompute the layout or the matrix.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {


        CustomLog.debug(LOGTAG, ".onSurfaceTextureSizeChanged()", "> view size: " + String.valueOf(width) + "x" + String.valueOf(height));


    }


    /**
     * Called for each new frame the texture receives, so this logs on every frame while the video
     * plays.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {


        CustomLog.debug(LOGTAG, ".onSurfaceTextureUpdated()");


    }


    /**
     * Keeps the view width and derives the height from the video's width-to-height ratio, which
     * suits a video shown turned by 90 degrees, since its width becomes the on-screen height.
     * Example: a view 1080 wide and a 640x480 video give a ratio of 1.333 and a height of 1440, so
     * the adjusted size is 1080 x 1440. The int casts truncate, so 1439.9 becomes 1439.
     */
    public void calculateTextureViewSize(float viewWidth, float viewHeight)
    {


        CustomLog.debug(LOGTAG, ".calculateTextureViewSize", "> view size: " + String.valueOf(viewWidth) + " x " + String.valueOf(viewHeight));


        float videoWidthF = videoWidth;
        float videoHeightF = videoHeight;


        CustomLog.debug(LOGTAG, ".calculateTextureViewSize", "> video size: " + String.valueOf(videoWidth) + " x " + String.valueOf(videoHeight));


        float videoRatio = videoWidthF / videoHeightF;


        float scaledViewWidth = viewWidth;
        float scaledViewHeight = viewWidth * videoRatio;


        adjustedTextureViewWidth = (int) scaledViewWidth;
        adjustedTextureViewHeight = (int) scaledViewHeight;


    }


    /**
     * A TextureView stretches its content to fill the view. The first two factors undo that
     * stretch back to the video's pixel size, and scaleXY then scales it up to fit. Example: a
     * view of 1440x1080 and a 640x480 video give factors 0.444 and 0.444 and ratios 2.25 and 2.25,
     * so the final scale is 1 on both axes.
     */
    public void updateTextureViewSurfaceMatrix(float viewWidth, float viewHeight)
    {


        CustomLog.debug(LOGTAG, ".updateTextureViewSurfaceMatrix", "> view size: " + String.valueOf(viewWidth) + "x" + String.valueOf(viewHeight));


        float videoWidthF = videoWidth;
        float videoHeightF = videoHeight;


        float scaleX = videoWidthF / viewWidth;
        float scaleY = videoHeightF / viewHeight;


        CustomLog.debug(LOGTAG, ".updateTextureViewSurfaceMatrix", "> scaleX scaleY: " + String.valueOf(scaleX) + " " + String.valueOf(scaleY));


        float ratioX = viewWidth / videoWidthF;
        float ratioY = viewHeight / videoHeightF;


        float scaleXY;


        // Taking the smaller ratio fits the whole frame inside the view on both axes, leaving bars
        // rather than cropping. Example: a view of 1000x1000 and a 500x250 video give factors 0.5
        // and 0.25 and ratios 2 and 4; scaleXY is 2, so the final scales are 1 and 0.5, and the
        // image fills the width and half the height.
        if (ratioX > ratioY)
            scaleXY = ratioY;
        else
            scaleXY = ratioX;


        CustomLog.debug(LOGTAG, ".updateTextureViewSurfaceMatrix", "> ratioX ratioY scaleXY: " + String.valueOf(ratioX) + " " + String.valueOf(ratioY) + " " + String.valueOf(scaleXY));


        Matrix matrix = new Matrix();
        // Scaling about the view's center keeps any bars evenly split on both sides.
        matrix.setScale(scaleX * scaleXY, scaleY * scaleXY, viewWidth / 2F, viewHeight / 2F);


        videoTextureView.setTransform(matrix);


    }


    /**
     * Stores the video in the video directory under the protest ID, the same name that
     * startPlayingVideo and onSurfaceTextureAvailable look up.
     */
    private void downloadProtestVideoToFile()
	{


		if (!FileManager.getInstance().fileExists(protestId, Filetype.VIDEO))
		{


			DownloadFileAT dfat = new DownloadFileAT(protestVideoURL, new File(FileManager.getInstance().getFileDir(ProtestDetailsActivity.this, Filetype.VIDEO), protestId), new BLPCallback()
			{
				@Override
				public void onSuccess()
				{


					CustomLog.debug(LOGTAG, ".downloadProtestVideoToFile().onSuccess()");


					// The reference is dropped so that onDestroy does not try to cancel a task
					// that has already finished.
					downloadFileATRef = null;


					File file = (File) getParam("result");


					// Registering the file comes before startPlayingVideo, which checks
					// FileManager.fileExists for this protest ID.
					FileManager.getInstance().addFile(file, Filetype.VIDEO);


					startPlayingVideo();


				}


				@Override
				public void onFailure(int errorCode)
				{


					CustomLog.error(LOGTAG, ".downloadProtestVideoToFile()", "DownloadFileAT error: " + String.valueOf(errorCode));


					// A failed download is only logged. The loading animation keeps running, and
					// nothing here retries.
					downloadFileATRef = null;


				}
			});


			// The weak reference lets onDestroy reach the task without this activity holding it
			// strongly.
			downloadFileATRef = new WeakReference<DownloadFileAT>(dfat);
			dfat.execute();


		}


	}


	/**
	 * Resolves the location to text in a background task, and both outcomes reveal the where/when
	 * group. Without a Geocoder nothing is started, so the group stays hidden.
	 */
	public void obtainAddress(Location protestLocation)
	{


		if (Geocoder.isPresent())
		{


			GetAddressAT gaat = new GetAddressAT(this, new Callback()
			{
				@Override
				public void onSuccess()
				{


					CustomLog.debug(LOGTAG, ".getAddress()", "> getting address succeeded");


					whereWhenGroup.setVisibility(View.VISIBLE);


					// The callback's result param holds the resolved address string.
					locationView.setText((String) getParam("result"));


				}


				@Override
				public void onFailure(int errorCode)
				{


					CustomLog.error(LOGTAG, ".getAddress()", "> getting address failed");


					whereWhenGroup.setVisibility(View.VISIBLE);


					// A failed lookup shows the same not-found text as a protest that has no
					// location.
					locationView.setText(getString(R.string.activity_protest_details_error_location_not_found));


				}
			});


			gaat.execute(protestLocation);


		}


	}


}
