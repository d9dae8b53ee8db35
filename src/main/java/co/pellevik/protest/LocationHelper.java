/*
 * Keeps the best location fix seen so far.
 */
package co.pellevik.protest;

import android.location.Location;

public class LocationHelper {

    private Location currentLocation = null;

    public Location addNewLocation(Location newLocation) {
        Location results;
        if (currentLocation == null) {
            currentLocation = newLocation;
            results = currentLocation;
        } else {
            // A strictly later timestamp always replaces the current fix.
            boolean isNew = (newLocation.getTime() - currentLocation.getTime() > 0);
            if (isNew) {
                currentLocation = newLocation;
            } else {
                // An older or same-time fix less than 100 ms behind replaces it only with a
                // smaller accuracy value: with the current fix at 5000 ms and accuracy 20, a new
                // fix at 4950 ms with accuracy 10 is taken, while one at 4900 ms is not.
                isNew = (currentLocation.getTime() - newLocation.getTime() < 100);
                isNew = isNew && (newLocation.getAccuracy() < currentLocation.getAccuracy());
                if (isNew) {
                    currentLocation = newLocation;
                }
            }
            results = currentLocation;
        }
        return results;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }
}
