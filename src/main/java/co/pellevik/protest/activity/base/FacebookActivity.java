/*
 * Connects the Facebook SDK session to the app's BLParse login and reports each outcome through
 * overridable hooks. Every lifecycle callback and onActivityResult is passed on to a
 * UiLifecycleHelper built in onCreate. facebookLogin opens a session, and session changes arrive
 * in onSessionStateChange through the shared callback. An opened session first fires
 * onFacebookLoginStarted. If a BLParse user is already current, success is reported with a null
 * user; otherwise a Graph "me" request is made and its id and the session token are passed to
 * BLPUser, which calls the success or failure hook. A token update calls
 * onFacebookPermissionsUpdated instead.
 */
package co.pellevik.protest.activity.base;

import android.content.Intent;
import android.os.Bundle;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.CustomLog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.util.Arrays;

public class FacebookActivity extends BaseFragmentActivity {

    /*
     * CONSTANTS
     * 
     */

    private final String LOGTAG = "LoginActivity";

    /*
     * TYPES
     * 
     */

    protected static final int REAUTH_ACTIVITY_CODE = 100;

    /*
     * VARIABLES
     * 
     */

    protected UiLifecycleHelper uiHelper;
    /**
     * The helper and facebookLogin both use this one callback, so all session changes reach
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            CustomLog.debug(LOGTAG, ".Session.StatusCallback.call()");

            onSessionStateChange(session, state, exception);
        }
    };

    /*
     * LIFECYCLE
     * 
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);

        // facebook stuff
        uiHelper = new UiLifecycleHelper(this, callback);
        // The helper is created here and used by the other lifecycle methods, so those calls rely
        // on onCreate having run.
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        CustomLog.debug(LOGTAG, ".onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        CustomLog.debug(LOGTAG, ".onResume");
        super.onResume();

        // facebook stuff
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CustomLog.debug(LOGTAG, ".onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // facebook stuff
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                onFacebookPendingCallFailure(pendingCall, error, data);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                onFacebookPendingCallSuccess(pendingCall, data);
            }
        });
    }

    protected void onFacebookPendingCallSuccess(FacebookDialog.PendingCall pendingCall, Bundle data) {
        CustomLog.debug(LOGTAG, ".onFacebookPendingCallSuccess()");
    }

    protected void onFacebookPendingCallFailure(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        CustomLog.debug(LOGTAG, ".onFacebookPendingCallFailure()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CustomLog.debug(LOGTAG, ".onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        // facebook stuff
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        CustomLog.debug(LOGTAG, ".onPause");
        super.onPause();

        // facebook stuff
        uiHelper.onPause();
    }

    @Override
    public void onStop() {
        CustomLog.debug(LOGTAG, ".onStop");
        super.onStop();

        // facebook stuff
        uiHelper.onStop();
    }

    @Override
    public void onDestroy() {
        CustomLog.debug(LOGTAG, ".onDestroy");
        super.onDestroy();

        // facebook stuff
        uiHelper.onDestroy();
    }

    /*
     * METHODS
     * 
     */

    public void facebookLogin() {
        // Passing true allows the SDK to show its login UI when no cached session can be opened.
        // The result arrives through callback.
        Session.openActiveSession(this, true, callback);
    }

    protected void requestPublishPermissions(Session session) {
        // A null session is ignored without any callback. The request code 100 brings the
        // permission result back through onActivityResult, which hands it to uiHelper.
        if (session != null) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions"))
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        CustomLog.debug(LOGTAG, ".onSessionStateChange()");

        // OPENED_TOKEN_UPDATED is checked before isOpened because that state also counts as
        // opened. In the other order, a permission update would start the whole login flow again.
        if (session == null)
            CustomLog.debug(LOGTAG, ".onSessionStateChange()", "> no facebook session available!");

        else if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
            onFacebookPermissionsUpdated();

        else if (state.isOpened()) {
            CustomLog.debug(LOGTAG, ".onSessionStateChange()", "> facebook session opened");

            onFacebookLoginStarted();

            // When a BLParse user is already current, the Graph request and account linking are
            // skipped, and success is reported with a null user.
            if (BLParse.getCurrentUser() != null) {
                CustomLog.debug(LOGTAG, ".onSessionStateChange()", "> parse user is logged in so stop fb requests and logging in");
                onFacebookLoginSuccess(null);
            }

            else {
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A failed request (no network, a revoked token) gives no user.
                        if (user == null) {
                            onFacebookLoginFailure();
                            return;
                        }
                        BLPUser blpuser = new BLPUser();
                        // The token and expiry are read from the active session rather than the
                        // session parameter, so the active session must still be open when the
                        // request completes.
                        blpuser.logInWithFacebookInBackground(user.getId(), Session.getActiveSession().getAccessToken(),
                                Session.getActiveSession().getExpirationDate(), new BLPCallback() {

                                    @Override
                                    public void onSuccess() {
                                        // This runs after the background BLParse login succeeds,
                                        // so overrides can treat the user as authenticated here.
                                        onFacebookLoginSuccess(user);
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        onFacebookLoginFailure();
                                    }
                                });
                    }
                });
                request.executeAsync();
            }
        }

        else if (state.isClosed())
            CustomLog.debug(LOGTAG, ".onSessionStateChange()", "> facebook session closed!");
    }

    /**
     * This function is called after session state is changed to OPENED. After this facebook and parse accounts should be
     * tied and user should be authenticated
     */
    protected void onFacebookLoginStarted() {
        // The default only logs. This hook runs before the linking outcome is known, for example
        // to show progress.
        CustomLog.debug(LOGTAG, ".onFacebookLoginStarted");
    }

    /**
     * After this user should be ready to use
     * 
     * @param user
     * tied Facebook user, or null if a parse user was already logged in
     */
    protected void onFacebookLoginSuccess(GraphUser user) {
        CustomLog.debug(LOGTAG, ".onFacebookLoginSuccess");
    }

    /**
     * Called when the Graph request returns no user or the BLParse login reports an error code.
     * The error code is not passed on.
     */
    protected void onFacebookLoginFailure() {
        CustomLog.debug(LOGTAG, ".onFacebookLoginFailure");
    }

    protected void onFacebookPermissionsUpdated() {
        CustomLog.debug(LOGTAG, ".onFacebookPermissionsUpdated");
    }
}
