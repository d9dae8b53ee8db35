/*
 * Fetches the object in perform and, when a callback is set, stores what fetch returned under
 * "result". A BLPException from fetch leaves perform before the callback is touched.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;

/**
 * Fetches an object in the background and hands the result to the callback as "result".
 */
public class FetchObjectAT extends BLPAsyncTask {
	private final BLPObject object;

	public FetchObjectAT(BLPObject object, BLPCallback callback) {
		super(callback);
		this.object = object;
	}

	@Override
	public void perform() throws BLPException {
		Object result = object.fetch();
		if (callback != null)
			callback.addParam("result", result);
	}
}
