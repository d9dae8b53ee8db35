/*
 * Runs the profile screen through a whole session: viewing a prepared user, editing and saving,
 * saves refused locally or by the server, picking an image, the cached image download, password
 * change and logout. It then checks that an incomplete new Facebook user is redirected into
 * editing. Helpers open the screen and wait until its content is visible, read and fill views by
 * id, and press an action then wait for the alert dialog it raises. Checks compare what the screen
 * shows with the signed-in user and with the user row fetched fresh from the server.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.parse.at.CompleteFacebookUserAT;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * J14: the current user's profile: view, edit and save, refused saves, a new image, change password, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileJobTest {

	/**
	 * The screen counts as loaded once its scroll container becomes visible; every check on field
	 * values depends on waiting for this first.
	 */
	private static MyProfileActivity openLoaded() {
		MyProfileActivity screen = (MyProfileActivity) App.start(MyProfileActivity.class);
		App.idleUntil(() -> screen.findViewById(R.id.sv_container).getVisibility() == View.VISIBLE, 20000);
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses save and waits for the dialog it leads to; returns its title. */
	private static String saveExpectingDialog(Activity screen) {
		return dialogAfter(screen, () -> screen.findViewById(R.id.ib_save).performClick());
	}

	/** Does an action and waits for the dialog it leads to, with the waiting overlay gone; returns its title. */
	private static String dialogAfter(Activity screen, Runnable action) {
		// The latest dialog is remembered so the wait ends on a new one, not on a dialog left from
		// an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 20000);
		// The extra half second gives the screen time to hide its waiting overlay before that is
		// asserted.
		App.idleFor(500);
		assertTrue("the waiting overlay is gone", !screen.findViewById(R.id.rl_waiting_dialog).isShown());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		// The dialog is dismissed so it does not stay over the screen for the steps that follow.
		dialog.dismiss();
		return title;
	}

	/**
	 * Queries the server by object id, so the result reflects what was saved rather than the
	 * signed-in user held in memory.
	 */
	private static BLPObject serverUser(String objectId) throws Exception {
		return new BLPQuery(ParseUtils.CLASSNAME_USER).whereEqualTo(ParseUtils.FIELD_OBJECTID, objectId).getFirst();
	}

	/**
	 * Writes a 40 by 30 PNG into the cache directory; its width of 40 is what later tells the
	 * picked image apart in the preview.
	 */
	private static File pickedImage() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void viewEditSaveImageChangePasswordAndLogout() throws Exception {
		// A second registered account supplies a username and email that are already taken, for
		// the refused saves below.
		String taken = Backend.register(Backend.uniqueLogin("taken"));
		BLPUser me = Backend.loggedInVerifiedUser("mine");
		String id = me.getObjectId();
		BLPObject userPublic = me.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC);
		// The counts are raised on the in-memory copy and, through three separate saves, on the
		// server row, so the screen shows 2, 3 and 1 whichever copy it reads.
		userPublic.increment(ParseUtils.FIELD_UP_PROTESTS, 2).increment(ParseUtils.FIELD_UP_SUPPORTING, 3)
				.increment(ParseUtils.FIELD_UP_SUPPORTED, 1);
		new BLPObject(ParseUtils.CLASSNAME_USER_PUBLIC, userPublic.getObjectId()).increment(ParseUtils.FIELD_UP_PROTESTS, 2)
				.save();
		new BLPObject(ParseUtils.CLASSNAME_USER_PUBLIC, userPublic.getObjectId()).increment(ParseUtils.FIELD_UP_SUPPORTING, 3)
				.save();
		new BLPObject(ParseUtils.CLASSNAME_USER_PUBLIC, userPublic.getObjectId()).increment(ParseUtils.FIELD_UP_SUPPORTED, 1)
				.save();

		// view
		MyProfileActivity screen = openLoaded();
		// The join date is expected in the default date format, but in UTC.
		DateFormat format = DateFormat.getDateInstance();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(screen.getString(R.string.activity_my_profile_joined) + " " + format.format(me.getCreatedAt()),
				text(screen, R.id.tv_user_join_date));
		assertEquals(me.getUsername(), text(screen, R.id.tv_username));
		// Age 18, male and the example.com email are the values the prepared user was created
		// with.
		assertEquals("18", text(screen, R.id.tv_age));
		assertEquals(screen.getString(R.string.gender_male), text(screen, R.id.tv_gender));
		assertEquals(me.getUsername() + "@example.com", text(screen, R.id.tv_email));
		assertEquals("2", text(screen, R.id.tv_protests));
		assertEquals("3", text(screen, R.id.tv_supporting));
		assertEquals("1", text(screen, R.id.tv_supported));
		// Viewing mode shows the text views and hides the edit fields; the edit button swaps them.
		assertTrue(shown(screen, R.id.tv_username) && !shown(screen, R.id.et_username_edit));

		// edit and save
		screen.findViewById(R.id.ib_edit).performClick();
		assertTrue(shown(screen, R.id.et_username_edit) && shown(screen, R.id.ib_save));
		assertEquals(me.getUsername(), text(screen, R.id.et_username_edit));
		String login = Backend.uniqueLogin("renam");
		type(screen, R.id.et_username_edit, login);
		type(screen, R.id.et_age_edit, "33");
		// One press of the gender button turns the prepared male user to female.
		screen.findViewById(R.id.btn_gender_edit).performClick();
		assertEquals(screen.getString(R.string.gender_female), ((Button) screen.findViewById(R.id.btn_gender_edit)).getText());
		type(screen, R.id.et_location_edit, "Oslo");
		type(screen, R.id.et_email_edit, login + "@example.org");
		screen.findViewById(R.id.ib_save).performClick();
		// The edit button reappearing marks the end of the save.
		App.idleUntil(() -> shown(screen, R.id.ib_edit), 20000);
		assertEquals(login, text(screen, R.id.tv_username));
		assertEquals("33", text(screen, R.id.tv_age));
		assertEquals(screen.getString(R.string.gender_female), text(screen, R.id.tv_gender));
		assertEquals("Oslo", text(screen, R.id.tv_location));
		assertEquals(login + "@example.org", text(screen, R.id.tv_email));
		BLPObject stored = serverUser(id);
		assertEquals(login, stored.getString("username"));
		assertEquals(33, stored.getInt("age"));
		// Female is stored as false in the gender field.
		assertFalse(stored.getBoolean("gender"));
		assertEquals("Oslo", stored.getString("location"));

		// local checks, then saves the server refuses: the old values come back
		screen.findViewById(R.id.ib_edit).performClick();
		type(screen, R.id.et_username_edit, "");
		// An empty username is rejected with the generic data-not-set dialog.
		assertEquals(screen.getString(R.string.activity_my_profile_error_data_not_set_t), saveExpectingDialog(screen));
		type(screen, R.id.et_username_edit, login);
		type(screen, R.id.et_email_edit, "not-an-email");
		// A malformed email gets the same dialog.
		assertEquals(screen.getString(R.string.activity_my_profile_error_data_not_set_t), saveExpectingDialog(screen));
		type(screen, R.id.et_email_edit, taken + "@example.com");
		// An email another user holds is refused, and the signed-in user keeps the email saved
		// before.
		assertEquals(screen.getString(R.string.activity_my_profile_error_email_taken_t), saveExpectingDialog(screen));
		assertEquals(login + "@example.org", BLParse.getCurrentUser().getEmail());
		type(screen, R.id.et_email_edit, login + "@example.org");
		type(screen, R.id.et_username_edit, taken);
		type(screen, R.id.et_age_edit, "40");
		// With a taken username the whole save is refused: the new age of 40 is not kept either,
		// locally or on the server.
		assertEquals(screen.getString(R.string.activity_my_profile_error_username_taken_t), saveExpectingDialog(screen));
		assertEquals(login, BLParse.getCurrentUser().getUsername());
		assertEquals(33, BLParse.getCurrentUser().getInt("age"));
		assertEquals(login, serverUser(id).getString("username"));

		// a new image from the gallery: preview, then upload with the save
		type(screen, R.id.et_username_edit, login);
		type(screen, R.id.et_age_edit, "33");
		screen.findViewById(R.id.ib_user_image_edit).performClick();
		// The image button starts a pick for result; the captured intent is reused below to
		// deliver each result back.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a file that is no image: as on a device it decodes to nothing, and the pick is refused
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(notImage.toPath(), "no image".getBytes());
		assertEquals(screen.getString(R.string.activity_my_profile_error_cannot_open_file_t), dialogAfter(screen,
				() -> shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)))));
		ImageView image = (ImageView) screen.findViewById(R.id.iv_user_image);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedImage())));
		// The preview counts as done once the image view holds a bitmap 40 pixels wide, the picked
		// file's width.
		App.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40, 20000);
		screen.findViewById(R.id.ib_save).performClick();
		App.idleUntil(() -> shown(screen, R.id.ib_edit), 20000);
		// The image goes up with the save, so after edit mode ends the server row holds an image
		// file.
		assertNotNull(serverUser(id).getBLPFile(ParseUtils.FIELD_U_IMAGE));

		// change password leads to the remind password screen
		screen.findViewById(R.id.tv_change_password).performClick();
		assertTrue(App.next() instanceof RemindPasswordActivity);

		// the image is downloaded into the cache once; a second visit reads the cached file
		FileManager.getInstance().clearFiles();
		// With the file cache emptied, this visit has to download the image into the image
		// directory, under a file named after the user's object id.
		MyProfileActivity again = openLoaded();
		File cached = new File(FileManager.getInstance().getFileDir(again, Filetype.IMAGE), id);
		App.idleUntil(() -> FileManager.getInstance().fileExists(id, Filetype.IMAGE), 20000);
		App.idleUntil(() -> ((ImageView) again.findViewById(R.id.iv_user_image)).getDrawable() instanceof BitmapDrawable, 20000);
		// The file's modified time is set to a fixed value; if the third visit wrote the file
		// again, the time would change and the last check would fail.
		assertTrue(cached.setLastModified(1000000000000L));
		MyProfileActivity third = openLoaded();
		App.idleUntil(() -> ((ImageView) third.findViewById(R.id.iv_user_image)).getDrawable() instanceof BitmapDrawable, 20000);
		assertEquals(1000000000000L, cached.lastModified());

		// logout clears the session, also after a restart, and shows the login screen
		third.findViewById(R.id.btn_logout).performClick();
		// Logout takes effect at once, before the login screen is picked up.
		assertFalse(BLParse.isUserLoggedIn());
		assertTrue(App.next() instanceof LoginActivity);
		RuntimeEnvironment.getApplication().onCreate();
		// Re-running the application's start-up must not bring the session back.
		assertFalse(BLParse.isUserLoggedIn());
	}

	@Test
	public void aNewIncompleteUserIsSentFromTheProtestlineToEditing() throws Exception {
		// a returning user with complete data stays on the protestline and views the profile
		Backend.loggedInVerifiedUser("complete");
		// No started activity means the protestline kept the complete user.
		App.start(MainActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// a Facebook user created by this login (from the login screen: nobody logged in) has no email and a
		// long generated username
		Backend.logOut();
		// Logging in with a fresh Facebook id while nobody is signed in creates a new user, as
		// isNew confirms.
		BLPUser user = new BLPUser().logInWithFacebook("fb" + System.nanoTime(), "token", new Date(System.currentTimeMillis() + 3600000));
		assertTrue(user.isNew());
		// Performing the completion step directly leaves the user as the Facebook login would, and
		// MainActivity must still treat that user as incomplete.
		new CompleteFacebookUserAT(user, ParseUtils.createUserPublicTemplate(), null).perform();
		App.start(MainActivity.class);
		Activity next = App.next();
		assertTrue(next instanceof MyProfileActivity);
		App.idleUntil(() -> next.findViewById(R.id.sv_container).getVisibility() == View.VISIBLE, 20000);
		// The profile opens straight in edit mode, with the generated username in its field for
		// the user to change.
		assertTrue(shown(next, R.id.et_username_edit) && shown(next, R.id.et_email_edit) && shown(next, R.id.ib_save));
		assertFalse(shown(next, R.id.tv_username));
		assertEquals(user.getUsername(), text(next, R.id.et_username_edit));
	}
}
