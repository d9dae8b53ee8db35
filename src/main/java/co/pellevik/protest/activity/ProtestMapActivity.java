/*
 * Shows protests as markers on a Google map and opens a details screen when a marker's info window
 * is tapped. Once the map fragment yields a map, initMap sets the marker icon, starts a background
 * refresh, reads an optional zoom target from the intent, and wires the info-window adapter and
 * listeners. RefreshMapMarkersAT fetches "Protest" objects off the UI thread and swaps them into
 * protestsNearby. Back on the UI thread it clears the map and adds one marker per protest,
 * recording each marker's list index in markers. The click listener and the adapter both find a
 * protest through that marker-to-index lookup, and the camera zooms to lastUpdatedLocation when
 * one is known.
 */
package co.pellevik.protest.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.manager.LocationUpdatesManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ProtestMapActivity extends BaseActivity {
	
	private final String LOGTAG = "ProtestMapActivity";
	/////////////////////////////////////////////////////////////////////// FIELDS
	private Location lastUpdatedLocation;
	/**
	 * Protests from the latest completed fetch. The Integer values in markers are indexes into
	 * this list, so its order must match the markers currently drawn.
	 */
	private ArrayList<BLPObject> protestsNearby = new ArrayList<BLPObject>();
	/**
	 * Maps each marker added by createMapMarkers to the position of its protest in protestsNearby;
	 * a new entry is put for every marker of every refresh.
	 */
	private HashMap<Marker, Integer> markers = new HashMap<Marker, Integer>();
	/**
	 * Held weakly so refreshMapMarkers can cancel the previous task without keeping a finished
	 * task alive.
	 */
	private WeakReference<RefreshMapMarkersAT> rmmATref;
    private ProtestInfoWindowAdapter protestInfoWindowAdapter = new ProtestInfoWindowAdapter(this);
    /**
     * Set by a refresh task while it replaces protestsNearby; other tasks loop on it before
     * starting their own replacement.
     */
    private boolean isUpdatingProtests = false;
	////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////// MAP
	private GoogleMap gm;
	/**
	 * One shared template: the icon is set once in initMap, and position and title are overwritten
	 * for each protest before each addMarker call.
	 */
	MarkerOptions mo;
	////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////// EXTRA FIELDS
	public static final String EXTRA_FIELD_ZOOMLAT = "zoom_lat";
	public static final String EXTRA_FIELD_ZOOMLNG = "zoom_lng";
	protected static final long TIME_TO_UPDATE_LOCATION = 120000L;
	////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// ACTIVITY METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);

		setActionbar(ActionBarType.MENU, getResources().getString(R.string.protest_map_actionbar_t));
		setupPopupMenu(true, true, false, false, true);
		setContentView(R.layout.activity_protest_map);
        protestInfoWindowAdapter = new ProtestInfoWindowAdapter(this);
		// getMap can still return null here; onResume calls this again, so setup happens on
		// whichever call first gets a map.
		initMapIfPossible();
	}

	@Override
	public void onStart() {
		CustomLog.debug(LOGTAG, ".onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		CustomLog.debug(LOGTAG, ".onResume");
		super.onResume();
		
		// Once gm is non-null this does nothing, so initMap runs at most once per activity
		// instance.
		initMapIfPossible();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLog.debug(LOGTAG, ".onConfigurationChange");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause() {
		CustomLog.debug(LOGTAG, ".onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		CustomLog.debug(LOGTAG, ".onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	////////////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////// MAP METHODS
	public void initMapIfPossible() {
		
		if(gm == null) {
			// getMap returns null while the map is not ready; gm then stays null and the next call
			// retries.
			gm = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			if(gm != null) {
				initMap();
			}
		}
	}
	
	public void initMap(){
		CustomLog.debug(LOGTAG, ".initMap");

		mo = new MarkerOptions()
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.activity_map_person_icon));
		gm.setMyLocationEnabled(true);
		// Markers appear later, when the task's onPostExecute runs on the UI thread.
		refreshMapMarkers();
		
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			CustomLog.debug(LOGTAG, ".initMap","> extras not empty");
			// Both coordinates are required; a latitude without a longitude is ignored. The
			// Location only carries the point to zoomToCurrentLocation at the end of this method.
			if ( extras.containsKey(EXTRA_FIELD_ZOOMLAT) && extras.containsKey(EXTRA_FIELD_ZOOMLNG) ) {
				CustomLog.debug(LOGTAG, ".initMap","> extras have location");
				lastUpdatedLocation = new Location(LocationManager.GPS_PROVIDER);
				lastUpdatedLocation.setLatitude(extras.getDouble(EXTRA_FIELD_ZOOMLAT));
				lastUpdatedLocation.setLongitude(extras.getDouble(EXTRA_FIELD_ZOOMLNG));
			}
		}
		
		gm.setInfoWindowAdapter(protestInfoWindowAdapter);
		
		gm.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            	CustomLog.debug(LOGTAG, ".GoogleMap.onInfoWindowClick");
            	// The marker's Integer indexes protestsNearby; the protest's id, video URL and
            	// video size are passed on to the details screen.
            	BLPObject protest = protestsNearby.get(markers.get(marker));
            	Intent intent = new Intent(ProtestMapActivity.this, ProtestDetailsActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putString(ProtestDetailsActivity.EXTRA_FIELD_PROTESTID, protest.getObjectId());
        		bundle.putString(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOURL, protest.getBLPFile("video").getUrl());
        		bundle.putInt(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOWIDTH, protest.getInt("videoWidth"));
        		bundle.putInt(ProtestDetailsActivity.EXTRA_FIELD_PROTESTVIDEOHEIGHT, protest.getInt("videoHeight"));
        		intent.putExtras(bundle);
        		startActivity(intent);
            }
        });
		
		gm.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				CustomLog.debug(LOGTAG, ".GoogleMap.onMapLoaded");
			}
		});
		
		gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPos) {
				CustomLog.debug(LOGTAG, ".GoogleMap.onCameraChange");
			}
			
		});
		
		if ( lastUpdatedLocation != null ) {
			CustomLog.debug(LOGTAG, ".initMap","> last updated location exists");
			zoomToCurrentLocation();
		}
	}
	
	public void zoomToCurrentLocation() {
		CustomLog.debug(LOGTAG, ".zoomToCurrentLocation");
		// Zooms one twelfth of the way down from the maximum. Example: max 21 and min 2 give 21 -
		// 19/12 = 21 - 1.58 ≈ 19.42, using float division.
		float defaultUserZoom = gm.getMaxZoomLevel() - ((gm.getMaxZoomLevel() - gm.getMinZoomLevel()) / 12);
		gm.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastUpdatedLocation.getLatitude(), lastUpdatedLocation.getLongitude()), defaultUserZoom));
	}
	
	public void refreshMapMarkers() {
		CustomLog.debug(LOGTAG, ".refreshMapMarkers");
		// cancel(true) only flags the old task; its doInBackground stops at its next isCancelled
		// check.
		if ( rmmATref != null && rmmATref.get() != null ) {
			CustomLog.debug(LOGTAG, ".refreshMapMarkers","> cancel existing");
			rmmATref.get().cancel(true);
		}
		RefreshMapMarkersAT rmmAT = new RefreshMapMarkersAT();
		rmmATref = new WeakReference<RefreshMapMarkersAT>(rmmAT);
		rmmAT.execute();
	}
	
	private class RefreshMapMarkersAT extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.onPreExecute");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground");
			if ( isCancelled() ) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 1");
				return null;
			}

			if ( isCancelled() ) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 2");
				return null;
			}
			
			// getList below runs the query synchronously on this background thread, with a limit
			// of 1000 results.
			BLPQuery queryProtests = new BLPQuery("Protest");
			queryProtests.setLimit(1000);
			
			if ( isCancelled() ) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 3");
				return null;
			}
			
			// Results go into a temporary list so protestsNearby keeps its old contents during the
			// network call. On BLPException the task returns early and leaves protestsNearby
			// untouched.
			ArrayList<BLPObject> protestsNearbyTmp = new ArrayList<BLPObject>();
			try {
				protestsNearbyTmp.addAll(queryProtests.getList());
			} catch (BLPException e) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground", e);
				return null;
			}
			
			if ( isCancelled() ) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 4");
				return null;
			}
			
			// wait until another task finishes swapping the protest list
			while ( isUpdatingProtests ) {
				
				// Checked on every pass so a cancelled task leaves the loop instead of waiting for
				// the flag.
				if ( isCancelled() ) {
					CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 5");
					return null;
				}
			}
			
			isUpdatingProtests = true;
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> start updating");
			
			// After this clear, every exit path resets isUpdatingProtests so that waiting tasks
			// can proceed.
			protestsNearby.clear();
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> protests cleared");

			// Cancelled at this point, the task leaves protestsNearby empty; the flag is still
			// reset before returning.
			if ( isCancelled() ) {
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> canceled at 5");
				CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> finish updating");
				isUpdatingProtests = false;
				return null;
			}
			
			// The reference is replaced rather than copied into, so the list later read by
			// createMapMarkers is the fetched one.
			protestsNearby = protestsNearbyTmp;
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> adding new");
			
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.doInBackground","> finish updating");
			isUpdatingProtests = false;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			CustomLog.debug(LOGTAG, ".RefreshMapMarkersAT.onPostExecute");
			// AsyncTask calls this on the UI thread only for tasks that were not cancelled. After
			// an early return on BLPException it still runs and redraws from the current
			// protestsNearby.
			removeMapMarkers();
			createMapMarkers();
		}
		
	}
	
	public void removeMapMarkers(){
		if ( gm != null ) {
			// clear removes every marker on the map, not only those added by createMapMarkers.
			gm.clear();
		}
	}

	public void createMapMarkers(){
		CustomLog.debug(LOGTAG, ".createMapMarkers");
		if ( gm != null ) {
			// The loop index i is stored with each marker so clicks and info windows can map the
			// marker back to protestsNearby.get(i).
			for ( int i = 0; i < protestsNearby.size(); i++ ) {
				BLPObject po = protestsNearby.get(i);
				mo.position(  new LatLng(po.getBLPGeoPoint("location").getLatitude(),
											po.getBLPGeoPoint("location").getLongitude()))
									.title(po.getString("slogan"));
				markers.put(gm.addMarker(mo), i);
			}    
		}
		CustomLog.debug(LOGTAG, ".createMapMarkers","> finished");
	}
	////////////////////////////////////////////////////////////////////////////
	
	//////////////////////////////////////// CONNECTIONS TO PROTESTSERVICES
	@Override
	protected void onProtestServiceConnected() {
		super.onProtestServiceConnected();

		// Skipped when intent extras already supplied a location, so an explicit zoom target is
		// not replaced by the device position.
		if ( lastUpdatedLocation == null ) {
			CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceConnected","> last updated location not exists");
			lastUpdatedLocation = LocationUpdatesManager.getInstance(this).getCurrentLocation();
			if (lastUpdatedLocation == null) {
				CustomLog.debug(LOGTAG, ".ServiceConnection.onServiceConnected","> last updated location still not exists");
				// With no current fix, the first reported location is used; the listener then
				// unregisters itself by setting null and zooms if the map exists.
				LocationUpdatesManager.getInstance(this).setLocationListener(new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {

					}

					@Override
					public void onLocationChanged(Location location) {
						CustomLog.debug(LOGTAG, ".LocationListener.onLocationChanged");
						// Guards against later updates, so only the first location is stored and
						// zoomed to.
						if (lastUpdatedLocation == null) {
							CustomLog.debug(LOGTAG, ".LocationListener.onLocationChanged","> last updated location not exists");
							lastUpdatedLocation = location;
							LocationUpdatesManager.getInstance(ProtestMapActivity.this).setLocationListener(null);

							if ( gm != null ) {
								CustomLog.debug(LOGTAG, ".LocationListener.onLocationChanged", "> GoogleMap is ready");
								zoomToCurrentLocation();
							}
						}
					}
				});
			} else if ( gm != null ) {
				CustomLog.debug(LOGTAG, ".LocationListener.onLocationChanged", "> GoogleMap is ready");
				zoomToCurrentLocation();
			}
		}
	}

	@Override
	public void onProtestServiceDisconnected() {
		super.onProtestServiceDisconnected();
	}
	////////////////////////////////////////////////////////////////////////////

    public class ProtestInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context context;

        public ProtestInfoWindowAdapter(Context _context) {
            context = _context;
        }

        @Override
        public View getInfoContents(Marker marker) {
            CustomLog.debug(LOGTAG, ".ProtestInfoWindowAdapter.getInfoContents");
            // Builds a plain TextView holding the protest's slogan, found through the marker's
            // index into protestsNearby.
            BLPObject protest = protestsNearby.get(markers.get(marker));
            TextView titleView = new TextView(context);
            titleView.setText(protest.getString("slogan"));
            return titleView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            CustomLog.debug(LOGTAG, ".ProtestInfoWindowAdapter.getInfoWindow");
            // Inflated without a parent; the whole window is this layout, with tv_title set to the
            // protest's slogan.
            View v = getLayoutInflater().inflate(R.layout.item_map_info_window, null);
            BLPObject protest = protestsNearby.get(markers.get(marker));
            TextView titleView = (TextView) v.findViewById(R.id.tv_title);
            titleView.setText(protest.getString("slogan"));
            return v;
        }
    }

}
