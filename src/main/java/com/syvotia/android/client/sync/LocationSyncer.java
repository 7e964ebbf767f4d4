/*
 * Turns accepted device locations into LocationDent records and uploads them. A location that
 * passes the null, permission and accuracy filters is posted to one background HandlerThread.
 * There, under the class lock, it either extends the last dent of the current account's queue or
 * starts a new one once it lies at least 100 m from that dent's start. The whole queue is written
 * to account user data after every change and can be reloaded by start, so records survive
 * restarts. After each change the queue is uploaded from the head, leaving the newest dent in
 * place so later locations can keep extending it.
 */
package com.syvotia.android.client.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountsException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.LocationDent;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationSyncer implements DarcySyncer {

    /**
     * Upper bound on upload attempts per syncLocations call, not on the number of dents removed.
     */
    private static final int MAX_BATCH = 500;
    /**
     * Largest accepted accuracy radius in metres: a location reporting 150 m is dropped, one
     * reporting 50 m is kept.
     */
    private static final int MIN_ACCURACY = 100;
    /**
     * Distance in metres from a dent's start location at which the next location opens a new dent.
     */
    private static final int GROUP_DISTANCE = 100;

    /**
     * In-memory queues keyed by the account name from user data, so dents of different accounts
     * are not mixed. Every access in this class happens inside a block or method locked on
     * LocationSyncer.class.
     */
    private static HashMap<String, ArrayList<LocationDent>> mDentQueues = new HashMap<>();

    private static Handler mQueueHandler;

    static {
        // A single dedicated thread runs posted work in arrival order, keeping network uploads off
        // the caller's thread and handling one location at a time.
        HandlerThread handlerThread = new HandlerThread("LocationSyncerQueue");
        handlerThread.start();
        mQueueHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns the live list for the current account, creating and registering an empty one on
     * first access; callers change it in place. A missing or empty account name throws
     * AccountsException, so nothing is queued without an owner.
     */
    private static ArrayList<LocationDent> getDentQueue(Context c) throws AccountsException {
        String name = AccountCommon.getUserData(c, "name");

        if (name == null || name.isEmpty())
            throw new AccountsException("Unable to retrieve an account-name: " + name);

        Log.d("LocationSyncer", "Retrieving dentQueue for account name=" + name);
        ArrayList<LocationDent> dentQueue = mDentQueues.get(name);
        if (dentQueue == null) {
            dentQueue = new ArrayList<LocationDent>();
            mDentQueues.put(name, dentQueue);
        }

        return dentQueue;
    }


    /**
     * Filters before queuing: a null location, missing fine and coarse permission, or an accuracy
     * worse than MIN_ACCURACY is logged and the location dropped.
     */
    public static void registerLocation(final Context context, final Location location, final PrintStream logStream) {
        if (location == null) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "location == null, ignoring location!");
            return;
        }

        DarcyUtils.log(logStream, "LocationSyncer.registerLocation",
                "location=" + location + ", date=" +
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(location.getTime())));

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "Lacking permissions, ignoring location!");
            return;
        }

        if (location.getAccuracy() > MIN_ACCURACY) {
            DarcyUtils.log(logStream, "LocationSyncer.registerLocation", "Accuracy too bad/high, ignoring location!");
            return;
        }

        queueHandlerPost(context, location, logStream);
    }

    /**
     * The work runs later on the queue thread, so the caller returns at once and the outcome is
     * reported only through logStream.
     */
    public static void queueHandlerPost(final Context context, final Location location, final PrintStream logStream) {
        mQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                // start() restores the same queue on the sync thread: both hold the class lock.
                synchronized (LocationSyncer.class) {
                    ArrayList<LocationDent> dentQueue;
                    try {
                        dentQueue = getDentQueue(context);
                    } catch (AccountsException e) {
                        DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = " + e);
                        return;
                    }
                    // The newest dent, or null when the queue is empty.
                    LocationDent tail = dentQueue.size() > 0 ? dentQueue.get(dentQueue.size() - 1) : null;


                    DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "tail = " + tail);

                    // if not a savedLocation, apply to end-point of latest tail
                    if (tail != null && !tail.isSavedLocation()) {
                        // A live tail only accepts locations no older than its start and its
                        // current end. An older one is dropped without starting a dent or
                        // uploading. Dents restored by loadDentsFromFile are marked saved and are
                        // never extended.
                        if (location.getTime() < tail.location.getTime() ||
                                tail.endLocation != null &&
                                location.getTime() < tail.endLocation.getTime()) {
                            DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location out-of-order. Older than locations stored in latest LocationDent. Ignoring location!");
                            return;
                        }
                        // Every location reaching this point becomes the tail's end, even one that
                        // opens a new dent below, so consecutive dents share that point.
                        tail.setEndLocation(location);
                        DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location set as end of current LocationDent: distance = " + tail.location.distanceTo(location));
                        saveDentsToFile(context, dentQueue);
                    }

                    // Distance is measured from the tail's start, not its end. Example: with a
                    // live tail starting at A, a location 40 m from A only moves the end, while
                    // one 120 m from A becomes the end of that tail and the start of a new dent. A
                    // saved tail always gets a new dent.
                    if (tail == null || tail.location.distanceTo(location) >= GROUP_DISTANCE || tail.isSavedLocation()) {
                        tail = new LocationDent(context, LocationSyncer.class.getCanonicalName(), location);
                        DarcyUtils.log(logStream, "LocationSyncer.queueHandlerPost", "Location set as start of new LocationDent: tail = " + tail);
                        dentQueue.add(tail);
                        saveDentsToFile(context, dentQueue);
                    }

                    // Uploads run inside the same lock, so the next queued location waits until
                    // these network calls finish.
                    syncLocations(context, AccountCommon.getAccount(context), logStream);
                }
            }
        });
    }

    @Override
    public void sync(final Context context, final String authority, Account account, final PrintStream logStream) {

    }

    /**
     * Posts dents from the head of the queue to the account's dent endpoint. Only the exact body
     * "ok" (a JSON string) counts as success; the head is then removed and the queue saved. The
     * exception is the last dent, which stays so later locations can still extend it and is posted
     * again on the next call with its updated end. Any other response leaves the head in place,
     * and the next iteration posts it again. Any exception ends the batch and is only logged.
     */
    private static void syncLocations(Context context, Account a, final PrintStream logStream) {
        try {
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "sync():  NAME = " + a.name + " TYPE = " + a.type);
            ArrayList<LocationDent> dentQueue = getDentQueue(context);

            if (dentQueue.size() > 0) {
                DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Uploading Dents.");
                for (int i = 0; i < MAX_BATCH; i++) {
                    LocationDent head = dentQueue.get(0);
                    DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Uploading Dent: " + head.getId());

                    String strResponse = new DarcyHttpPostCaller(AccountCommon.getDarcyUrl(context) + "/dent", a).post(head.toJson(context, null), context);
                    if (strResponse.equals("\"ok\"")) {
                        if (dentQueue.size() == 1)
                            break;

                        dentQueue.remove(head);
                        saveDentsToFile(context, dentQueue);
                    } else {
                        DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Failed to upload LocationDent! response = " + strResponse + " - head = " + head);
                    }
                }
                DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Finished Uploading Dents.");
            }

        } catch (AccountsException e) {
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = " + e);
        } catch (Exception e) {
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "Failed to sync! e = " + e);
        }
    }

    /**
     * Starts the service, then restores saved dents only when the in-memory queue is empty, so a
     * populated queue is never overwritten by the stored copy.
     */
    public synchronized static void start(Context context, PrintStream logStream) {
        LocationSyncerService.startService(context);
        try {
            ArrayList<LocationDent> dentQueue = getDentQueue(context);
            if (dentQueue.size() == 0) {
                DarcyUtils.log(logStream, "LocationSyncer.start", "empty queue, loading saved dents.");
                loadDentsFromFile(context, dentQueue, logStream);
            }
        } catch (AccountsException e) {
            DarcyUtils.log(logStream, "LocationSyncer.syncLocations", "No accountname! e = " + e);
        }
    }

    private static void stop(Context context) {
    }

    /**
     * Reads the location preference, false when unset. When true, opens a fresh log stream that
     * try-with-resources closes as soon as start returns. When false, nothing is started.
     */
    public static boolean shouldSyncLocations(Context context) {
        boolean shouldSync = DarcySyncAdapter.getSharedPreferences(context).getBoolean("location", false);
        Log.d("LocationSyncer", String.format("shouldSync(%s)=%s", "location", shouldSync ? "YES" : "NO"));
        if (shouldSync) {
            try(PrintStream logStream = DarcyUtils.getLogStream(context)) {
                start(context, logStream);
            } catch (FileNotFoundException e) {
                Log.e("LocationSyncerService", "Unable to create logStream: e=", e);
            }
        } else {
            stop(context);
        }
        return shouldSync;
    }

    @Override
    public boolean shouldSync(Context context){
        return shouldSyncLocations(context);
    }


    /**
     * Replaces dentQueue's contents with the dents stored under locationQueue, each element being
     * a GPX string. Entries for which parseGpx returns null are skipped, and each loaded dent is
     * marked saved so queueHandlerPost never extends it. On a JSONException the entries parsed
     * before it stay in the queue. With no stored value the queue is left empty.
     */
    public synchronized static void loadDentsFromFile(Context context, ArrayList<LocationDent> dentQueue, PrintStream logStream) {
        dentQueue.clear();
        String s = AccountCommon.getUserData(context, "locationQueue");
        if (s != null) {
            try {

                JSONArray jsonArray = new JSONArray(s);
                if (jsonArray.length() > 1){
                    DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "Loaded more than one dent! jsonArray = " + jsonArray);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    String gpxStr = jsonArray.getString(i);
                    Log.d("LocationSyncer", "load gpx: " + gpxStr);
                    LocationDent.Gpx gpx = LocationDent.parseGpx(gpxStr);
                    if (gpx != null) {
                        LocationDent dent = new LocationDent(context, gpx);
                        dent.setSavedLocation(true);
                        dentQueue.add(dent);
                    }
                }
            } catch (JSONException e) {
                DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "JSONException e = " + e);
            }

        } else
            DarcyUtils.log(logStream, "LocationSyncer.loadDentsFromFile", "Nothing to load, no queue stored in userdata.");
    }


    /**
     * Overwrites locationQueue with a JSON array of every dent's GPX string, the format
     * loadDentsFromFile reads back; an empty queue stores an empty array. It is called after each
     * change to the queue, so the stored copy follows the in-memory one.
     */
    public synchronized static void saveDentsToFile(Context context, ArrayList<LocationDent> dentQueue) {
        JSONArray jsonArray = new JSONArray();
        for (LocationDent dent : dentQueue) {
            Log.d("LocationSyncer", "save gpx: " + dent.getGpx());
            jsonArray.put(dent.getGpx());
        }

        AccountCommon.setUserData(context, "locationQueue", jsonArray.toString());
    }


}
