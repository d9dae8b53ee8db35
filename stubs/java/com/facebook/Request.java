// Stand-in for the Facebook Android SDK 3.x Request (no network here): the "me" request answers
// with the account set by Session.setTestAccount.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/** A Graph request; only the "me" request exists. */
public class Request {

    /** Receives the user of a "me" request. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Answers the callback later on the main looper: the test account as a GraphUser when the
     * session is open and an account is set, else a null user.
     */
    public void executeAsync() {
        // Unlike the SDK, where executeAsync returns a RequestAsyncTask and a failure arrives as
        // an error in the Response, this returns nothing, and a closed session or missing account
        // only yields a null user.
        final GraphUser user;
        String id = Session.getAccountId();
        if (session != null && session.isOpened() && id != null) {
            user = new StandInGraphUser(id, Session.getAccountUsername(), Session.getAccountEmail());
        } else {
            user = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }

    private static final class StandInGraphUser implements GraphUser {
        private final Map<String, Object> properties = new HashMap<String, Object>();

        StandInGraphUser(String id, String username, String email) {
            properties.put("id", id);
            properties.put("username", username);
            properties.put("email", email);
        }

        @Override
        public String getId() {
            return (String) properties.get("id");
        }

        @Override
        public String getUsername() {
            return (String) properties.get("username");
        }

        @Override
        public Object getProperty(String name) {
            return properties.get(name);
        }
    }
}
