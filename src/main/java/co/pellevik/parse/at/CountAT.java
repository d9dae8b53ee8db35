/*
 * Counts the query's matches in perform and, when a callback is set, stores the count under
 * "result". A BLPException from count leaves perform before the callback is touched.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPQuery;

/**
 * Counts the objects of a query in the background and hands the result to the callback as "result".
 */
public class CountAT extends BLPAsyncTask {
	private final BLPQuery query;

	public CountAT(BLPQuery query, BLPCallback callback) {
		super(callback);
		this.query = query;
	}

	@Override
	public void perform() throws BLPException {
		Object result = query.count();
		if (callback != null)
			callback.addParam("result", result);
	}
}
