/*
 * Android service that keeps location collection alive and turns incoming locations into geofence
 * updates and queued records. On creation it registers for preference changes and goes foreground
 * with a low-importance notification when both location preferences are on. It then reopens the
 * static log stream and asks LocationReceiver for fused updates. The static handleLocation,
 * reached from LocationReceiver, re-centres a 100 m exit geofence on each location and passes it
 * to LocationSyncer, so leaving that circle yields another location between periodic updates. The
 * static log stream is shared by these static paths and is null until an instance has run start.
 */
package com.syvotia.android.client.sync;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PermissionDetector;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

public class LocationSyncerService extends Service implements PermissionDetector.PreferenceListener {

    private static final String CHANNEL_ID="location_sync";
    /**
     * Notification id passed to startForeground; Android requires it to be non-zero.
     */
    private static final int FOREGROUND_ID=1338;
    private static final int INTERVAL = 30 * 1000;
    /**
     * Radius in metres of the exit geofence placed around each handled location.
     */
    private static final int DISTANCE = 100;
    public static final String SERVICE_ID = "location_foreground_service";

    LocationListener gpsLocationListener;
    LocationListener networkLocationListener;

    Location gpsLocation = null;
    Location networkLocation = null;

    /**
     * Requests fused updates only when fine or coarse location permission is granted; the updates
     * arrive at LocationReceiver, not in this service.
     */
    void pollLocations(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationSyncerService.pollLocations", "No permissions!");
            return;
        }

        LocationReceiver.requestLocationUpdates(this, logStream);
    }


    /**
     * Static so the static handlers can log, and they pass it along even while it is still null.
     */
    private static PrintStream logStream;

    /**
     * Treats the fence's triggering location like any other location; the transition, fences and
     * error code are only logged.
     */
    public static void handleGeofenceEvent(Context context, GeofencingEvent geofencingEvent){
        DarcyUtils.log(logStream, "LocationSyncerService.handleGeofenceEvent", "event" + geofencingEvent +
                ", transition=" + geofencingEvent.getGeofenceTransition() +
                ", triggeringGeofences=" + geofencingEvent.getTriggeringGeofences() +
                ", errorCode" + geofencingEvent.getErrorCode());

        Location l = geofencingEvent.getTriggeringLocation();
        handleLocation(context, l);
    }

    /**
     * The geofence is moved before registering, so each handled location becomes the centre of the
     * next 100 m exit fence, whether or not LocationSyncer accepts it.
     */
    public static void handleLocation(Context context, Location location){
        Log.d("LocationSyncerService", "isServiceForeground=" + LocationSyncerService.isServiceForeground(context, LocationSyncerService.class));

        LocationReceiver.createGeofence(context, location, DISTANCE, logStream);
        LocationSyncer.registerLocation(context, location, logStream);
    }



    private Notification buildForegroundNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);

        Intent intent = new Intent(this, PQFActivity.class);
        intent.setAction(SERVICE_ID);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for this activity
        // intent each time the notification is rebuilt.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        b.setContentTitle(getString(R.string.foregroundservice_title))
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setContentText(getString(R.string.foregroundservice_descr))
                .setColor(0xffd02c5d)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.zynapp_logo);
        return (b.build());
    }


    /**
     * Scans running services for one whose class name matches, and returns true only when it is
     * marked foreground; a running background instance yields false.
     */
    public static boolean isServiceForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Foreground mode needs both the location and location_foregroundservice preferences, each
     * false when unset.
     */
    public static boolean shouldRunForeground(Context context) {
        boolean shouldRunForeground = DarcySyncAdapter.getSharedPreferences(context).getBoolean("location", false)
                                   && DarcySyncAdapter.getSharedPreferences(context).getBoolean("location_foregroundservice", false);
        Log.d("LocationSyncerService", String.format("shouldRunForeground(%s)=%s", "location_foregroundservice", shouldRunForeground ? "YES" : "NO"));

        return shouldRunForeground;
    }

    /**
     * On Android O and later with foreground mode on, startForegroundService is used, which
     * obliges the service to call startForeground soon after; start does this under the same
     * condition. Otherwise startService is used. The IllegalStateException that Android O and
     * later throw when a background app starts a service is logged rather than propagated.
     */
    public static void startService(Context context){
        Intent i=new Intent(context, LocationSyncerService.class);

        if (LocationSyncerService.shouldRunForeground(context) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            try {
                context.startService(i);
            } catch (IllegalStateException e){
                DarcyUtils.log(logStream, "LocationSyncerService.startService",
                        "Unable to start service, IllegalStateException! exception:" + e + " stacktrace: " + Arrays.toString(e.getStackTrace()));
            }
        }
    }

    public void start(){
        PermissionDetector.getInstance(this).addListener("location_sync", this);

        if (!isServiceForeground(this, LocationSyncerService.class) &&
            shouldRunForeground(this)) {
            NotificationManager mgr=
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created once on Android O and later, at low importance with lights,
            // sound and vibration off, so the persistent notification stays quiet.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O &&
                mgr.getNotificationChannel(CHANNEL_ID)==null) {
                NotificationChannel channel=
                        new NotificationChannel(CHANNEL_ID, "Location Sync",
                                NotificationManager.IMPORTANCE_LOW);

                channel.enableLights(false);
                channel.setSound(null, null);
                channel.enableVibration(false);

                mgr.createNotificationChannel(channel);
            }

            startForeground(FOREGROUND_ID, buildForegroundNotification());
        }

        // Any earlier shared stream is closed before a new one is opened for this start.
        try {
            if (logStream != null)
                logStream.close();
            logStream = DarcyUtils.getLogStream(this);
        } catch (FileNotFoundException e) {
            Log.e("LocationSyncerService", "Unable to create logStream: e=", e);
        }

        pollLocations();
    }

    /**
     * Only drops foreground status and removes the notification; the service keeps running and
     * requested location updates are not removed.
     */
    public void stop(){
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return (null);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("LocationSyncerService", "onPreferenceChanged( sharedPreferences=" + sharedPreferences + " , key=" + key + " )");

        if (shouldRunForeground(this)) {
            Log.d("LocationSyncerService", "Should run Foreground!");
            start();
        } else {
            Log.d("LocationSyncerService", "Should run Background!");
            stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        start();
    }
}
