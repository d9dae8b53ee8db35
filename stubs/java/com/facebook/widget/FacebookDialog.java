// Stand-in for the Facebook Android SDK 3.x FacebookDialog types (no Facebook app or network here).
package com.facebook.widget;

import android.os.Bundle;

/** Holds the callback types for native share dialog results; no native dialog exists here. */
public class FacebookDialog {

    private FacebookDialog() {
    }

    /** A native dialog call awaiting its result. */
    public static class PendingCall {
    }

    /** Result of a native dialog call. */
    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }
}
