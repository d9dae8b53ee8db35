// Stand-in for the Facebook Android SDK 3.x WebDialog feed dialog (no network and no web view here):
// show() reports the outcome to the listener without any UI.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Feed dialog. show() answers the listener later on the main looper: a Bundle with "post_id" when
 * the session is open, else a FacebookException.
 */
public class WebDialog {

    /** Outcome of a dialog: values on success, error otherwise. */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** Builds a feed dialog for a session and its post parameters (name, picture, link ...). */
    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }

    private static int postCounter;
    private static volatile Bundle lastFeedPost;

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        final Bundle values;
        final FacebookException error;
        if (session != null && session.isOpened()) {
            values = new Bundle();
            values.putString("post_id", nextPostId());
            Bundle posted = new Bundle(parameters);
            posted.putString("post_id", values.getString("post_id"));
            lastFeedPost = posted;
            error = null;
        } else {
            // A closed session gets an empty Bundle alongside the error, while the SDK passes null
            // values with an error. A user cancel, which the SDK reports as
            // FacebookOperationCanceledException, never happens here.
            values = new Bundle();
            error = new FacebookException("No open Facebook session");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(values, error);
                }
            }
        });
    }

    private static synchronized String nextPostId() {
        postCounter++;
        return "standin_post_" + postCounter;
    }

    /**
     * For tests: the parameters of the last feed post (plus its "post_id"), or null when nothing
     * was posted since the last Session.setTestAccount.
     */
    public static Bundle getLastFeedPost() {
        return lastFeedPost;
    }

    /** Called by Session.setTestAccount. */
    public static void resetStandIn() {
        lastFeedPost = null;
    }
}
