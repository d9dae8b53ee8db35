/*
 * Records the current user's hate of a protest once and raises its hates and observes counters. It
 * then may mark the protest dying or dead, using thresholds stored in the LIFE_OF_PROTEST record.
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

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HateProtestAT extends BLPAsyncTask{

	private String protestId;
	
	public HateProtestAT(String protestId, BLPCallback c){
		super(c);
		this.protestId = protestId;
		
	}

	@Override
	public void perform() throws BLPException {
		BLPObject protest = new BLPObject(
				ParseUtils.CLASSNAME_PROTEST, protestId)
		.fetch();
		
		BLPUser user = BLParse.getCurrentUser();
		
		// Built first but saved only when no relation exists yet, so a user who has already loved
		// or hated the protest changes nothing.
		BLPObject po =
				new BLPObject(ParseUtils.CLASSNAME_REL_USER_PROTEST)
					.setPublicPermissions(true, false)
					.setUserPermissions(user.getObjectId(), true, true)
					.put(ParseUtils.FIELD_RUP_SUPPORTER, user)
					.put(ParseUtils.FIELD_RUP_PROTEST, protest)
					.put(ParseUtils.FIELD_RUP_LOVES, false);

		BLPQuery queryRelations = new BLPQuery(
				ParseUtils.CLASSNAME_REL_USER_PROTEST);
		queryRelations.whereEqualTo(
				ParseUtils.FIELD_RUP_PROTEST,
					new BLPObject(ParseUtils.CLASSNAME_PROTEST, protestId))
				.whereEqualTo(ParseUtils.FIELD_RUP_SUPPORTER, user);

		if (queryRelations.count().intValue() == 0){
			po.save();
			BLPObject protestPublic = protest.getBLPObject(ParseUtils.FIELD_P_PROTESTPUBLIC)
						.increment(ParseUtils.FIELD_PP_HATES)
						.increment(ParseUtils.FIELD_PP_OBSERVES)
						.save();
			
			BLPObject lifeOfProtest = new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst();
			
			Date createdProtest = protest.getCreatedAt();
			Date today = new Date();
			
			 // The rule applies only when three things hold. The global protest count must exceed
			 // dieMinimumProtests. The protest must be older than incubationDays minus
			 // floor(log2(usersNumber)) days; for example, 10 days with 16 users gives 10 - 4 = 6,
			 // so it must be more than 6 whole days old. And it must have at least
			 // dieMinimumObserves observers.
			 if( lifeOfProtest.getInt(ParseUtils.FIELD_LOP_DIE_MINIMUM_PROTESTS) < lifeOfProtest.getInt(ParseUtils.FIELD_LOP_PROTESTS) &&
					 getDateDiff(createdProtest, today, TimeUnit.DAYS) > lifeOfProtest.getInt(ParseUtils.FIELD_LOP_INCUBATION_DAYS) - Math.floor(Math.log(lifeOfProtest.getInt(ParseUtils.FIELD_LOP_USERS))/Math.log(2)) && //dying
					 protestPublic.getInt(ParseUtils.FIELD_PP_OBSERVES) >= lifeOfProtest.getInt(ParseUtils.FIELD_LOP_DIE_MINIMUM_OBSERVES)){
					 // Ratio of hates to observes. With a minimum of 0.5, a ratio of 0.6 sets
					 // alive to false, 0.4 falls in the band at or above 0.35 and sets dying to
					 // true, and 0.3 changes nothing.
					 if((double)protestPublic.getInt(ParseUtils.FIELD_PP_HATES) / (double)protestPublic.getInt(ParseUtils.FIELD_PP_OBSERVES) >= lifeOfProtest.getDouble(ParseUtils.FIELD_LOP_DIE_MINIMUM_RATIO)){ //death
						 protestPublic.put(ParseUtils.FIELD_PP_ALIVE, false);
						 protestPublic.save();
					 }
					 else if((double)protestPublic.getInt(ParseUtils.FIELD_PP_HATES) / (double)protestPublic.getInt(ParseUtils.FIELD_PP_OBSERVES) >= lifeOfProtest.getDouble(ParseUtils.FIELD_LOP_DIE_MINIMUM_RATIO) - 0.15){ //getting ill
						 protestPublic.put(ParseUtils.FIELD_PP_DYING, true);
						 protestPublic.save();
					 }
			 }
		}
	}
	/**
	 * Returns the difference in whole units, truncated by TimeUnit.convert, so 47 hours gives 1
	 * day; the result is negative when date2 is earlier than date1.
	 */
	private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
	    long diffInMillies = date2.getTime() - date1.getTime();
	    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
	}

}
