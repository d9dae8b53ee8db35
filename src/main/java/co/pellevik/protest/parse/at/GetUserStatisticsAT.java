/*
 * Counts, for one user, the protests they wrote, the users who support them and the users they
 * support. The three totals go to the callback as protests, supporters and supported.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.parse.ParseUtils;

public class GetUserStatisticsAT extends BLPAsyncTask{

	private BLPUser user;
	
	public GetUserStatisticsAT(final BLPUser user, final BLPCallback callback) {
		super(callback);
		this.user = user;
	}

	@Override
	public void perform() throws BLPException {
		BLPQuery queryProtests = new BLPQuery(ParseUtils.CLASSNAME_PROTEST);
		queryProtests.whereEqualTo(ParseUtils.FIELD_P_USER, user);
		
		BLPQuery querySupporters = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER);
		// Supporters are rows where the user is on the supported side; querySupported below is the
		// reverse direction.
		querySupporters.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, user);
		
		BLPQuery querySupported = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER);
		querySupported.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, user);
		
		// callback is used without a null check, so this task needs one.
		callback.addParam("protests", queryProtests.count());
		callback.addParam("supporters", querySupporters.count());
		callback.addParam("supported", querySupported.count());
	}

}
