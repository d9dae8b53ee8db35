// Stand-in for the Google Maps Android API MarkerOptions (no map renderer or Google service here).
package com.google.android.gms.maps.model;

/** Builder for a marker; GoogleMap.addMarker copies the values, so one instance can be reused. */
public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** The plain map view draws no icons. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        // The icon is dropped, unlike the real MarkerOptions, which keeps it for getIcon.
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
