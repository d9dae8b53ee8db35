/*
 * Shows the logged-in user's profile and lets them edit it in place. onCreate wires the views and
 * buttons. The first onResume fetches the current user, then its userPublic object, then fills
 * either the read-only views or the edit fields, choosing edit mode when ParseUtils reports the
 * data incomplete. showViewsForMode swaps the two sets of views and records actualMode, which
 * edit, save and finish check before acting. A picked photo is decoded and written to a file by
 * ChangeUserImageAT, and save uploads that path with the other fields; save changes the current
 * user in place and restores the oldUser snapshot if the update fails.
 */
package co.pellevik.protest.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.parse.at.DownloadFileAT;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.at.DecodeImageAT;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.utils.Utils.Dialogs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class MyProfileActivity extends BaseActivity {

	/**
	 * Simple class name, used as the tag for every CustomLog call here.
	 */
	private final String LOGTAG = MyProfileActivity.class.getSimpleName();
	/**
	 * Guards the one-time profile download in onResume.
	 */
	private boolean wasCreated = false;
	/**
	 * Written only by showViewsForMode and read by edit, save and finish to decide whether they
	 * act.
	 */
	private int actualMode = MODE_VIEWING;

	private static final int TASK_NONE = 0;
	private static final int TASK_LOADING = 0;
	private int currentTask = TASK_NONE;

	private ImageButton editButton, saveButton;
	private ImageView imageView;
	private ImageButton imageEditButton;
	private TextView joinedView, supportedView, supportingsView, protestsView;
	private TextView usernameView, ageView, genderView, locationView, emailView;
	private EditText usernameEditView, ageEditView, locationEditView, emailEditView;
	private Button genderEditButton;
	/**
	 * Empty means no new photo is waiting. ChangeUserImageAT fills it after writing the file, and
	 * save consumes and clears it.
	 */
	private String userImagePath = "";
	private View viewsContainer;
	/**
	 * Snapshot of the user's fields taken in save just before they are overwritten, read back by
	 * both failure callbacks to undo the change.
	 */
	private BLPUser oldUser;
	/**
	 * Set only after the user fetch in onResume succeeds; prepareViewsOfViewingMode reads its
	 * counters, so it must not run before that.
	 */
	private BLPObject userPublic;

	// modes
	private static final int MODE_VIEWING = 0;

	private static final int MODE_EDITING = 1;

	/**
	 * Request code passed to the photo picker and matched again in onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);

		// When no user is logged in, only LoginActivity is started; none of the views below are
		// looked up or given listeners.
		if (!BLParse.isUserLoggedIn()) {
			// if user isn't login show now login activity
			Intent intent = new Intent(MyProfileActivity.this, LoginActivity.class);
			startActivity(intent);
		} else {
			// set action bar options
			setActionbar(ActionBarType.MENU, getString(R.string.my_profile_actionbar_t));
			setupPopupMenu(true, false, false, true, true);
			// get xml elements
			setContentView(R.layout.activity_my_profile);
			Button logoutButton = (Button) findViewById(R.id.btn_logout);
			// Logs out, then removes this screen from history before opening the login screen.
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ParseUtils.logoutUser();
					removeThisFromHistory();
					Intent intent = new Intent(MyProfileActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			});
			viewsContainer = findViewById(R.id.sv_container);
			joinedView = (TextView) findViewById(R.id.tv_user_join_date);
			// user data
			usernameView = (TextView) findViewById(R.id.tv_username);
			usernameEditView = (EditText) findViewById(R.id.et_username_edit);
			ageView = (TextView) findViewById(R.id.tv_age);
			ageEditView = (EditText) findViewById(R.id.et_age_edit);
			genderView = (TextView) findViewById(R.id.tv_gender);
			genderEditButton = (Button) findViewById(R.id.btn_gender_edit);
			// Toggles between the two gender strings. Text equal to the male string becomes
			// female; anything else, including an empty label, becomes male. save turns this label
			// back into the boolean.
			genderEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String actualGender = MyProfileActivity.this.genderEditButton.getText().toString();
					String genderMale = getResources().getString(R.string.gender_male);
					String genderFemale = getResources().getString(R.string.gender_female);
					if (actualGender.compareTo(genderMale) == 0) {
						MyProfileActivity.this.genderEditButton.setText(genderFemale);
					} else {
						MyProfileActivity.this.genderEditButton.setText(genderMale);
					}
				}
			});
			locationView = (TextView) findViewById(R.id.tv_location);
			locationEditView = (EditText) findViewById(R.id.et_location_edit);
			emailView = (TextView) findViewById(R.id.tv_email);
			emailEditView = (EditText) findViewById(R.id.et_email_edit);
			imageView = (ImageView) findViewById(R.id.iv_user_image);
			// Placeholder kept until prepareViewsOfViewingMode decodes a cached or downloaded
			// image over it.
			imageView.setImageResource(R.drawable.user_profile_image);
			// image edit button (pick image)
			imageEditButton = (ImageButton) findViewById(R.id.ib_user_image_edit);
			imageEditButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picked image comes back in onActivityResult under SELECT_PHOTO.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, SELECT_PHOTO);
				}
			});

			// statistics data
			protestsView = (TextView) findViewById(R.id.tv_protests);
			supportedView = (TextView) findViewById(R.id.tv_supported);
			supportingsView = (TextView) findViewById(R.id.tv_supporting);
			// edit controls
			editButton = (ImageButton) findViewById(R.id.ib_edit);
			saveButton = (ImageButton) findViewById(R.id.ib_save);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit();
				}
			});
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			});
			// change password (redirect to remind password activity)
			TextView changePasswordView = (TextView) findViewById(R.id.tv_change_password);
			changePasswordView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyProfileActivity.this, RemindPasswordActivity.class);
					startActivity(intent);
				}
			});
			// show views in default mode - viewing
			showViewsForMode(MODE_VIEWING);
		}
	}

	@Override
	public void onStart() {
		CustomLog.debug(LOGTAG, ".onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		CustomLog.debug(LOGTAG, ".onResume");
		super.onResume();
		// do while in first run
		if (wasCreated == false) {
			// Set before the fetch starts, so later resumes, such as returning from the photo
			// picker or the password screen, never refetch and overwrite fields being edited.
			wasCreated = true;
			// hide everything 'cause when available internet connection, data
			// can be switched
			editButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
			viewsContainer.setVisibility(View.INVISIBLE);
			showWaitingDialog(getString(R.string.activity_my_profile_downloading_userdata_t),
					getString(R.string.activity_my_profile_downloading_userdata_m));
			// Load the current user, we need email
			BLParse.getCurrentUser().fetchInBackground(new BLPCallback() {

				@Override
				public void onSuccess() {
					// The pointer comes from the freshly fetched user, so this second fetch can
					// only start here. It loads the protests, supported and supporting counters
					// that prepareViewsOfViewingMode reads.
					userPublic = BLParse.getCurrentUser().getBLPObject("userPublic");
					// Load user public, we need protests - supporting -
					// supported
					userPublic.fetchInBackground(new BLPCallback() {
						@Override
						public void onSuccess() {
							// check what user has data. if user don't have
							// e-mail or age we show edit mode
							if (!ParseUtils.isCurrentUserDataComplete()) {
								prepareViewsOfEditingMode();
								showViewsForMode(MODE_EDITING);
							} else {
								prepareViewsOfViewingMode();
								showViewsForMode(MODE_VIEWING);
							}
							hideWaitingDialog();
							// The container becomes visible only after its views have been filled
							// for the chosen mode.
							viewsContainer.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFailure(int errorCode) {
							// hide progressdialog
							hideWaitingDialog();
							// On failure the container is still shown, with whatever the views
							// already hold. The switch has only a default case, so every error
							// code gets the same critical-error dialog.
							viewsContainer.setVisibility(View.VISIBLE);
							switch (errorCode) {
							default:
								Dialogs.showCriticalError(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_unknown_t),
										getString(R.string.activity_my_profile_error_unknown_m),
										getString(R.string.ok));
							}
						}
					});
				}

				@Override
				public void onFailure(int errorCode) {
					// hide progressdialog
					hideWaitingDialog();
					// Same handling as the inner failure: the container is shown and any code
					// leads to the single critical-error dialog.
					viewsContainer.setVisibility(View.VISIBLE);
					switch (errorCode) {
					default:
						Dialogs.showCriticalError(MyProfileActivity.this,
								getString(R.string.activity_my_profile_error_unknown_t),
								getString(R.string.activity_my_profile_error_unknown_m), getString(R.string.ok));
					}
				}
			});

		}
	}

	/**
	 * Show main views / fields depend on mode
	 */
	public void showViewsForMode(int mode) {
		// Any value other than the two modes falls back to viewing; for example, 5 is treated as
		// MODE_VIEWING.
		if ((mode != MODE_EDITING) && (mode != MODE_VIEWING)) {
			mode = MODE_VIEWING;
		}
		switch (mode) {
		case MODE_VIEWING:
			imageEditButton.setVisibility(View.GONE);
			usernameView.setVisibility(View.VISIBLE);
			ageView.setVisibility(View.VISIBLE);
			genderView.setVisibility(View.VISIBLE);
			locationView.setVisibility(View.VISIBLE);
			emailView.setVisibility(View.VISIBLE);

			usernameEditView.setVisibility(View.GONE);
			ageEditView.setVisibility(View.GONE);
			genderEditButton.setVisibility(View.GONE);
			locationEditView.setVisibility(View.GONE);
			emailEditView.setVisibility(View.GONE);

			editButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			break;
		case MODE_EDITING:
			imageEditButton.setVisibility(View.VISIBLE);
			usernameView.setVisibility(View.GONE);
			ageView.setVisibility(View.GONE);
			genderView.setVisibility(View.GONE);
			locationView.setVisibility(View.GONE);
			emailView.setVisibility(View.GONE);

			usernameEditView.setVisibility(View.VISIBLE);
			ageEditView.setVisibility(View.VISIBLE);
			genderEditButton.setVisibility(View.VISIBLE);
			locationEditView.setVisibility(View.VISIBLE);
			emailEditView.setVisibility(View.VISIBLE);

			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			break;
		}
		// Recorded after the views are switched, so the stored mode always matches what is on
		// screen.
		actualMode = mode;
	}

	/**
	 * set visible data in view mode
	 */
	public void prepareViewsOfViewingMode() {
		// get current user
		BLPUser user = BLParse.getCurrentUser();
		// fetch values from parse to fields
		String username = user.getUsername();
		int age = user.getInt("age");
		boolean gender = user.getBoolean("gender");
		String location = user.getString("location");
		String email = user.getEmail();
		Date createdAt = user.getCreatedAt();
		int createdProtests = userPublic.getInt("protests");
		int supportedUsers = userPublic.getInt("supported");
		int supportingUsers = userPublic.getInt("supporting");

		// FETCHED FROM PARSE
		DateFormat df = DateFormat.getDateInstance();
		// Formatting in UTC rather than the device zone means the join date shown is the UTC
		// calendar day, which can differ by one near midnight.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		joinedView.setText(getString(R.string.activity_my_profile_joined) + " " + df.format(createdAt));

		usernameView.setText(username);

		ageView.setText(String.valueOf(age));
		if (gender) {
			genderView.setText(getString(R.string.gender_male));
		} else {
			genderView.setText(getString(R.string.gender_female));
		}
		// A null location or email leaves the view's current text in place instead of clearing it.
		if (location != null) {
			locationView.setText(location);
		}
		if (email != null) {
			emailView.setText(email);
		}
		protestsView.setText(String.valueOf(createdProtests));
		supportedView.setText(String.valueOf(supportedUsers));
		supportingsView.setText(String.valueOf(supportingUsers));
		// download and set image if exists
		BLPFile pf = user.getBLPFile("image");
		if (pf != null) {
			// The cache file is named by the user's object id inside the image directory. save
			// deletes this same name after an image upload, so the next call here downloads the
			// new image.
			File file = new File(FileManager.getInstance().getFileDir(MyProfileActivity.this, Filetype.IMAGE),
					user.getObjectId());
			// check if file exists - if exists load file instead of download
			if (FileManager.getInstance().fileExists(file.getName(), Filetype.IMAGE)) {
				// A cached copy is decoded straight from disk, so no network request is made.
				DecodeImageAT dit = new DecodeImageAT(imageView, file);
				dit.execute();
			} else {
				// start download image
				DownloadFileAT dfat = new DownloadFileAT(pf.getUrl(), file, new BLPCallback() {
					@Override
					public void onSuccess() {
						// The downloaded file arrives as the callback's "result" param.
						// Registering it with FileManager lets the next fileExists check find it.
						File file = (File) getParam("result");
						FileManager.getInstance().addFile(file, Filetype.IMAGE);
						DecodeImageAT dit = new DecodeImageAT(imageView, file);
						dit.execute();
					}

					@Override
					public void onFailure(int errorCode) {
						CustomLog.error(LOGTAG, ".fillViewsWithProtestUserData()",
								"DownloadFileAT error: " + String.valueOf(errorCode));
					}
				});
				dfat.execute();
			}
		}
	}

	/**
	 * Set visible data in edit mode
	 */
	public void prepareViewsOfEditingMode() {
		// get current user
		BLPUser user = BLParse.getCurrentUser();
		// fetch values from parse to fields
		String username = user.getUsername();
		String email = user.getEmail();
		int age = user.getInt("age");
		boolean gender = user.getBoolean("gender");
		String location = user.getString("location");
		// set in fields editable vars
		usernameEditView.setText(username);
		// Age is shown as its integer text, the same form save parses back.
		ageEditView.setText(String.valueOf(age));
		// true maps to the male string, matching the toggle button and the comparison save makes.
		if (gender) {
			genderEditButton.setText(getString(R.string.gender_male));
		} else {
			genderEditButton.setText(getString(R.string.gender_female));
		}
		if (location != null) {
			locationEditView.setText(location);
		}
		if (email != null) {
			emailEditView.setText(email);
		}
	}

	/**
	 * Show edit-mode views, handle edit click callback
	 */
	public void edit() {
		// check if actually we are in viewing mode and change user to editable
		if (actualMode == MODE_VIEWING) {
			// show progress dialog
			showWaitingDialog(getString(R.string.activity_my_profile_loading_userdata_t),
					getString(R.string.activity_my_profile_loading_userdata_m));
			// Runs only from viewing mode. Username, email, age and gender are refilled from the
			// current user each time, replacing text left over from an earlier edit.
			prepareViewsOfEditingMode();
			showViewsForMode(MODE_EDITING);
			// hide progress dialog
			hideWaitingDialog();
		}
	}

	/**
	 * Try save user data
	 */
	public void save() {
		// check if actually we edit data
		if (actualMode == MODE_EDITING) {
			// show progress dialog
			showWaitingDialog(getString(R.string.activity_my_profile_saving_userdata_t),
					getString(R.string.activity_my_profile_saving_userdata_m));
			// get values from edit fields
			final String username = usernameEditView.getText().toString();
			final String email = emailEditView.getText().toString();
			final String ageTxt = ageEditView.getText().toString();
			String genderTxt = genderEditButton.getText().toString();
			final String location = locationEditView.getText().toString();
			int age;
			try {
				// Age text that is not an integer, including an empty field, becomes 0 and is
				// saved as 0 rather than rejected.
				age = Integer.parseInt(ageTxt);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				age = 0;
			}
			// check if user inserts username and a valid email
			if (username == null || username.isEmpty() || email == null || email.isEmpty()
					|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				// show information to user
				hideWaitingDialog();
				// On invalid input nothing on the user has been changed yet, and the screen stays
				// in edit mode with the typed text.
				Dialogs.showInformation(MyProfileActivity.this,
						getString(R.string.activity_my_profile_error_data_not_set_t),
						getString(R.string.activity_my_profile_error_data_not_set_m), getString(R.string.ok));
			} else {
				final BLPUser user = BLParse.getCurrentUser();
				// The snapshot is taken from the current user before any setter below runs, so it
				// holds the last saved values.
				oldUser = ParseUtils.createUserTemplate(user.getUsername(), "", user.getEmail());
				
				oldUser.put("age", user.getInt("age"));
				oldUser.put("gender", user.getBoolean("gender"));
				if (user.getString("location") != null) {
					oldUser.put("location", user.getString("location"));
				}
				// set new values
				user.setUsername(username);
				user.setEmail(email);
				user.put("age", age);
				// Only an exact match with the male string gives true; any other label saves
				// false.
				if (genderTxt.compareTo(getString(R.string.gender_male)) == 0) {
					user.put("gender", true);
				} else {
					user.put("gender", false);
				}
				// Location is always written, so an empty field stores an empty string.
				user.put("location", location);
				// update user
				if (userImagePath != null && !userImagePath.isEmpty()) {
					// The path is copied and the field cleared before the upload. A later save
					// without picking a new photo therefore takes the saveInBackground branch.
					String uip = userImagePath;
					userImagePath = "";
					ParseUtils.updateUserWithImage(user, new File(uip), new BLPCallback() {
						@Override
						public void onSuccess() {
							// the cached copy holds the old image: drop it so the new one is downloaded
							FileManager.getInstance().deleteFile(BLParse.getCurrentUser().getObjectId(), Filetype.IMAGE);
							// The views are refilled from the updated user before switching back
							// to viewing mode.
							prepareViewsOfViewingMode();
							showViewsForMode(MODE_VIEWING);
							// hide progress dialog
							hideWaitingDialog();
						}

						@Override
						public void onFailure(int errorCode) {
							// restore old user
							BLPUser user = BLParse.getCurrentUser();
							// Puts the snapshot values back on the current user, since the fields
							// above were already overwritten in place.
							user.setUsername(oldUser.getUsername());
							user.setEmail(oldUser.getEmail());

							user.put("age", oldUser.getInt("age"));
							user.put("gender", oldUser.getBoolean("gender"));
							if (oldUser.getString("location") != null) {
								user.put("location", oldUser.getString("location"));
							}
							// hide progress dialog
							hideWaitingDialog();
							// Codes not listed here show no dialog; the edit views stay on screen
							// with the user's input.
							switch (errorCode) {
							case ParseUtils.ERROR_CONNECTION:
								Dialogs.showConnectionError(MyProfileActivity.this,
										getString(R.string.error_connection_failed_t),
										getString(R.string.error_connection_failed_m), getString(R.string.configure),
										getString(R.string.close));
								break;
							case ParseUtils.ERROR_UNKNOWN:
								Dialogs.showInformation(MyProfileActivity.this, getString(R.string.error_unknown_t),
										getString(R.string.error_unknown_m), getString(R.string.ok));
								break;
							case ParseUtils.ERROR_USERUPDATE_EMAIL_TAKEN:
								Dialogs.showInformation(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_email_taken_t),
										getString(R.string.activity_my_profile_error_email_taken_m),
										getString(R.string.ok));
								break;
							case ParseUtils.ERROR_USERUPDATE_USERNAME_TAKEN:
								Dialogs.showInformation(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_username_taken_t),
										getString(R.string.activity_my_profile_error_username_taken_m),
										getString(R.string.ok));
								break;
							case ParseUtils.ERROR_FILE:
								Dialogs.showInformation(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_cannot_open_file_t),
										getString(R.string.activity_my_profile_error_cannot_open_file_m),
										getString(R.string.ok));
								break;
							}
						}
					});
				} else {
					// Without a new photo, only the changed fields are saved.
					user.saveInBackground(new BLPCallback() {
						@Override
						public void onSuccess() {
							// got to view mode
							prepareViewsOfViewingMode();
							showViewsForMode(MODE_VIEWING);
							// hide progress dialog
							hideWaitingDialog();
						}

						@Override
						public void onFailure(int errorCode) {
							// restore old user
							BLPUser user = BLParse.getCurrentUser();
							user.setUsername(oldUser.getUsername());
							user.setEmail(oldUser.getEmail());

							user.put("age", oldUser.getInt("age"));
							user.put("gender", oldUser.getBoolean("gender"));
							if (oldUser.getString("location") != null) {
								user.put("location", oldUser.getString("location"));
							}
							// hide progress dialog
							hideWaitingDialog();
							// Same mapping as the image branch, plus Parse's own codes that
							// saveInBackground reports: 100 connection, 203 email taken, 202
							// username taken.
							switch (errorCode) {
							case 100:
							case ParseUtils.ERROR_CONNECTION:
								// Parse's code and the ParseUtils constant share one dialog per
								// case.
								Dialogs.showConnectionError(MyProfileActivity.this,
										getString(R.string.error_connection_failed_t),
										getString(R.string.error_connection_failed_m), getString(R.string.configure),
										getString(R.string.close));
								break;
							case ParseUtils.ERROR_UNKNOWN:
								Dialogs.showInformation(MyProfileActivity.this, getString(R.string.error_unknown_t),
										getString(R.string.error_unknown_m), getString(R.string.ok));
								break;
							case 203:
							case ParseUtils.ERROR_USERUPDATE_EMAIL_TAKEN:
								Dialogs.showInformation(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_email_taken_t),
										getString(R.string.activity_my_profile_error_email_taken_m),
										getString(R.string.ok));
								break;
							case 202:
							case ParseUtils.ERROR_USERUPDATE_USERNAME_TAKEN:
								Dialogs.showInformation(MyProfileActivity.this,
										getString(R.string.activity_my_profile_error_username_taken_t),
										getString(R.string.activity_my_profile_error_username_taken_m),
										getString(R.string.ok));
								break;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Cancel edit mode
	 */
	public void cancel() {
		// set visible views
		showViewsForMode(MODE_VIEWING);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case SELECT_PHOTO:
			// A cancelled pick does nothing, so any earlier userImagePath stays as it was.
			if (resultCode == Activity.RESULT_OK) {
				// show progress dialog
				showWaitingDialog(getString(R.string.activity_my_profile_loading_photo_t),
						getString(R.string.activity_my_profile_loading_photo_m));
				// prepare user to change image

				Uri selectedImage = intent.getData();
				// Decoding and writing happen in ChangeUserImageAT. The bitmap comes back as the
				// callback's "result" param and is only previewed here; the upload waits for save.
				changeUserImage(selectedImage, new BLPCallback() {
					// this callback is ran when image is sucessfully decoded
					// to bitmap
					@Override
					public void onSuccess() {
						// set preview
						imageView.setImageBitmap((Bitmap) getParam("result"));
						// hide progress dialog
						hideWaitingDialog();
					}

					@Override
					public void onFailure(int errorCode) {
						// hide progress dialog
						hideWaitingDialog();
						Dialogs.showInformation(MyProfileActivity.this,
								getString(R.string.activity_my_profile_error_cannot_open_file_t),
								getString(R.string.activity_my_profile_error_cannot_open_file_m),
								getString(R.string.ok));
					}
				});
			}
			break;
		}
	}

	/**
	 * Handle back button - if we are in edit data mode - we switch app to view
	 * mode before finishing
	 */
	@Override
	public void finish() {
		CustomLog.debug(LOGTAG, ".finish");

		// In edit mode the views are switched back to viewing before the activity finishes; both
		// branches finish.
		if (actualMode == MODE_EDITING) {
			// when you try go back in editing mode - edit user mode is canceled
			cancel();
			super.finish();
		} else {
			super.finish();
		}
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
	 * Prepare user to change image
	 */
	public void changeUserImage(Uri selectedImage, BLPCallback callback) {
		// start asynchronous task
		ChangeUserImageAT cuiat = new ChangeUserImageAT(selectedImage, callback);
		// The task reports success or failure through the given callback.
		cuiat.execute();
	}

	/**
	 * Change and decode user image
	 */
	private class ChangeUserImageAT extends BLPAsyncTask {

		/**
		 * Content URI returned by the picker, read twice by decodeUri.
		 */
		private Uri selectedImage;

		public ChangeUserImageAT(Uri selectedImage, BLPCallback callback) {
			super(callback);
			this.selectedImage = selectedImage;
		}

		@Override
		public void perform() throws BLPException {
			try {
				// Decoded at reduced size by decodeUri, so a large photo is not loaded at full
				// resolution.
				Bitmap bitmap = decodeUri(selectedImage);
				// A file that is not an image decodes to null and fails like an unreadable one.
				if (bitmap == null) {
					throw new BLPException(905, "not an image: " + selectedImage);
				}
				// The file gets its own name in the image directory, not the user's object id that
				// prepareViewsOfViewingMode checks for a cached copy, so the cached profile image
				// stays until an upload replaces it.
				File file = new File(FileManager.getInstance().getFileDir(MyProfileActivity.this, Filetype.IMAGE),
						BLParse.getCurrentUser().getObjectId() + "_picked");
				FileOutputStream fos = new FileOutputStream(file);

				// PNG is lossless, so the quality value of 100 is ignored by the encoder.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				// Set only once the file is written, so save() never uploads a missing or partial
				// file.
				userImagePath = file.getAbsolutePath();
				// This param is what onActivityResult reads as "result" to show the preview.
				callback.addParam("result", bitmap);
			} catch (FileNotFoundException e) {
				// An unopenable output file and other I/O errors are reported with different
				// codes.
				throw new BLPException(122, e.getMessage());
			} catch (IOException e) {
				throw new BLPException(905, e.getMessage());
			}
		}
	}

	/**
	 * Decodes bitmap from uri - downsamples by powers of two while both halved
	 * dimensions stay at least 250 pixels
	 * 
	 * @throws IOException
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream boundsStream = this.getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(boundsStream, null, options);
		// The stream is consumed by the bounds pass, so a second one is opened for the real
		// decode.
		boundsStream.close();
		int aw = options.outWidth;
		int ah = options.outHeight;
		int scale = 1;
		// Halves both sides while each halved side would still be at least 250. For example,
		// 2000x1500 gives 1000x750 (scale 2), then 500x375 (scale 4), then stops because 375/2 is
		// 187. An image with either side under 500 keeps scale 1.
		while ((aw / 2) >= 250 && (ah / 2) >= 250) {
			aw /= 2;
			ah /= 2;
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		// With inSampleSize 4, each side is decoded at about a quarter, so the 2000x1500 example
		// gives roughly 500x375.
		options.inSampleSize = scale;
		InputStream imageStream = this.getContentResolver().openInputStream(selectedImage);
		// A stream that cannot be decoded yields null, which perform turns into a failure.
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();
		return bitmap;
	}
}
