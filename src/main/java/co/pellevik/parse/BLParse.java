/*
 * Keeps process-wide static state for the Parse client: the keys given to init, the preferences
 * store and the current user. init has to run before requests need the keys or before a login can
 * be remembered. setCurrentUser keeps the in-memory user and the stored token in step, and the
 * static getters hand this state to the code that builds requests.
 */
package co.pellevik.parse;

import android.content.Context;
import android.content.SharedPreferences;

import co.pellevik.protest.Config;

/**
 * Holds the application keys and the current user. The session token of the current user is kept in the
 * {@link Config#PREFERENCES} store, so a login survives a restart of the application.
 */
public final class BLParse {
	private static String           applicationId;
	private static String           restApiKey;
	private static SharedPreferences preferences;
	private static BLPUser          currentUser;

	private BLParse() {
	}

	/**
	 * Keeps the keys and restores the current user from a stored session token. The restored user holds
	 * only the token until it is fetched.
	 */
	public static void init(Context context, String parseApplicationId, String parseRestApiKey) {
		applicationId = parseApplicationId;
		restApiKey = parseRestApiKey;
		preferences = context.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
		// Cleared first so that a second init with no stored token keeps no user from before.
		currentUser = null;
		String token = preferences.getString(Config.PREFERENCES_SESSION_TOKEN, null);
		if (token != null) {
			currentUser = new BLPUser();
			// Marked as not new because the account already exists on the server;
			// fetchBySessionToken fills in the other fields.
			currentUser.put(BLPUser.FIELD_SESSION_TOKEN, token).setIsNew(false);
		}
	}

	public static String getParseApplicationId() {
		return applicationId;
	}

	public static String getParseRestApiKey() {
		return restApiKey;
	}

	public static BLPUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * Sets the logged in user and stores its session token; null logs out and forgets the token.
	 */
	public static void setCurrentUser(BLPUser user) {
		currentUser = user;
		// Before init there is no store, so the user is held only in memory.
		if (preferences != null) {
			// commit writes synchronously, so the stored token matches the current user once this
			// call returns.
			if (user == null)
				preferences.edit().remove(Config.PREFERENCES_SESSION_TOKEN).commit();
			else
				preferences.edit().putString(Config.PREFERENCES_SESSION_TOKEN, user.getSessionToken()).commit();
		}
	}

	public static String getSessionToken() {
		return currentUser == null ? null : currentUser.getSessionToken();
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null && !currentUser.getSessionToken().isEmpty();
	}
}
