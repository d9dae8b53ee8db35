/*
 * Base activity that keeps ProtestService running and bound, and uses the shared
 * ViewsHistoryManager history as its back stack instead of the platform's. onCreate starts the
 * service, onStart binds it and onStop unbinds it. protestService is set when the connection
 * arrives and cleared when it is lost; subclasses react through onProtestServiceConnected and
 * onProtestServiceDisconnected. startActivity pushes each launched intent and closes the current
 * activity. finish pops back to the previous intent or, when none is left, stops the service and
 * closes the app. Both methods rely on the current activity's intent being the top history item.
 */
package co.pellevik.protest.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.ProtestService;
import co.pellevik.protest.manager.ViewsHistoryManager;

public abstract class ManagedFragmentActivity extends FragmentActivity {
	
	
	protected static String LOGTAG = "> > ManagedFragmentActivity";
	protected ProtestService protestService = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Called here only for its log line; the returned flag is dropped.
		isHardwareAccelerated();
		
		// Start the service (if not started already).
		Intent intent = new Intent(this, ProtestService.class);
		// The service is started as well as bound, so it keeps running after the unbind in onStop;
		// only finish() with an empty history stops it.
		startService(intent);
		
	}
	
	
	
	@Override
	protected void onStart() {
		CustomLog.debug(LOGTAG, ".onStart");
		
		super.onStart();
		
		// Bind the service.
		Intent intent = new Intent(this, ProtestService.class);
		// The connection result arrives later in protestServiceConnection, so protestService may
		// still be null during onStart and onResume.
		bindService(intent, protestServiceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	
	
	@Override
	protected void onResume() {
		CustomLog.debug(LOGTAG, ".onResume");
		
		super.onResume();
		
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLog.debug(LOGTAG, ".onConfigurationChange");
		
		super.onConfigurationChanged(newConfig);
		
	}
	
	
	
	@Override
	protected void onPause() {
		CustomLog.debug(LOGTAG, ".onPause");
		
		super.onPause();
		
	}
	
	
	
	@Override
	protected void onStop() {
		CustomLog.debug(LOGTAG, ".onStop");
		
		super.onStop();
		
		// Unbind the service.
		unbindService(protestServiceConnection);
		
	}
	
	
	
	@Override
	protected void onDestroy() {
		CustomLog.debug(LOGTAG, ".onDestroy");
		
		super.onDestroy();
		
	}
	
	
	
	@Override
	public void startActivity(Intent intent) {
		CustomLog.debug(LOGTAG, ".startActivity");
		
		CustomLog.debug(LOGTAG, ".startActivity", "> saving intent in history");
		// Pushed before the launch so that the new activity finds its own intent on top when its
		// finish() runs.
		ViewsHistoryManager.getInstance().pushHistoryItem(intent);
		super.startActivity(intent);
		// super.finish() bypasses this class's finish(), which would pop the history and relaunch.
		// The current entry stays below the new one: history [A] becomes [A, B] when A starts B.
		super.finish();
		
	}
	
	
	
	@Override
	public void finish() {
		CustomLog.debug(LOGTAG, ".finish");
		
		// Example: in B with history [A, B], the first pop drops B and the second returns A's
		// intent. startActivity(A) then pushes it again, giving [A], and closes B. With history
		// [B], the second pop yields null and the app shuts down.
		ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();
		
		// Current activity is on top of the history stack, so we need to
		// remove it.
		vhm.popHistoryItem(this);
		
		// Fetch the intent for the prev activity.
		Intent nextIntent = vhm.popHistoryItem(this);
		
		if (null != nextIntent) {
			
			// If there is a previous activity in the history, jump to it.
			startActivity(nextIntent);
			
		} else {
			
			// This is the last activity - stop the service and close the app.
			Intent serviceIntent = new Intent(this, ProtestService.class);
			stopService(serviceIntent);
			// This calls super.finish(), because calling this.finish() would pop the history
			// again.
			super.finish();
			
		}
		
	}
	
	
	
	protected void clearHistory() {
		CustomLog.debug(LOGTAG, ".clearHistory");
		
		ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();
		
		// Clear the history and add self (so we have something to come back 
		// to).
		vhm.clearHistory();
		// Example: after this, finish() pops this entry, finds nothing below it, and then stops
		// the service and closes the app.
		vhm.pushHistoryItem(this.getIntent());
		
	}
	
	
	
	/**
	 * Drops this activity's entry from the shared history without closing the activity, so the
	 * pops in a later finish() start one entry lower.
	 */
	protected void removeThisFromHistory() {
		CustomLog.debug(LOGTAG, ".removeThisFromHistory");
		
		ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();
		
		// Remove self from history.
		vhm.popHistoryItem(this);
		
	}
	
	
	
	/**
	 * Reports whether the window's decor view draws with hardware acceleration, and logs the
	 * result either way.
	 */
	protected boolean isHardwareAccelerated() {
		
		boolean isOn;
		
		if(getWindow().getDecorView().isHardwareAccelerated())	{
			isOn = true;
			CustomLog.debug(LOGTAG, ".isHardwareAccelerated()",
							"> Hardware acceleration enabled.");
		} else {
			isOn = false;
			CustomLog.debug(LOGTAG, ".isHardwareAccelerated()",
							"> Hardware acceleration disabled.");
		}
		
		return isOn;
		
	}
	
	
	
	/**
	 * The same instance must be passed to both bindService and unbindService.
	 */
	private ServiceConnection protestServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
										   IBinder service) {
			
			CustomLog.debug(LOGTAG, "ServiceConnection.onServiceConnected");
			
			ProtestService.ProtestServiceBinder binder 
									= (ProtestService.ProtestServiceBinder)
														service;
			
			protestService = binder.getService();
			
			onProtestServiceConnected();
			
		}
		
		// Android calls this only when the connection is lost unexpectedly, not on unbindService,
		// so protestService keeps its value after onStop.
		public void onServiceDisconnected(ComponentName className) {
			
			CustomLog.debug(LOGTAG, "ServiceConnection.onServiceDisconnected");
			
			protestService = null;
			
			onProtestServiceDisconnected();
		}
	};
	
	
	
	/**
	 * Hook for subclasses, run on each connection after protestService is set; the base version
	 * only logs.
	 */
	protected void onProtestServiceConnected() {
		CustomLog.debug(LOGTAG, ".onProtestServiceConnected");
	}
	
	
	
	protected void onProtestServiceDisconnected() {
		CustomLog.debug(LOGTAG, ".onProtestServiceDisconnected");
	}
	
	

}
