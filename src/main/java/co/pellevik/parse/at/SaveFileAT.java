/*
 * Uploads the file in perform and, when a callback is set, stores what save returned under
 * "result". A BLPException from save leaves perform before the callback is touched.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPFile;

/**
 * Saves a file in the background and hands the result to the callback as "result".
 */
public class SaveFileAT extends BLPAsyncTask {
	private final BLPFile file;

	public SaveFileAT(BLPFile file, BLPCallback callback) {
		super(callback);
		this.file = file;
	}

	@Override
	public void perform() throws BLPException {
		Object result = file.save();
		if (callback != null)
			callback.addParam("result", result);
	}
}
