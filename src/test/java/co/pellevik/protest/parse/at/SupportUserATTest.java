/*
 * Checks that SupportUserAT and UnsupportUserAT keep the RelationUserUser row, IsUserSupportedAT
 * and both users' UserPublic counters in step. All six values are packed into one space-separated
 * string, so each step is a single comparison. The supporter is the user logged in last, from the
 * second loggedInVerifiedUser call. The supported user is re-queried with its UserPublic included.
 */
package co.pellevik.protest.parse.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.Backend;
import co.pellevik.protest.parse.ParseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Support and unsupport: the RelationUserUser row, IsUserSupportedAT and the counters on both users' UserPublic.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportUserATTest {

	private static int counter(BLPUser user, String field) throws BLPException {
		// Builds an object from the id of the UserPublic pointer and fetches it, so each call
		// reads the counter as stored after the last task.
		return new BLPObject(ParseUtils.CLASSNAME_USER_PUBLIC, user.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).getObjectId())
				.fetch().getInt(field);
	}

	private static boolean isSupported(BLPUser user) throws BLPException {
		BLPCallback callback = new BLPCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int errorCode) {
			}

			// toString carries the "result" parameter out of the anonymous callback. When the
			// parameter is unset it yields "null", which Boolean.parseBoolean turns into false.
			@Override
			public String toString() {
				return String.valueOf(getParam("result"));
			}
		};
		new IsUserSupportedAT(user, callback).perform();
		return Boolean.parseBoolean(callback.toString());
	}

	/** my supporting, my supported, their supporting, their supported, relation rows, IsUserSupportedAT */
	private static String state(BLPUser me, BLPUser them) throws BLPException {
		// Counts only rows from me to them; a row in the other direction would not appear here.
		int rows = new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER).whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, me)
				.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, them).count();
		return counter(me, ParseUtils.FIELD_UP_SUPPORTING) + " " + counter(me, ParseUtils.FIELD_UP_SUPPORTED) + " "
				+ counter(them, ParseUtils.FIELD_UP_SUPPORTING) + " " + counter(them, ParseUtils.FIELD_UP_SUPPORTED) + " "
				+ rows + " " + isSupported(them);
	}

	@Test
	public void supportRaisesAndUnsupportLowersBothCounters() throws Exception {
		BLPUser loaded = Backend.loggedInVerifiedUser("suptd");
		BLPUser me = Backend.loggedInVerifiedUser("suptr");
		// the other user as the profile screen loads it
		BLPUser them = (BLPUser) new BLPQuery(ParseUtils.CLASSNAME_USER)
				.whereEqualTo(ParseUtils.FIELD_OBJECTID, loaded.getObjectId()).addInclude(ParseUtils.FIELD_U_USERPUBLIC).getFirst();
		assertEquals("0 0 0 0 0 false", state(me, them));

		new SupportUserAT(them, null).perform();
		// After the support, my supporting count and their supported count become 1, one row
		// exists and IsUserSupportedAT answers true; the other two counters stay 0.
		assertEquals("1 0 0 1 1 true", state(me, them));

		new UnsupportUserAT(them, null).perform();
		assertEquals("0 0 0 0 0 false", state(me, them));

		// without a relation there is nothing to take back: 101, and no counter moves
		try {
			// With no row left, a second unsupport throws BLPException code 101 and leaves every
			// counter at 0, so no counter drops below zero.
			new UnsupportUserAT(them, null).perform();
			fail();
		} catch (BLPException e) {
			assertEquals(101, e.getCode());
		}
		assertEquals("0 0 0 0 0 false", state(me, them));
	}
}
