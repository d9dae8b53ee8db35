// Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException (no Facebook service here).
package com.facebook;

/** The user cancelled a Facebook operation. */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException() {
        super();
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
