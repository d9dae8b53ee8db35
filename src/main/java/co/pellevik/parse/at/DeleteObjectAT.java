/*
 * Deletes the object in perform and, when a callback is set, stores what delete returned under
 * "result". A BLPException from delete leaves perform before the callback is touched.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;

/**
 * Deletes an object in the background and hands the result to the callback as "result".
 */
public class DeleteObjectAT extends BLPAsyncTask {
	private final BLPObject object;

	public DeleteObjectAT(BLPObject object, BLPCallback callback) {
		super(callback);
		this.object = object;
	}

	@Override
	public void perform() throws BLPException {
		Object result = object.delete();
		if (callback != null)
			callback.addParam("result", result);
	}
}
