/*
 * Tells whether the current user has a love or hate relation with a protest. It sends result false
 * when none exists; otherwise it sends result true plus loves from the first matching row, which
 * is true for a love and false for a hate.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

public class IsUserObservingProtestAT extends BLPAsyncTask{
	private String protestId;
	
	public IsUserObservingProtestAT(String protestId, BLPCallback c){
		super(c);
		this.protestId = protestId;
	}

	@Override
	public void perform() throws BLPException {
		BLPQuery queryRelationUserProtest = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_PROTEST);
		queryRelationUserProtest.whereEqualTo(ParseUtils.FIELD_RUP_SUPPORTER, BLParse.getCurrentUser())
			.whereEqualTo(ParseUtils.FIELD_RUP_PROTEST, new BLPObject(ParseUtils.CLASSNAME_PROTEST, protestId));
		
		// loves is added only when result is true, so callers must check result first.
		if(queryRelationUserProtest.count().intValue() > 0)
		{
			callback.addParam("result", true);
			callback.addParam("loves", queryRelationUserProtest.getFirst().getBoolean(ParseUtils.FIELD_RUP_LOVES));
		}
		else
			callback.addParam("result", false);
	}
}
