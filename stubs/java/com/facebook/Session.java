// Stand-in for the Facebook Android SDK 3.x Session (no network and no Facebook login UI here).
// It knows at most one Facebook account, set by a test or run with Session.setTestAccount.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Facebook session. openActiveSession opens it when a test account is set (state OPENED, with an
 * access token and an expiry date 60 days ahead) and otherwise closes it with CLOSED_LOGIN_FAILED
 * and a FacebookException. Status callbacks run later on the main looper, as after a real login.
 */
public class Session {

    /** Called on the main looper whenever the session's state changes. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Request for more permissions on an open session. */
    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private int requestCode;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
        }

        /**
         * The request code is stored but never read here, whereas the SDK uses it to match the
         * result of the permission request.
         */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    // The one account this stand-in knows (null id: no account).
    private static volatile String accountId;
    private static volatile String accountUsername;
    private static volatile String accountEmail;
    private static volatile Session activeSession;
    private static int tokenCounter;

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private volatile SessionState state;
    private volatile String accessToken;
    private volatile Date expirationDate;

    private Session(SessionState state) {
        this.state = state;
    }

    /**
     * Sets the Facebook account the stand-in signs in with; a null id clears it. Either way the
     * current active session is closed and dropped, so the next openActiveSession uses the new
     * account.
     */
    public static synchronized void setTestAccount(String id, String username, String email) {
        accountId = id;
        accountUsername = id == null ? null : username;
        accountEmail = id == null ? null : email;
        Session old = activeSession;
        if (old != null) {
            old.state = SessionState.CLOSED;
            old.accessToken = null;
            old.expirationDate = null;
        }
        activeSession = null;
        com.facebook.widget.WebDialog.resetStandIn();
    }

    static String getAccountId() {
        return accountId;
    }

    static String getAccountUsername() {
        return accountUsername;
    }

    static String getAccountEmail() {
        return accountEmail;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Opens a new active session with the test account, or fails it when none is set. The callback
     * is told the outcome later on the main looper.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        final Session session;
        final Exception error;
        synchronized (Session.class) {
            // The activity and allowLoginUI are ignored and a session is always returned. The SDK,
            // when allowLoginUI is false and no token is cached, returns null without opening a
            // session.
            if (accountId != null) {
                session = new Session(SessionState.OPENED);
                session.accessToken = newToken();
                session.expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
                error = null;
            } else {
                session = new Session(SessionState.CLOSED_LOGIN_FAILED);
                error = new FacebookException("No Facebook account is available");
            }
            activeSession = session;
        }
        session.addCallback(callback);
        // Only the final state is reported here, whereas the SDK reports OPENING before OPENED.
        session.postStateChange(error);
        return session;
    }

    private static synchronized String newToken() {
        tokenCounter++;
        return "standin-token-" + accountId + "-" + tokenCounter;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /** Grants the permissions at once: the state becomes OPENED_TOKEN_UPDATED with a new token. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: the session is not open");
        }
        for (String p : request.permissions) {
            if (!permissions.contains(p)) {
                permissions.add(p);
            }
        }
        accessToken = newToken();
        state = SessionState.OPENED_TOKEN_UPDATED;
        postStateChange(null);
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void postStateChange(final Exception error) {
        final SessionState reported = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback c : callbacks) {
                    c.call(Session.this, reported, error);
                }
            }
        });
    }
}
