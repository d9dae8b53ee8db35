// Stand-in for the Facebook Android SDK 3.x Response (no network here).
package com.facebook;

/** Answer to a stand-in Request; carries nothing the app reads. */
public class Response {

    Response() {
    }
}
