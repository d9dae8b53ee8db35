/*
 * Final step of creating a protest: it reads the slogan, description, coordinates and an image URL
 * from the extras and checks that the recorded video file exists before wiring three buttons.
 * Facebook sharing shows a waiting dialog and opens a feed dialog; every outcome, including the
 * FacebookActivity pending-call callbacks, ends in postShareCreatedProtestFB, which hides the
 * dialog and re-enables the button only on failure. The generic share button builds one targeted
 * text/plain ACTION_SEND intent per app that accepts one and offers them in a chooser. Done
 * deletes the recorded video and finishes. Any missing input shows an error dialog whose close
 * runnable finishes the activity.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseFragmentActivity;
import co.pellevik.protest.activity.base.FacebookActivity;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.utils.Utils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

public final class CreateProtestFourthActivity extends FacebookActivity {

	/**
	 * Key for the image URL extra; the other fields use CreateProtestFirstActivity's keys.
	 */
	protected static final String EXTRA_FIELD_IMAGEURL = "imageUrl";
	
	/**
	 * Request code for the share chooser; onActivityResult only logs and passes the result on to
	 * the superclass, so nothing here reacts to it.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
	private final String LOGTAG = "CreateProtestFourthActivity";
	private String slogan;
	private String description;
	/**
	 * These stay 0 if there are no extras, and getDouble also yields 0.0 when a key is missing.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private String imageUrl;
	/**
	 * The buttons are assigned only when every check in onCreate passes; otherwise they stay null.
	 */
	private Button doneButton;
	private Button shareFacebookButton;
	private Button shareButton;
	
	/**
	 * The handler and runnable are passed to each error dialog so that closing it finishes the
	 * activity; every failed check reuses this one runnable.
	 */
	private Handler handler = new Handler();
	private Runnable onErrorCloseRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_protest_fourth);
		setActionbar(BaseFragmentActivity.ActionBarType.SIMPLE, getString(R.string.create_protest_fourth_actionbar_t));

		// The checks run in order: extras, slogan, image URL, then the video file named
		// Config.RECORDED_PROTEST_STD_NAME. The first failure shows the generic error, and the
		// buttons are never wired.
		if (getIntent().getExtras() != null) {
			slogan = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN);
			description = getIntent().getExtras().getString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION);
			latitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE);
			longitude = getIntent().getExtras().getDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE);
			imageUrl = getIntent().getExtras().getString(CreateProtestFourthActivity.EXTRA_FIELD_IMAGEURL);

			if (slogan == null) {
				CustomLog.error(LOGTAG, ".onCreate", "> Failed: no slogan received!");
				Utils.Dialogs.showError(this,
					getString(R.string.error_unknown_t),
					getString(R.string.error_unknown_m),
					getString(R.string.close),
					handler, onErrorCloseRunnable);
			} else if (imageUrl == null) {
				CustomLog.error(LOGTAG, ".onCreate", "> Failed: no image url received!");
				Utils.Dialogs.showError(this,
					getString(R.string.error_unknown_t),
					getString(R.string.error_unknown_m),
					getString(R.string.close),
					handler, onErrorCloseRunnable);
			} else if (!FileManager.getInstance().fileExists(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO)) {
				CustomLog.error(LOGTAG, ".onCreate", "> Failed: no video recorded (no file)!");
				Utils.Dialogs.showError(this,
					getString(R.string.error_unknown_t),
					getString(R.string.error_unknown_m),
					getString(R.string.close),
					handler, onErrorCloseRunnable);
			} else {
				doneButton = (Button) findViewById(R.id.btn_done);
				shareFacebookButton = (Button) findViewById(R.id.btn_share_fb);
				shareButton = (Button) findViewById(R.id.btn_share);

				shareFacebookButton.setEnabled(true);
				shareButton.setEnabled(true);

				shareFacebookButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The waiting dialog stays up and the button stays disabled until
						// postShareCreatedProtestFB decides the outcome.
						showWaitingDialog(
							getString(R.string.activity_create_protest_fourth_sharing_t),
							getString(R.string.activity_create_protest_fourth_sharing_m)
						);
						shareFacebookButton.setEnabled(false);
						shareCreatedProtestFB();
					}
				});
				
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override public void onClick(View view) {
						shareCreatedProtest();
					}
				});
				
				doneButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Done discards the recorded video before closing, so no later step can
						// share it.
						FileManager.getInstance().deleteFile(Config.RECORDED_PROTEST_STD_NAME, Filetype.VIDEO);
						finish();
					}
				});
			}
		} else {
			CustomLog.error(LOGTAG, ".onCreate", "> Failed: no extras received!");
			Utils.Dialogs.showError(this,
				getString(R.string.error_unknown_t),
				getString(R.string.error_unknown_m),
				getString(R.string.close),
				handler, onErrorCloseRunnable);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CustomLog.debug(LOGTAG, ".onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Single entry point for Facebook sharing; onFacebookPermissionsUpdated calls it again, so a
	 * share is retried once permissions change.
	 */
	public void shareCreatedProtestFB() {
		shareCreatedProtestFB_FeedDialog();
	}
	
	@Override
	protected void onFacebookPermissionsUpdated() {
		CustomLog.debug(LOGTAG, ".onFacebookPermissionsUpdated");
		shareCreatedProtestFB();
	}
	
	@Override
	protected void onFacebookPendingCallSuccess(FacebookDialog.PendingCall pendingCall, Bundle data) {
		CustomLog.debug(LOGTAG, ".onFacebookPendingCallSuccess()");
		postShareCreatedProtestFB(true);
	}

	@Override
	protected void onFacebookPendingCallFailure(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		CustomLog.debug(LOGTAG, ".onFacebookPendingCallFailure()");
		postShareCreatedProtestFB(false);
	}

	@SuppressWarnings("deprecation")
	private void shareCreatedProtestFB_FeedDialog() {
		/*
		 * Prepare parameters Bundle.
		 */
		Bundle params = new Bundle();

		// The post name joins slogan and description with a dash: "Save the park" and "Sunday
		// noon" give "Save the park - Sunday noon". A null or empty description leaves just the
		// slogan.
		if (description != null && !description.isEmpty()) {
		    params.putString("name", slogan + " - " + description);
		} else {
		    params.putString("name", slogan);
		}
		params.putString("picture", imageUrl);
		params.putString("link", getString(R.string.fb_share_new_protest_link));

		/*
		 * Build FeedDialog with OnCompleteListener.
		 */
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
		    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if (error == null) {
					    // The story counts as posted only if a post id came back.
					    String postId = values.getString("post_id");
					    if (postId != null) {
					    	postShareCreatedProtestFB(true);
					    } else {
					    	postShareCreatedProtestFB(false);
					    }
					} else if (error instanceof FacebookOperationCanceledException) {
					    // User clicked the "x" button.
						postShareCreatedProtestFB(false);
					} else {
					    // Generic, ex: network error.
						postShareCreatedProtestFB(false);
					}
			    }
			}).build();

		feedDialog.show();
	}
	
	/**
	 * Hides the waiting dialog on every outcome. Success leaves the button disabled, and failure
	 * enables it again so the user can retry, then shows an error.
	 */
	protected void postShareCreatedProtestFB(boolean success) {
		hideWaitingDialog();
		if (success) {
			shareFacebookButton.setEnabled(false);
		} else {
			shareFacebookButton.setEnabled(true);
			Utils.Dialogs.showError(
				this,
				getString(R.string.activity_create_protest_fourth_share_fb_failed_t),
				getString(R.string.activity_create_protest_fourth_share_fb_failed_m),
				getString(R.string.ok),
				null, null);
		}
	}
	
	/**
	 * Asks the package manager for every activity that accepts a text/plain ACTION_SEND and builds
	 * one intent per result, each pinned to that app's package with setPackage.
	 */
	public void shareCreatedProtest() {
		
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
		// When no app matches, nothing happens and no chooser is shown.
		if (!resInfo.isEmpty()){
		    
		    for (ResolveInfo info : resInfo) {
		    	
		    	Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		        targetedShare.setType("text/plain");
		        targetedShare.putExtra(android.content.Intent.EXTRA_TITLE, slogan);
		        
			    // The text joins the created phrase, the slogan (plus " - " and the description
			    // when there is one), the description string and the link, separated by spaces.
			    if (description != null && !description.isEmpty()) {
				    targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, slogan+" - "+description);
				    targetedShare.putExtra(android.content.Intent.EXTRA_TEXT,
				    	getString(R.string.fb_share_new_protest_i_created)+" "+slogan+" - "+description+" "+getString(R.string.fb_share_new_protest_descr)+" "+getString(R.string.fb_share_new_protest_link));
				} else {
					targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, slogan);
				    targetedShare.putExtra(android.content.Intent.EXTRA_TEXT,
					    getString(R.string.fb_share_new_protest_i_created)+" "+slogan+" "+getString(R.string.fb_share_new_protest_descr)+" "+getString(R.string.fb_share_new_protest_link));
				}
	
		        targetedShare.setPackage(info.activityInfo.packageName);
		        targetedShareIntents.add(targetedShare);
		    }

		    if (targetedShareIntents.size() == 0) {
		    	for (ResolveInfo info : resInfo) {
			    	
			    	Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
			        targetedShare.setType("text/plain");
			        targetedShare.putExtra(android.content.Intent.EXTRA_TITLE, slogan);
			        
				    if (description != null && !description.isEmpty()) {
					    targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, slogan+" - "+description);
					    targetedShare.putExtra(android.content.Intent.EXTRA_TEXT,
					    	getString(R.string.fb_share_new_protest_i_created)+" "+slogan+" - "+description+" "+getString(R.string.fb_share_new_protest_descr)+" "+getString(R.string.fb_share_new_protest_link));
					} else {
						targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, slogan);
					    targetedShare.putExtra(android.content.Intent.EXTRA_TEXT,
						    getString(R.string.fb_share_new_protest_i_created)+" "+slogan+" "+getString(R.string.fb_share_new_protest_descr)+" "+getString(R.string.fb_share_new_protest_link));
					}
		
			        targetedShare.setPackage(info.activityInfo.packageName);
			        targetedShareIntents.add(targetedShare);
			    }
		    }
		    
		    // The first targeted intent becomes the chooser's main intent and the rest go in
		    // EXTRA_INITIAL_INTENTS, so each app appears once: three apps give one main intent
		    // plus two initial intents. The slogan serves as the chooser's title.
		    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), slogan);
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		    
	        // Started for a result with REAUTH_ACTIVITY_CODE, which onActivityResult only logs and
	        // forwards to the superclass.
	        startActivityForResult(chooserIntent, REAUTH_ACTIVITY_CODE);
		}
	}
}
