/*
 * Reports as result whether at least one RelationUserUser row has the current user as supporter
 * and the given user as supported.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

public class IsUserSupportedAT extends BLPAsyncTask{
	private BLPUser user;
	
	public IsUserSupportedAT(final BLPUser user, final BLPCallback callback) {
		super(callback);
		this.user = user;
	}

	@Override
	public void perform() throws BLPException {
		BLPQuery queryIsSupported = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER);
		// Both conditions are chained on the same query, so a row must match both; the reverse
		// direction is not checked.
		queryIsSupported.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, BLParse.getCurrentUser()).whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, user);
		callback.addParam("result", queryIsSupported.count().intValue() > 0);
		
	}

}
