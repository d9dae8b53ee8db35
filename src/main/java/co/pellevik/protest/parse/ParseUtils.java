/*
 * Central entry point for the app's backend work. It holds the class and field name strings that
 * every task in the at package uses, the integer error codes, and static methods that build user
 * templates and start one task object per action. Each action method logs its name, wraps its
 * arguments in a task and calls execute. Because the methods return nothing, results and errors
 * reach the caller only through the BLPCallback they pass in. Login and logout go straight to
 * BLPUser and BLParse, whose current user the tasks later read with BLParse.getCurrentUser.
 */
package co.pellevik.protest.parse;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.parse.at.BlockProtestAT;
import co.pellevik.protest.parse.at.CompleteFacebookUserAT;
import co.pellevik.protest.parse.at.CreateProtestAT;
import co.pellevik.protest.parse.at.GetUserStatisticsAT;
import co.pellevik.protest.parse.at.HateProtestAT;
import co.pellevik.protest.parse.at.IsUserObservingProtestAT;
import co.pellevik.protest.parse.at.IsUserSupportedAT;
import co.pellevik.protest.parse.at.LoveProtestAT;
import co.pellevik.protest.parse.at.RegisterUserAT;
import co.pellevik.protest.parse.at.SupportUserAT;
import co.pellevik.protest.parse.at.UnsupportUserAT;
import co.pellevik.protest.parse.at.UpdateUserWithImageAT;

import java.io.File;

public class ParseUtils{

	/**
	 * Tag passed to CustomLog.debug by every method here; each log entry is the method name with a
	 * leading dot.
	 */
	private static final String LOGTAG = "ParseUtils";
	//------------------------------------------------------------------------------------------------------------------
	//								Classnames and FIelds
	//------------------------------------------------------------------------------------------------------------------
	public static final String CLASSNAME_USER = "_User";
	/**
	 * Backend class names that the tasks pass to the BLPObject and BLPQuery constructors, so each
	 * string must match the stored class exactly, including case.
	 */
	public static final String CLASSNAME_USER_PUBLIC = "UserPublic";
	public static final String CLASSNAME_REL_USER_USER = "RelationUserUser";
	public static final String CLASSNAME_REL_USER_PROTEST = "RelationUserProtest";
	public static final String CLASSNAME_PROTEST = "Protest";
	public static final String CLASSNAME_PROTEST_PUBLIC = "ProtestPublic";
	/**
	 * One row per blocked protest; BlockProtestAT creates the row on the first block and only
	 * raises its counter after that.
	 */
	public static final String CLASSNAME_PROTEST_TO_BLOCK = "PROTEST_TO_BLOCK";
	/**
	 * Global record; the tasks here read it with getFirst and update that first row only.
	 */
	public static final String CLASSNAME_LIFE_OF_PROTEST = "LIFE_OF_PROTEST";
	
	public static final String FIELD_OBJECTID = "objectId";
	public static final String FIELD_CREATEDAT = "createdAt";
	//------------------------------------------------------------------------------------------------------------------
	//								User Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_U_USERNAME = "username";
	/**
	 * Keys written on user records; createUserTemplate passes username, password and email to the
	 * BLPUser constructor and also puts them under these keys.
	 */
	public static final String FIELD_U_PASSWORD = "password";
	public static final String FIELD_U_EMAIL = "email";
	public static final String FIELD_U_IMAGE = "image";
	public static final String FIELD_U_LOCATION = "location";
	public static final String FIELD_U_AGE = "age";
	public static final String FIELD_U_GENDER = "gender";
	/**
	 * Pointer from a user to its UserPublic record; isUserComplete treats the presence of this
	 * pointer as the sign that the user is fully set up.
	 */
	public static final String FIELD_U_USERPUBLIC = "userPublic";
	public static final String FIELD_U_TOKEN = "sessionToken";
	
	public static final String VALUE_U_IMAGE = "image.png";
	//------------------------------------------------------------------------------------------------------------------
	//								User Public Fileds
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_UP_USER = "user";
	/**
	 * Counters on the UserPublic record, all set to 0 by createUserPublicTemplate; CreateProtestAT
	 * raises protests by one for each protest a user publishes.
	 */
	public static final String FIELD_UP_PROTESTS = "protests";
	public static final String FIELD_UP_SUPPORTING = "supporting";
	public static final String FIELD_UP_SUPPORTED = "supported";
	//------------------------------------------------------------------------------------------------------------------
	//								Protest Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_P_SLOGAN = "slogan";
	/**
	 * Same key text as FIELD_UP_USER, FIELD_PTB_USER and FIELD_RUP_SUPPORTER; each of these
	 * belongs to a different class, so the shared text does not clash.
	 */
	public static final String FIELD_P_USER = "user";
	public static final String FIELD_P_LOCATION = "location";
	public static final String FIELD_P_DESCRIPTION = "description";
	public static final String FIELD_P_VIDEOWIDTH = "videoWidth";
	public static final String FIELD_P_VIDEOHEIGHT = "videoHeight";
	public static final String FIELD_P_VIDEO = "video";
	public static final String FIELD_P_IMAGE = "image";
	/**
	 * Pointer from a Protest to its ProtestPublic record; the love and hate tasks follow it to
	 * raise the counters.
	 */
	public static final String FIELD_P_PROTESTPUBLIC = "protestPublic";
	
	/**
	 * Names given by CreateProtestAT to the uploaded video and to the rotated first-frame
	 * thumbnail.
	 */
	public static final String VALUE_P_VIDEO = "video.mp4";
	public static final String VALUE_P_IMAGE = "image.png";
	//------------------------------------------------------------------------------------------------------------------
	//								Protest Public Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_PP_LOVES = "loves";
	/**
	 * CreateProtestAT starts loves, hates and observes at 0 and dying at false, then sets alive to
	 * true once the Protest is saved; HateProtestAT may later set alive to false or dying to true.
	 */
	public static final String FIELD_PP_HATES = "hates";
	public static final String FIELD_PP_DYING = "dying";
	public static final String FIELD_PP_ALIVE = "alive";
	public static final String FIELD_PP_OBSERVES = "observes";
	public static final String FIELD_PP_PROTEST = "protest";
	//------------------------------------------------------------------------------------------------------------------
	//								Protest To Block Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_PTB_PROTEST = "protest";
	public static final String FIELD_PTB_USER = "user";
	/**
	 * Number of block requests for the protest; set to 1 on the first block and incremented after
	 * that.
	 */
	public static final String FIELD_PTB_BLOCKS = "blocks";
	//------------------------------------------------------------------------------------------------------------------
	//								Relation User User Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_RUU_SUPPORTER = "supporter";
	/**
	 * Each RelationUserUser row links one supporter to one supported user; GetUserStatisticsAT
	 * counts rows on each side of this link.
	 */
	public static final String FIELD_RUU_SUPPORTED = "supported";
	//------------------------------------------------------------------------------------------------------------------
	//								Relation User Protest Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_RUP_PROTEST = "protest";
	/**
	 * Holds the user who loved or hated the protest; the stored key text is user.
	 */
	public static final String FIELD_RUP_SUPPORTER = "user";
	/**
	 * True for a love and false for a hate; the tasks save at most one such row per user and
	 * protest.
	 */
	public static final String FIELD_RUP_LOVES = "loves";
	//------------------------------------------------------------------------------------------------------------------
	//								Life of Protest Fields
	//------------------------------------------------------------------------------------------------------------------
	public static final String FIELD_LOP_PROTESTS = "protestsNumber";
	/**
	 * Running totals: CompleteFacebookUserAT raises usersNumber and CreateProtestAT raises
	 * protestsNumber, each by one.
	 */
	public static final String FIELD_LOP_USERS = "usersNumber";
	/**
	 * Thresholds that HateProtestAT reads to decide whether a protest is dying or dead; they are
	 * stored on the record and never changed here.
	 */
	public static final String FIELD_LOP_DIE_MINIMUM_PROTESTS = "dieMinimumProtests";
	public static final String FIELD_LOP_INCUBATION_DAYS = "incubationDays";
	public static final String FIELD_LOP_DIE_MINIMUM_OBSERVES = "dieMinimumObserves";
	public static final String FIELD_LOP_DIE_MINIMUM_RATIO = "dieMinimumRatio";
	//------------------------------------------------------------------------------------------------------------------
	//							Other
	//------------------------------------------------------------------------------------------------------------------
	public static final String VALUE_STD_VIDEO_FILENAME = "protest.mp4";
	//------------------------------------------------------------------------------------------------------------------
	//								Error Codes
	//------------------------------------------------------------------------------------------------------------------
	public static final int ERROR_NONE = 0;
	/**
	 * General codes run from 0 to 4; the 100 range names failures in registration, login and user
	 * updates.
	 */
	public static final int ERROR_CONNECTION = 1;
	public static final int ERROR_UNKNOWN = 2;
	public static final int ERROR_FILE = 3;
	public static final int ERROR_ACTION_FAILED = 4;
	public static final int ERROR_REGISTER_EMAIL_TAKEN = 100;
	public static final int ERROR_REGISTER_EMAIL_INVALID = 101;
	public static final int ERROR_REGISTER_USERNAME_TAKEN = 102;
	public static final int ERROR_REGISTER_USERNAME_INVALID = 103;
	public static final int ERROR_LOGIN_CREDENTIALS_INVALID = 104;
	public static final int ERROR_FBLOGIN_INTERRUPTED = 105;
	public static final int ERROR_USERUPDATE_EMAIL_TAKEN = 106;
	public static final int ERROR_USERUPDATE_USERNAME_TAKEN = 107;
	public static final int ERROR_LOGIN_TOKEN_INVALID = 108;

	/**
	 * Builds a user in memory with default values: age 18, an empty location and gender true.
	 * Nothing here saves it; RegisterUserAT receives it for that.
	 */
	public static BLPUser createUserTemplate(final String login, final String password, final String email) {
		CustomLog.debug(LOGTAG, ".createUserTemplate");
		BLPUser user = new BLPUser(login, password, email);
		user.put(FIELD_U_USERNAME, login)
			.put(FIELD_U_PASSWORD, password)
			.put(FIELD_U_EMAIL, email)
			.put(FIELD_U_AGE, 18)
			.put(FIELD_U_LOCATION, "")
			.put(FIELD_U_GENDER, true);
		return user;
	}

	/**
	 * Builds a UserPublic record in memory with all three counters at 0. It has no user pointer
	 * until a task links it.
	 */
	public static BLPObject createUserPublicTemplate() {
		CustomLog.debug(LOGTAG, ".createUserPublicTemplate");
		BLPObject userPublicSection = new BLPObject(CLASSNAME_USER_PUBLIC);
		userPublicSection.put(FIELD_UP_PROTESTS, 0)
						 .put(FIELD_UP_SUPPORTING, 0)
						 .put(FIELD_UP_SUPPORTED, 0);
		return userPublicSection;
	}

	/**
	 * Builds both templates and passes them to RegisterUserAT. Any error code, such as
	 * ERROR_REGISTER_EMAIL_TAKEN, can only come back through callback.
	 */
	public static void registerUser(final String login, final String password, final String email, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".registerUser");
		BLPUser user = createUserTemplate(login, password, email);
		BLPObject userPublic = createUserPublicTemplate();
		new RegisterUserAT(user, userPublic, callback).execute();
	}
	
	/**
	 * Builds a user from credentials only, with no email, and logs in through logInInBackground,
	 * which takes the callback directly instead of going through a task.
	 */
	public static void loginUser(final String login, final String password, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".loginUser");
		BLPUser user = new BLPUser(login, password);
		user.logInInBackground(callback);
	}
	
	/**
	 * Makes no server call; it only clears the current user held by BLParse.
	 */
	public static void logoutUser() {
		CustomLog.debug(LOGTAG, ".logoutUser");
		BLParse.setCurrentUser(null);
	}
	
	/**
	 * For a user who already exists: no username or password template is built, and only a new
	 * UserPublic record is created and linked.
	 */
	public static void completeFacebookUser(final BLPUser user, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".registerFacebookUser");
		BLPObject userPublic = createUserPublicTemplate();
		new CompleteFacebookUserAT(user, userPublic, callback).execute();
	}
	
	/**
	 * Needs a current user, because the result of getCurrentUser is dereferenced without a null
	 * check. The user counts as complete with a non-empty email and a username of at most
	 * Config.LOGIN_LENGTH_MAX characters; for example, with a maximum of 20 a 25-character name
	 * fails.
	 */
	public static boolean isCurrentUserDataComplete() {
		CustomLog.debug(LOGTAG, ".isCurrentUserDataComplete");
		BLPUser currentUser = BLParse.getCurrentUser();
		return 	currentUser.getEmail() != null && !currentUser.getEmail().isEmpty() &&
				currentUser.getUsername().length() <= Config.LOGIN_LENGTH_MAX;
	}
	
	/**
	 * Checks something other than isCurrentUserDataComplete does: only whether the user carries a
	 * UserPublic pointer, which the registration tasks set.
	 */
	public static boolean isUserComplete(final BLPUser user) {
		CustomLog.debug(LOGTAG, ".isUserComplete");
		return user.getBLPObject(FIELD_U_USERPUBLIC) != null;
	}
	
	/**
	 * Passes the image file untouched to UpdateUserWithImageAT; the outcome arrives through
	 * callback.
	 */
	public static void updateUserWithImage(final BLPUser user, final File image, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".updateUserWithImage");
		new UpdateUserWithImageAT(user, image, callback).execute();
	}
	
	/**
	 * Latitude and longitude become the protest's location; the video dimensions are stored as
	 * given and are not read from the file.
	 */
	public static void createProtest(final String slogan, final String description, final double latitude, 
			final double longitude, final int videoWidth, final int videoHeight, final File video, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".createProtest");
		new CreateProtestAT(slogan, description, latitude, longitude, videoWidth, videoHeight, video, callback).execute();
	}
	
	/**
	 * The callback receives result, and also loves when result is true.
	 */
	public static void isUserObservingProtest(final String protestId, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".isUserObservingProtest");
		new IsUserObservingProtestAT(protestId, callback).execute();
	}
	
	/**
	 * Works from the protest id only; the current user is recorded only when the block row is
	 * first created.
	 */
	public static void blockProtest(final String protestId, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".blockProtest");
		new BlockProtestAT(protestId, callback).execute();
	}
	
	/**
	 * Love and hate share one relation row per user, so whichever comes first is the only one that
	 * counts.
	 */
	public static void loveProtest(final String protestId, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".loveProtest");
		new LoveProtestAT(protestId, callback).execute();
	}
	
	public static void hateProtest(final String protestId, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".hateProtest");
		new HateProtestAT(protestId, callback).execute();
	}
	
	/**
	 * Support and unsupport act between the current user and the user passed in.
	 */
	public static void supportUser(final BLPUser user, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".supportUser");
		new SupportUserAT(user, callback).execute();
	}
	
	public static void unsupportUser(final BLPUser user, final BLPCallback callback){
		CustomLog.debug(LOGTAG, ".unsupportUser");
		new UnsupportUserAT(user, callback).execute();
	}

	/**
	 * The callback receives result as a boolean.
	 */
	public static void isUserSupported(final BLPUser user, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".isUserSupported");
		new IsUserSupportedAT(user, callback).execute();
	}

	/**
	 * The callback receives three counts: protests, supporters and supported.
	 */
	public static void getUserStatistics(final BLPUser user, final BLPCallback callback) {
		CustomLog.debug(LOGTAG, ".getUserStatistics");
		new GetUserStatisticsAT(user, callback).execute();
	}
}
