/*
 * Reverse-geocodes a Location off the UI thread into a short place label and hands that label to
 * the Callback under the key "result". doInBackground produces an error code, and onPostExecute
 * reports it to the same Callback on the UI thread: only NONE leads to onSuccess, and every other
 * code leads to onFailure.
 */
package co.pellevik.protest.at;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import co.pellevik.protest.Callback;
import co.pellevik.protest.CustomLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressAT extends AsyncTask<Location, Void, Integer> {

	private static final String LOGTAG = "GetAddressAT";
	
	private final static int NONE 					= 0;
	private final static int CONNECTION_FAILED 		= 1;
	private final static int BAD_LOCATION 			= 2;
	private final static int POOR_ADDRESS 			= 3;
	private final static int NO_ADDRESS 			= 4;
	
	private Context context;
	private Callback callback;
	
	public GetAddressAT(Context context, Callback callback) {
		CustomLog.debug(LOGTAG, ".GetAddressAT()");
		
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected Integer doInBackground(Location... params) {
		CustomLog.debug(LOGTAG, ".doInBackground()");
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		// Only the first Location passed to execute() is used, so the task must be started with at
		// least one.
		Location loc = params[0];
		List<Address> addresses = null;
		int errorCode = NONE;

		try {
			addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		} catch(IOException e) {
			CustomLog.error(LOGTAG, ".doInBackground()", "> network is unavailable", e);
			errorCode = CONNECTION_FAILED;
		} catch(IllegalArgumentException e) {
			CustomLog.error(LOGTAG, ".doInBackground()", "> bad location (edge values not allowed) ", e);
			errorCode = BAD_LOCATION;
		}
		
		// When getFromLocation throws, addresses stays null, and this branch overwrites
		// CONNECTION_FAILED or BAD_LOCATION with NO_ADDRESS. An empty result list ends the same
		// way.
		if(addresses != null && addresses.size() > 0) {
			Address address = addresses.get(0);
			
			// For locality "Oslo" and country "Norway" the label is "Oslo, Norway". With no
			// locality it is just "Norway". With no country nothing is stored and the code is
			// POOR_ADDRESS.
			if(address.getLocality() != null && address.getCountryName() != null) {
				callback.addParam("result", String.format("%s, %s", address.getLocality(), address.getCountryName()));
			} else if(address.getCountryName() != null) {
				callback.addParam("result", String.format("%s", address.getCountryName()));
			} else {
				errorCode = POOR_ADDRESS;
			}
		} else {
			errorCode = NO_ADDRESS;
		}
		
		return errorCode;
	}
	
	@Override
	protected void onPostExecute(Integer errorCode) {
		CustomLog.debug(LOGTAG, ".onPostExecute()");
		
		if(callback != null) {
			if(errorCode.intValue() == NONE) {
				callback.onSuccess();
			} else {
				callback.onFailure();
			}
		}
	}
}
