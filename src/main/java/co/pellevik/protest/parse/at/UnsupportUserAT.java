/*
 * Undoes SupportUserAT as a background job. It looks up the relation row between the current user
 * and the given user, deletes it and takes one off each UserPublic counter.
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

public class UnsupportUserAT extends BLPAsyncTask {

	private BLPUser user;

	public UnsupportUserAT(final BLPUser user, final BLPCallback callback) {
		super(callback);
		this.user = user;
	}

	/**
	 * Removes the relation row of the current user supporting the user and takes one off both counters. Without
	 * such a row it fails with 101.
	 */
	@Override
	public void perform() throws BLPException {
		BLPUser currentUser = BLParse.getCurrentUser();
		// Matches on both pointers; getFirst answers the first matching row or null.
		BLPObject relation = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER)
			.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, currentUser)
			.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, user)
			.getFirst();
		if (relation == null)
			throw new BLPException(101);
		// The row is deleted before the counters drop, so a failed delete leaves the counters as
		// they were.
		relation.delete();
		// An amount of -1 makes the increment a decrement, for example supporting 5 becomes 4.
		currentUser.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).increment(ParseUtils.FIELD_UP_SUPPORTING, -1).save();
		user.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).increment(ParseUtils.FIELD_UP_SUPPORTED, -1).save();
	}

}
