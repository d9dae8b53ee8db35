package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.parse.ParseUtils;

public class RegisterUserAT extends BLPAsyncTask {

	private BLPUser user;
	private BLPObject userPublic;

	public RegisterUserAT(final BLPUser user, final BLPObject userPublic, final BLPCallback callback) {
		super(callback);
		this.user = user;
		this.userPublic = userPublic;
	}

	@Override
	public void perform() throws BLPException {
		user.signUp();
		userPublic.put(ParseUtils.FIELD_UP_USER, user);
		userPublic.save();
		user.put(ParseUtils.FIELD_U_USERPUBLIC, userPublic);
		user.save();

		BLPObject lop = new BLPQuery(ParseUtils.CLASSNAME_LIFE_OF_PROTEST).getFirst();
		lop.increment(ParseUtils.FIELD_LOP_USERS);
		lop.save();
	}

}
