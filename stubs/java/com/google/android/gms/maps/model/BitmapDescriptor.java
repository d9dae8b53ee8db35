// Stand-in for the Google Maps Android API BitmapDescriptor (no map renderer or Google service here).
package com.google.android.gms.maps.model;

/** A marker image; the plain map view draws none. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
