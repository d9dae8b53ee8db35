// Stand-in for the Facebook Android SDK 3.x GraphUser (no network here).
package com.facebook.model;

/** A Facebook user as the "me" request returns it. */
public interface GraphUser {

    String getId();

    String getUsername();

    /** A Graph property by name, e.g. "email"; null when absent. */
    Object getProperty(String name);
}
