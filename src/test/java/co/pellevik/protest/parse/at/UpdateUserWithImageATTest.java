/*
 * Checks the codes that UpdateUserWithImageAT reports for a user update with an image. failureOf
 * runs the task and returns the code of any thrown BLPException, or ERROR_NONE when the task
 * succeeds. The cases run in order on the same user, and each one undoes the previous change
 * before the next, ending with a valid update. toErrorCode is also checked directly on raw codes.
 */
package co.pellevik.protest.parse.at;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.Backend;
import co.pellevik.protest.parse.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The codes UpdateUserWithImageAT hands to My profile: ParseUtils.ERROR_* from the server's and the file's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUserWithImageATTest {

	private static int failureOf(BLPUser user, File image) {
		try {
			new UpdateUserWithImageAT(user, image, null).perform();
			return ParseUtils.ERROR_NONE;
		} catch (BLPException e) {
			return e.getCode();
		}
	}

	@Test
	public void failuresMapToTheProfileErrorCodes() throws Exception {
		String taken = Backend.register(Backend.uniqueLogin("imgtk"));
		BLPUser user = Backend.loggedInVerifiedUser("imgme");
		String own = user.getUsername();
		// A real 8×8 PNG is written to the app cache so that the valid cases have a readable file
		// to upload.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// A path where no file was written gives ERROR_FILE.
		assertEquals(ParseUtils.ERROR_FILE, failureOf(user, new File(image.getParentFile(), "gone.png")));
		user.setUsername(taken);
		assertEquals(ParseUtils.ERROR_USERUPDATE_USERNAME_TAKEN, failureOf(user, image));
		// Puts the user's own username back and takes the other account's email address, so only
		// the email clashes.
		user.setUsername(own).setEmail(taken + "@example.com");
		assertEquals(ParseUtils.ERROR_USERUPDATE_EMAIL_TAKEN, failureOf(user, image));
		user.setEmail(own + "@example.com");
		assertEquals(ParseUtils.ERROR_NONE, failureOf(user, image));

		// 100 maps to ERROR_CONNECTION, and 209 falls through to ERROR_UNKNOWN.
		assertEquals(ParseUtils.ERROR_CONNECTION, UpdateUserWithImageAT.toErrorCode(100));
		assertEquals(ParseUtils.ERROR_UNKNOWN, UpdateUserWithImageAT.toErrorCode(209));
	}
}
