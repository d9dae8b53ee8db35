/*
 * Runs the query's getList in perform and, when a callback is set, stores the list under "result".
 * A BLPException from the query leaves perform before the callback is touched.
 */
package co.pellevik.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPQuery;

/**
 * Runs a query in the background and hands the result to the callback as "result".
 */
public class GetListAT extends BLPAsyncTask {
	private final BLPQuery query;

	public GetListAT(BLPQuery query, BLPCallback callback) {
		super(callback);
		this.query = query;
	}

	@Override
	public void perform() throws BLPException {
		Object result = query.getList();
		if (callback != null)
			callback.addParam("result", result);
	}
}
