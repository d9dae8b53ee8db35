// Stand-in for the Google Maps Android API Marker (no map renderer or Google service here).
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on a GoogleMap; made only by GoogleMap.addMarker. */
public final class Marker {

    /**
     * These fields are fixed at creation, unlike the real Marker, which setPosition and setTitle
     * can change.
     */
    private final LatLng position;
    private final String title;
    private final Consumer<Marker> infoWindowShower;

    /** Used by GoogleMap.addMarker; infoWindowShower puts this marker's info window on the map. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Shows this marker's info window in the map view (see GoogleMap.getInfoWindowView). */
    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", " + title + "}";
    }
}
