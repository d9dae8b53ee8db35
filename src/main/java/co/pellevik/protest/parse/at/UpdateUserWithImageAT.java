/*
 * Uploads a local image as a Parse file and stores it on the user, as a background job. Any
 * BLPException along the way is rethrown with a code from toErrorCode, so the caller sees one of
 * the ParseUtils.ERROR_* codes.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPFile;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.parse.ParseUtils;

import java.io.File;

public class UpdateUserWithImageAT extends BLPAsyncTask {

	private BLPUser user;
	private File image;

	public UpdateUserWithImageAT(final BLPUser user, final File image, final BLPCallback callback) {
		super(callback);
		this.user = user;
		this.image = image;
	}

	/**
	 * Uploads the image and saves the user with it. A failure is reported with a ParseUtils.ERROR_* code.
	 */
	@Override
	public void perform() throws BLPException {
		try {
			// Checked up front with code 122, so a missing image maps to ERROR_FILE just like an
			// upload that fails.
			if (!image.isFile())
				throw new BLPException(122, "cannot open " + image);
			BLPFile imageFile = new BLPFile(image, ParseUtils.VALUE_U_IMAGE);
			// The file is saved before it is put on the user, so the user is never saved pointing
			// at an unsaved file.
			imageFile.save();
			user.put(ParseUtils.FIELD_U_IMAGE, imageFile);
			user.save();
		} catch (BLPException e) {
			// Rethrown with the mapped code; the original exception stays attached as the cause.
			throw new BLPException(toErrorCode(e.getCode()), e);
		}
	}

	/**
	 * Maps a Parse error code to the ParseUtils.ERROR_* code the profile screen shows.
	 */
	static int toErrorCode(int parseCode) {
		// For example, 100 gives ERROR_CONNECTION and 202 gives ERROR_USERUPDATE_USERNAME_TAKEN.
		// Any code not listed, such as 209 for an invalid session, gives ERROR_UNKNOWN.
		switch (parseCode) {
		case 100:
			return ParseUtils.ERROR_CONNECTION;
		case 122:
		case 905:
			return ParseUtils.ERROR_FILE;
		case 202:
			return ParseUtils.ERROR_USERUPDATE_USERNAME_TAKEN;
		case 203:
			return ParseUtils.ERROR_USERUPDATE_EMAIL_TAKEN;
		default:
			return ParseUtils.ERROR_UNKNOWN;
		}
	}
}
