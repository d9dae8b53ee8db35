// Stand-in for the Google Maps Android API BitmapDescriptor (no map renderer or Google service here).
package com.google.android.gms.maps.model;

/** A marker image, named by its drawable resource id. */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
