/*
 * A bound, sticky Android service that starts location listening when it is created, and stops it
 * and clears the file manager's files when it is destroyed. Clients bind to get the service object
 * through ProtestServiceBinder. Its methods then log each call and forward it to
 * LocationUpdatesManager for location or to FileManager for files. Apart from the binder, the
 * service keeps no state of its own.
 */
package co.pellevik.protest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.IBinder;

import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.manager.LocationUpdatesManager;

import java.io.File;
import java.io.InputStream;

public final class ProtestService extends Service {

    private static final String LOGTAG = "ProtestService";

    private final IBinder ibinder = new ProtestServiceBinder();

    /**
     * Returned from onBind; clients cast it and call getService to reach this service directly.
     */
    public class ProtestServiceBinder extends Binder {

        public ProtestService getService() {
            return ProtestService.this;
        }
    }

    @Override
    public void onCreate() {
        CustomLog.debug(LOGTAG, CustomLog.ONCREATE);
        super.onCreate();
        // Location listening begins as soon as the service is created, before any client binds.
        LocationUpdatesManager.getInstance(this).startListeningLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CustomLog.debug(LOGTAG, CustomLog.ONSTARTCOMMAND);
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CustomLog.debug(LOGTAG, CustomLog.ONBIND);
        return ibinder;
    }

    @Override
    public void onDestroy() {
        CustomLog.debug(LOGTAG, CustomLog.ONDESTROY);
        super.onDestroy();
        // Undoes what onCreate started, then calls clearFiles on the file manager.
        LocationUpdatesManager.getInstance(this).stopListeningLocation();
        FileManager.getInstance().clearFiles();
    }

    public Location getCurrentLocation() {
        return LocationUpdatesManager.getInstance(this).getCurrentLocation();
    }

    /**
     * The listener is passed to the location manager; this service does not keep it.
     */
    public void setLocationListener(LocationListener locationListener) {
        LocationUpdatesManager.getInstance(this).setLocationListener(locationListener);
    }

    /**
     * Saves data from the stream to a file through the file manager
     */
    public File saveStreamToFile(Context context, InputStream stream, String filename, Filetype fileType) {
        CustomLog.debug(LOGTAG, ".saveStreamToFile");
        return FileManager.getInstance().saveStreamToFile(context, stream, filename, fileType);
    }

    /**
     * Registers a file of the given type with the file manager
     */
    public void addFile(File file, Filetype fileType) {
        CustomLog.debug(LOGTAG, ".addFile");
        FileManager.getInstance().addFile(file, fileType);
    }

    /**
     * Lookup and deletion go by filename and type, both forwarded unchanged to the file manager.
     */
    public boolean fileExists(String filename, Filetype fileType) {
        CustomLog.debug(LOGTAG, ".fileExists");
        return FileManager.getInstance().fileExists(filename, fileType);
    }

    public File getFile(String filename, Filetype fileType) {
        CustomLog.debug(LOGTAG, ".getFile");
        return FileManager.getInstance().getFile(filename, fileType);
    }

    public void deleteFile(String filename, Filetype fileType) {
        CustomLog.debug(LOGTAG, ".deleteFile");
        FileManager.getInstance().deleteFile(filename, fileType);
    }

}
