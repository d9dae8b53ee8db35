/*
 * Models a Parse user on top of BLPObject and sends its requests to the users endpoint through
 * createNewBLPConnection. It adds sign-up, login, Facebook login, reloading by session token and
 * password reset. Both login paths go through logInWith, which merges the server answer, drops
 * pending changes, marks the object as not new and makes it the current user in BLParse. The
 * InBackground variants wrap the same blocking calls in a BLPAsyncTask, so the callback learns
 * only whether the call succeeded.
 */
package co.pellevik.parse;

import co.pellevik.parse.request.BLPRequest;
import co.pellevik.parse.request.BLPUserRequest;
import co.pellevik.parse.request.BLPUserRequest.Path;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Parse user: a {@link BLPObject} of the "_User" class that is saved and fetched through the users endpoint and
 * can sign up, log in and ask for a password reset.
 */
public class BLPUser extends BLPObject {
	public static final String CLASS_NAME           = "_User";
	public static final String FIELD_USERNAME       = "username";
	public static final String FIELD_PASSWORD       = "password";
	public static final String FIELD_EMAIL          = "email";
	public static final String FIELD_EMAIL_VERIFIED = "emailVerified";
	public static final String FIELD_SESSION_TOKEN  = "sessionToken";

	public BLPUser() {
		super(CLASS_NAME);
	}

	public BLPUser(String className, JSONObject json) {
		super(className, json);
	}

	public BLPUser(String username, String password) {
		this();
		put(FIELD_USERNAME, username).put(FIELD_PASSWORD, password);
	}

	public BLPUser(String username, String password, String email) {
		this(username, password);
		put(FIELD_EMAIL, email);
	}

	/**
	 * Requests go to users/ and carry this user's own session token when it has one.
	 */
	@Override
	protected BLPRequest createNewBLPConnection(RestMethod method) throws BLPException {
		// A POST creates a user, so it goes to users/ without an id; every other method addresses
		// the existing user by its objectId.
		BLPRequest request = RestMethod.POST.equals(method) ? new BLPUserRequest(method)
				: new BLPUserRequest(method, getObjectId());
		// Checked with has, so a user that never logged in adds no custom token to the request.
		if (has(FIELD_SESSION_TOKEN))
			request.setCustomSessionToken(getSessionToken());
		return request;
	}

	public String getUsername() {
		return getString(FIELD_USERNAME);
	}

	public BLPUser setUsername(String username) {
		put(FIELD_USERNAME, username);
		return this;
	}

	public String getEmail() {
		return getString(FIELD_EMAIL);
	}

	public BLPUser setEmail(String email) {
		put(FIELD_EMAIL, email);
		return this;
	}

	public boolean hasVerifiedEmail() {
		return getBoolean(FIELD_EMAIL_VERIFIED);
	}

	public String getSessionToken() {
		return getString(FIELD_SESSION_TOKEN);
	}

	/**
	 * isNew of a user tells whether its last login created it; a save keeps it.
	 */
	@Override
	public BLPUser save() throws BLPException {
		// super.save() can change isNew, so the value from before the save is put back. A user
		// just created by a Facebook login therefore stays new after its profile is saved.
		boolean created = isNew();
		super.save();
		setIsNew(created);
		return this;
	}

	/**
	 * Creates the account. Nothing stays to be sent afterwards; the user is not logged in by it.
	 */
	public BLPUser signUp() throws BLPException {
		save();
		return this;
	}

	/**
	 * Logs in with the username and password given to the constructor and makes this the current user.
	 */
	public BLPUser logIn() throws BLPException {
		// The credentials go as query parameters of a GET to the login path, read from the fields
		// set by the constructor or the setters.
		BLPRequest request = new BLPUserRequest(RestMethod.GET, Path.LOGIN).addParam(FIELD_USERNAME, getUsername())
				.addParam(FIELD_PASSWORD, getString(FIELD_PASSWORD));
		// Removed before the request so the password is not kept in the object. logInWith then
		// clears removedKeys, so this removal is never sent to the server as a delete.
		remove(FIELD_PASSWORD);
		logInWith(request);
		return this;
	}

	/**
	 * Logs in with a Facebook account, creating the Parse user on its first login. isNew() then tells a
	 * created user (its answer has no updatedAt) from one that existed.
	 */
	public BLPUser logInWithFacebook(String facebookId, String accessToken, Date expirationDate) throws BLPException {
		try {
			// The body has the form {"authData":{"facebook":{id, access_token, expiration_date}}},
			// posted to users/ without an id.
			JSONObject facebook = new JSONObject().put("id", facebookId).put("access_token", accessToken)
					.put("expiration_date", parseDateToString(expirationDate));
			JSONObject authData = new JSONObject().put("authData", new JSONObject().put("facebook", facebook));
			logInWith(new BLPUserRequest(RestMethod.POST).setData(authData));
		} catch (JSONException e) {
			// 107 is the client's bad-response code, used here for a body that could not be built.
			throw new BLPException(107, e);
		}
		// Must come after logInWith, which resets isNew to false. An answer without updatedAt
		// marks a user created by this login.
		setIsNew(!has(FIELD_UPDATED_AT));
		return this;
	}

	private void logInWith(BLPRequest request) throws BLPException {
		executeConnectionAndMergeResponse(request);
		// Clearing the pending keys after the merge makes the merged answer count as saved state,
		// so the next save sends only later changes.
		dirtyKeys.clear();
		removedKeys.clear();
		setIsNew(false);
		// Through BLParse.setCurrentUser this also writes the session token to preferences.
		BLParse.setCurrentUser(this);
	}

	/**
	 * Reloads this user from users/me with its session token.
	 */
	public BLPUser fetchBySessionToken() throws BLPException {
		// Uses Path.CURRENT with this user's token. This is how the user restored by BLParse.init,
		// which holds only the token, gets its other fields.
		executeConnectionAndMergeResponse(new BLPUserRequest(RestMethod.GET, Path.CURRENT)
				.setCustomSessionToken(getSessionToken()));
		return this;
	}

	public static void requestPasswordReset(String email) throws BLPException {
		try {
			// Needs no logged in user. The answer is not used; only a failure comes back, as a
			// BLPException.
			new BLPUserRequest(RestMethod.POST, Path.RESET_PASSWORD).setData(new JSONObject().put(FIELD_EMAIL, email))
					.execute();
		} catch (JSONException e) {
			throw new BLPException(107, e);
		}
	}

	public void logInInBackground(BLPCallback callback) {
		// Wraps the blocking logIn in a BLPAsyncTask. Unlike the tasks in the at package, perform
		// adds no "result" to the callback, so the caller reads this user afterwards.
		new BLPAsyncTask(callback) {
			@Override
			public void perform() throws BLPException {
				logIn();
			}
		}.execute();
	}

	public void logInWithFacebookInBackground(final String facebookId, final String accessToken,
			final Date expirationDate, BLPCallback callback) {
		new BLPAsyncTask(callback) {
			@Override
			public void perform() throws BLPException {
				logInWithFacebook(facebookId, accessToken, expirationDate);
			}
		}.execute();
	}

	public void fetchBySessionTokenInBackground(BLPCallback callback) {
		new BLPAsyncTask(callback) {
			@Override
			public void perform() throws BLPException {
				fetchBySessionToken();
			}
		}.execute();
	}

	public static void requestPasswordResetInBackground(final String email, BLPCallback callback) {
		new BLPAsyncTask(callback) {
			@Override
			public void perform() throws BLPException {
				requestPasswordReset(email);
			}
		}.execute();
	}
}
