/*
 * Records the current user's love of a protest once and raises the protest's loves and observes
 * counters. Unlike the hate task, it never changes alive or dying.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

public class LoveProtestAT extends BLPAsyncTask{
	
	private String protestId;
	
	public LoveProtestAT(String protestId, BLPCallback c){
		super(c);
		this.protestId = protestId;
		
	}
	
	@Override
	public void perform() throws BLPException {
		// fetch loads the protest so that its protestPublic pointer can be followed below.
		BLPObject protest = new BLPObject(
				ParseUtils.CLASSNAME_PROTEST, protestId)
				.fetch();
		
		
		
		BLPUser user = BLParse.getCurrentUser();
		
		BLPObject po =
				new BLPObject(ParseUtils.CLASSNAME_REL_USER_PROTEST)
			.setPublicPermissions(true, false)
			.setUserPermissions(user.getObjectId(), true, true)
			.put(ParseUtils.FIELD_RUP_SUPPORTER, user).put(ParseUtils.FIELD_RUP_PROTEST, protest)
				.put(ParseUtils.FIELD_RUP_LOVES, true);
	
		BLPQuery queryRelations = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_PROTEST);
		queryRelations.whereEqualTo(
				ParseUtils.FIELD_RUP_PROTEST,
				new BLPObject(ParseUtils.CLASSNAME_PROTEST, protestId))
				.whereEqualTo(ParseUtils.FIELD_RUP_SUPPORTER, user);
		
		// Any existing relation, whether a love or a hate, stops this one, so a user can neither
		// switch sides nor be counted twice.
		if (queryRelations.count().intValue() == 0){
			po.save();
			protest.getBLPObject(ParseUtils.FIELD_P_PROTESTPUBLIC).increment(ParseUtils.FIELD_PP_LOVES).increment(ParseUtils.FIELD_PP_OBSERVES).save();
		}
	}

}
