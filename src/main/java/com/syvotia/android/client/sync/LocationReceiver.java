/*
 * Routes Google Play location callbacks into the sync pipeline. One lazily built broadcast
 * PendingIntent, aimed back at this receiver, serves both a single exit geofence and periodic
 * fused location updates, so onReceive must tell the two kinds of delivery apart. createGeofence
 * and requestLocationUpdates each build the shared intent and request on first use. The static
 * client, intent and request then stay for the life of the process. Every received location is
 * handed to LocationSyncerService, which re-centres the geofence on it and queues it for upload.
 */
package com.syvotia.android.client.sync;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.syvotia.android.client.DarcyUtils;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Iterator;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Kept from the last createGeofence call so removeGeofence can drop the previous fence; null
     * until the first fence has been added.
     */
    private static GeofencingClient mGeofencingClient;
    private static PendingIntent mGeofencePendingIntent;
    private static LocationRequest mLocationRequest;

    /**
     * One request id shared by add and remove, so each new fence replaces the one removed just
     * before it.
     */
    private static final String GEOFENCE_ID = "-1";

    /**
     * Update period of 60000 ms; FASTEST_INTERVAL limits delivery to at most one update every
     * 20000 ms when locations are available more often.
     */
    private static final int INTERVAL = 1000 * 60;
    private static final int FASTEST_INTERVAL = 1000 * 20;


    /**
     * Formats every extra as key=value joined by a comma and space, so extras a=1 and b=2 give
     * "a=1, b=2" in the Bundle's key order. An intent without extras gives the empty string.
     */
    public static String intentExtras(Intent intent) {
        StringBuilder msgStr = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (Iterator<String> it = extras.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                msgStr.append(key + "=" + extras.get(key));
                if (it.hasNext())
                    msgStr.append(", ");
            }
        }
        return msgStr.toString();
    }


    /**
     * Builds the shared PendingIntent and LocationRequest together, so the null check on the
     * intent guards both. Request code 0 with FLAG_UPDATE_CURRENT means a later getBroadcast for
     * the same intent yields this one again.
     */
    private static void createPendingIntent(Context context) {
        if (mGeofencePendingIntent != null)
            return;

        // Setup the Geofence PendingIntent
        Intent intent = new Intent(context, LocationReceiver.class);
        mGeofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // High accuracy asks for the most precise locations available;
        // LocationSyncer.registerLocation later drops any whose accuracy radius exceeds 100 m.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Does nothing before the first fence exists. The removal is asynchronous and its result is
     * not observed.
     */
    public static void removeGeofence() {
        if (mGeofencingClient != null)
            mGeofencingClient.removeGeofences(Collections.singletonList(GEOFENCE_ID));
    }


    /**
     * Replaces the exit fence with a circle of radius metres around location. At least one of fine
     * or coarse location permission must be granted, otherwise it logs and returns. A null
     * location centres the circle at latitude and longitude 0.0. Success and failure are only
     * logged through logStream.
     */
    public static void createGeofence(final Context context, final Location location, int radius, final PrintStream logStream) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationReceiver.createGeofence", "No permission!");
            return;
        }

        createPendingIntent(context);
        // Runs through the previously obtained client before a new one is fetched, so the old id
        // is cleared first; on the first call there is nothing to remove.
        removeGeofence();

        // Add the geofences to be monitored by geofencing service.
        mGeofencingClient = LocationServices.getGeofencingClient(context);
        mGeofencingClient.addGeofences(
                new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                        .addGeofence(new Geofence.Builder()
                                .setRequestId(GEOFENCE_ID)
                                .setCircularRegion(
                                        location == null ? 0.0 : location.getLatitude(),
                                        location == null ? 0.0 : location.getLongitude(),
                                        radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build()
                        )
                        .build(),

                mGeofencePendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        DarcyUtils.log(logStream, "LocationReceiver.createGeofence.OnSuccessListener.onSuccess", "aVoid = " + aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        DarcyUtils.log(logStream, "LocationReceiver.createGeofence.OnFailureListener.onFailure", "e = " + e);
                    }
                });
    }

    /**
     * Starts fused updates with the shared 60 s request, delivered to this receiver through the
     * same PendingIntent as the geofence, behind the same permission guard as createGeofence.
     */
    public static void requestLocationUpdates(final Context context, final PrintStream logStream) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationReceiver.createGeofence", "No permission!");
            return;
        }

        createPendingIntent(context);

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mGeofencePendingIntent);
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.d("LOCATIONSYNCER", "intent=" + intent + "; dumpIntent=" + intentExtras(intent) + "; extras=" + intent.getExtras());

        // Geofence deliveries are checked first; an intent that is not a valid geofence event, or
        // carries no triggering location, falls through to the location-result check.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringLocation() == null) {
            Log.d("LOCATIONSYNCER", "not a geofenceevent");
        } else {
            LocationSyncerService.handleGeofenceEvent(context, event);
            return;
        }

        // Otherwise the intent may hold a batch of fused updates; each location is handed on in
        // the order the result lists them.
        LocationResult lr = LocationResult.extractResult(intent);
        if (lr != null) {
            for (Location l : lr.getLocations()){
                LocationSyncerService.handleLocation(context, l);
            }
            return;
        }

        Log.d("LOCATIONSYNCER", "not a geofenceevent");
    }
}
