// Stand-in for the Google Maps Android API BitmapDescriptorFactory (no map renderer or Google service here).
package com.google.android.gms.maps.model;

/** Makes marker images. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * resourceId is ignored, unlike the real factory, which loads it.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
