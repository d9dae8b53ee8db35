/*
 * Makes the current user a supporter of another user as a background job. It saves one relation
 * row between the two users and then bumps a counter on each user's UserPublic object. The three
 * saves are separate requests made in order.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

public class SupportUserAT extends BLPAsyncTask {

	private BLPUser user;

	public SupportUserAT(final BLPUser user, final BLPCallback callback) {
		super(callback);
		this.user = user;
	}

	/**
	 * The current user starts supporting the user: the relation row is created, the current user's
	 * supporting and the user's supported counters grow by one.
	 */
	@Override
	public void perform() throws BLPException {
		// Needs a logged in user; getCurrentUser returns null when there is none.
		BLPUser currentUser = BLParse.getCurrentUser();
		// The relation row is saved first, so a failure here leaves both counters unchanged.
		new BLPObject(ParseUtils.CLASSNAME_REL_USER_USER)
			.setPublicPermissions(true, false)
			.setUserPermissions(currentUser.getObjectId(), true, true)
			.put(ParseUtils.FIELD_RUU_SUPPORTER, currentUser)
			.put(ParseUtils.FIELD_RUU_SUPPORTED, user)
			.save();
		// Each counter lives on the UserPublic object linked from the user and is saved on its
		// own. A failure after the row is saved leaves the saves made so far in place.
		currentUser.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).increment(ParseUtils.FIELD_UP_SUPPORTING).save();
		user.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).increment(ParseUtils.FIELD_UP_SUPPORTED).save();
	}

}
