// Stand-in for the Google Maps Android API CameraPosition (no map renderer or Google service here).
package com.google.android.gms.maps.model;

/** Where the map's camera looks and how far it is zoomed in. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * Target is not checked for null, unlike the real constructor, which throws.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
