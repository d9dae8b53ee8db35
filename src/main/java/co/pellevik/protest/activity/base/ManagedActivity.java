/*
 * Keeps ProtestService running while these activities are in use and keeps a navigation history in
 * ViewsHistoryManager. onCreate starts the service and onStart binds to it; protestService is set
 * in onServiceConnected and cleared again on disconnect. startActivity records each intent in the
 * history and closes the current activity. finish goes back by replaying an earlier history
 * intent; when none is left, it stops the service and really closes.
 */
package co.pellevik.protest.activity.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.ProtestService;
import co.pellevik.protest.manager.ViewsHistoryManager;

/**
 * All views, which uses service/history should extend this activity
 * 
 */
public abstract class ManagedActivity extends Activity {

    /*
     * CONSTANTS
     * 
     */

    protected static String LOGTAG = "> > ManagedActivity";

    /*
     * VARIABLES
     * 
     */

    protected ProtestService protestService = null;
    /**
     * The binding is asynchronous, so protestService is null until onServiceConnected runs.
     * Subclasses should use it from onProtestServiceConnected.
     */
    private ServiceConnection protestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CustomLog.debug(LOGTAG, "ServiceConnection.onServiceConnected");

            // bind service to activity
            ProtestService.ProtestServiceBinder binder = (ProtestService.ProtestServiceBinder) service;
            // The cast requires ProtestService to return a ProtestServiceBinder from its bind
            // call.
            protestService = binder.getService();

            // call to connected service
            onProtestServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CustomLog.debug(LOGTAG, "ServiceConnection.onServiceDisconnected");

            // disconnect service
            protestService = null;

            // call to disconnected service
            onProtestServiceDisconnected();
        }
    };

    /*
     * LIFECYCLE
     * 
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomLog.debug(LOGTAG, ".onCreate");
        super.onCreate(savedInstanceState);

        // log whether hardware acceleration is enabled
        isHardwareAccelerated();

        Intent intent = new Intent(this, ProtestService.class);
        startService(intent);
    }

    @Override
    protected void onStart() {
        CustomLog.debug(LOGTAG, ".onStart");
        super.onStart();

        // bind service to this activity (created if not running)
        Intent intent = new Intent(this, ProtestService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. This bind is paired with the
        // unbind in onStop.
        bindService(intent, protestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        CustomLog.debug(LOGTAG, ".onResume");
        super.onResume();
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

        // unbind service from this activity
        unbindService(protestServiceConnection);
    }

    @Override
    protected void onDestroy() {
        CustomLog.debug(LOGTAG, ".onDestroy");
        super.onDestroy();
    }

    /*
     * METHODS
     * 
     */

    @Override
    public void startActivity(Intent intent) {
        CustomLog.debug(LOGTAG, ".startActivity");

        // add view to history
        CustomLog.debug(LOGTAG, ".startActivity", "> saving intent in history");
        // The intent is pushed before launching, and then super.finish is called rather than this
        // class's finish. This closes the current activity without popping history, so the history
        // grows by one entry.
        ViewsHistoryManager.getInstance().pushHistoryItem(intent);

        super.startActivity(intent);
        super.finish();
    }

    @Override
    public void finish() {
        CustomLog.debug(LOGTAG, ".finish");

        final ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();

        // remove current view from history
        vhm.popHistoryItem(this);

        // get previous view
        Intent intent = vhm.popHistoryItem(this);

        // start previous view if exists
        if (intent != null)
            startActivity(intent);

        // previous view doesn't exists
        else {
            // stop protest service
            Intent serviceIntent = new Intent(this, ProtestService.class);
            // With no earlier screen left, leaving the app also stops the service that onCreate
            // started.
            stopService(serviceIntent);

            super.finish();
        }
    }

    protected void clearHistory() {
        CustomLog.debug(LOGTAG, ".clearHistory");

        final ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();

        // clear all history
        vhm.clearHistory();

        // first view is the current
        vhm.pushHistoryItem(getIntent());
    }

    protected void removeThisFromHistory() {
        CustomLog.debug(LOGTAG, ".removeThisFromHistory");

        final ViewsHistoryManager vhm = ViewsHistoryManager.getInstance();

        // remove current view from history
        vhm.popHistoryItem(this);
    }

    protected boolean isHardwareAccelerated() {
        if (getWindow().getDecorView().isHardwareAccelerated()) {
            CustomLog.debug(LOGTAG, ".isHardwareAccelerated()", "> Hardware acceleration enabled.");
            return true;
        } else {
            CustomLog.debug(LOGTAG, ".isHardwareAccelerated()", "> Hardware acceleration disabled.");
            return false;
        }
    }

    /*
     * Methods overridden in inheriting child
     */

    protected void onProtestServiceConnected() {
        // Default hook; it only logs. Override it to use protestService once it is set.
        CustomLog.debug(LOGTAG, ".onProtestServiceConnected");
    }

    protected void onProtestServiceDisconnected() {
        CustomLog.debug(LOGTAG, ".onProtestServiceDisconnected");
    }
}
