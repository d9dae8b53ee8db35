// Stand-in for the Facebook Android SDK 3.x SessionState (no Facebook service here).
package com.facebook;

/** States a stand-in Session goes through. */
public enum SessionState {
    /**
     * There is no CREATED or OPENING state, unlike the SDK.
     */
    OPENED(true, false),
    OPENED_TOKEN_UPDATED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
