/*
 * Keeps one process-wide subscription to network and GPS location updates, feeds every fix into a
 * LocationHelper, and forwards the resulting location and provider events to an optional listener
 * set by a screen. Callers set that listener, call startListeningLocation to seed the helper with
 * last known fixes and subscribe, and call stopListeningLocation to unsubscribe.
 * getCurrentLocation reads from the same helper.
 */
package co.pellevik.protest.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.LocationHelper;

public class LocationUpdatesManager {

	private static LocationUpdatesManager lum = null;
	
	private LocationHelper locationHelper;
	private LocationManager locationManager;
	/**
	 * Registered with both providers. Every callback checks the screen listener for null, so fixes
	 * keep reaching the helper while no screen is listening.
	 */
	private LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	    	CustomLog.debug("LocationListener", "Location!");
	    	// The screen receives the Location returned by addNewLocation, which need not be the
	    	// raw fix from the provider.
	    	Location updatedLocation = locationHelper.addNewLocation(location);
	    	
	    	if(locationListenerInActivity != null) {
	    		locationListenerInActivity.onLocationChanged(updatedLocation);
	    	}
	    }
	    
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	if(locationListenerInActivity != null) {
	    		locationListenerInActivity.onStatusChanged(provider, status, extras);
	    	}
	    }

	    public void onProviderEnabled(String provider) {
	    	if(locationListenerInActivity != null) {
	    		locationListenerInActivity.onProviderEnabled(provider);
	    	}
	    }

	    public void onProviderDisabled(String provider) {
	    	if(locationListenerInActivity != null) {
	    		locationListenerInActivity.onProviderDisabled(provider);
	    	}
	    }
	};
	
	private LocationListener locationListenerInActivity;
	
	private LocationUpdatesManager(Context context) {
		this.locationHelper = new LocationHelper();
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * The context is used only on the first call, to look up the LocationManager; later calls
	 * ignore it.
	 */
	public static LocationUpdatesManager getInstance(Context context) {
		if(LocationUpdatesManager.lum == null) {
			LocationUpdatesManager.lum = new LocationUpdatesManager(context);
		}
		
		return LocationUpdatesManager.lum;
	}
	
	/*
	 * Getters and Setters
	 */
	
	public Location getCurrentLocation() {
		return this.locationHelper.getCurrentLocation();
	}
	
	/**
	 * Replaces any earlier listener. Passing null stops forwarding but does not stop updates.
	 */
	public void setLocationListener(LocationListener ll) {
		this.locationListenerInActivity = ll;
	}
	
	
	public void startListeningLocation() {
		Location lastLocationFromNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    Location lastLocationFromGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    // Network is fed first and GPS second, so when both have a last known fix the GPS one
	    // reaches the helper last.
	    if(lastLocationFromNetwork != null) {
	    	locationHelper.addNewLocation(lastLocationFromNetwork);
	    }
	    if(lastLocationFromGPS != null) {
	    	locationHelper.addNewLocation(lastLocationFromGPS);
	    }
	    // Zero minimum time and zero minimum distance ask for every update either provider
	    // produces.
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

	}
	
	public void stopListeningLocation() {
		locationManager.removeUpdates(locationListener);
	}
}
