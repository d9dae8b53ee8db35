// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper (no network and no Facebook login UI here).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Ties an activity's status callback to the active session from onCreate and while the activity
 * is resumed (detached on pause). The stand-in's login and dialogs never start an activity, so
 * there is no activity result to deliver.
 */
public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK, which creates and sets a new active session here when none exists, this only
     * attaches the callback, and onSaveInstanceState keeps nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    /** Attaches the callback to the active session, which may have opened meanwhile. */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        // Nothing pending: no login activity and no native share dialog exist in the stand-in.
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }
}
