/*
 * Adds a sign-up step in front of the parent job. perform creates the account with signUp and then
 * runs the parent's perform with the same user and UserPublic object.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPUser;

/**
 * Signs the user up, then links its UserPublic and counts the user as a completed Facebook user is.
 */
public class RegisterUserAT extends CompleteFacebookUserAT {

	private BLPUser user;

	public RegisterUserAT(final BLPUser user, final BLPObject userPublic, final BLPCallback callback) {
		super(user, userPublic, callback);
		this.user = user;
	}

	@Override
	public void perform() throws BLPException {
		// A failed sign-up throws before the parent step, so nothing is linked for an account that
		// was not created.
		user.signUp();
		super.perform();
	}

}
