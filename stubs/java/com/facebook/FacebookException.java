// Stand-in for the Facebook Android SDK 3.x FacebookException (no Facebook service here).
package com.facebook;

/** Error reported by the Facebook stand-in. */
public class FacebookException extends RuntimeException {

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
