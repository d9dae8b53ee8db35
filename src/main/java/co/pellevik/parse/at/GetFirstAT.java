/*
 * Calls getFirst on the query in perform and stores the match under "result" when a callback is
 * set.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;

/**
 * Gets the first object of a query in the background and hands it to the callback as "result". No match is a
 * failure with code 101 (object not found).
 */
public class GetFirstAT extends BLPAsyncTask {
	private final BLPQuery query;

	public GetFirstAT(BLPQuery query, BLPCallback callback) {
		super(callback);
		this.query = query;
	}

	@Override
	public void perform() throws BLPException {
		BLPObject result = query.getFirst();
		// getFirst answers null when nothing matches. Turning that into a failure means the
		// callback never receives a null result.
		if (result == null)
			throw new BLPException(101, "no results");
		if (callback != null)
			callback.addParam("result", result);
	}
}
