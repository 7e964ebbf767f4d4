/*
 * Drives location tracking. With location and the foreground option switched on, a sync starts
 * LocationSyncerService; the test then hands LocationReceiver four fixes and checks the GPX
 * location dents uploaded to the account. The second test checks that the service starts only when
 * location is on, and that it enters and leaves the foreground as the preference changes while it
 * runs. UploadTest supplies the switch, sync and dent helpers.
 */
package com.syvotia.android.client.sync;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: location tracking, fixes grouped into GPX location dents, and the foreground-service option. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStores.Accounts.class)
public class LocationTest {

    /**
     * A fix from the "fused" provider; the time is in milliseconds.
     */
    static Location fix(long time, double lat, double lng, float accuracy) {
        Location l = new Location("fused");
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        return l;
    }

    /** The service start the sync asked for, as Android performs it; null when none. */
    static LocationSyncerService startedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Drains the started-service intents, building and creating the first one for
        // LocationSyncerService; other service intents are discarded.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (LocationSyncerService.class.getName().equals(i.getComponent().getClassName()))
                return Robolectric.buildService(LocationSyncerService.class, i).create().get();
        return null;
    }

    @Test
    public void fixesAreGroupedIntoGpxDentsAndPosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final stub.Account a = TestApp.signedIn("lou@example.org", "free");
        // Location permission is granted first, so tracking is allowed to start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<PQFActivity> main = TestApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TestApp.run(1000);
        // Both settings are switched on before the sync, so the service starts in the foreground.
        UploadTest.switchOn("location", DarcySyncAdapter.LOCATION_FOREGROUNDSERVICE_SETTING);

        UploadTest.sync();
        LocationSyncerService service = startedService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("runs in the foreground", n);
        assertEquals(app.getString(R.string.foregroundservice_title), shadowOf(n).getContentTitle().toString());

        // Play services deliver a result of four fixes: a start, a point 12 m on, a vague one, one 410 m away
        long t0 = 1700000000000L;
        List<Location> fixes = Arrays.asList(fix(t0, 59.3293, 18.0686, 10), fix(t0 + 60000, 59.3294, 18.0687, 10),
                fix(t0 + 90000, 48.8566, 2.3522, 500), fix(t0 + 120000, 59.3330, 18.0686, 20));
        // The receiver is called directly, with the result placed in the intent extra where Play
        // services puts it.
        new LocationReceiver().onReceive(app, new Intent(app, LocationReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(fixes)));

        // The test waits for two GPX dents, with the far fix starting the second group, and for at
        // least four dent posts.
        assertTrue(TestApp.runUntil(20000, () -> {
            try {
                return UploadTest.dents(a, "application/gpx+xml").size() == 2 && UploadTest.posts("dent") >= 4;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        JSONObject first = null, second = null;
        for (JSONObject d : UploadTest.dents(a, "application/gpx+xml"))
            if (d.getJSONObject("location").getDouble("latitude") == 59.3293) first = d; else second = d;
        assertEquals(59.3330, second.getJSONObject("location").getDouble("latitude"), 1e-9);
        // The dent date is in seconds: t0 / 1000.
        assertEquals(t0 / 1000, first.getLong("date"));
        String gpx = UploadTest.raw(a, first);
        // The first group's GPX also holds the far fix, written as 59.333 without the trailing
        // zero.
        assertTrue(gpx, gpx.contains("lat=\"59.333\""));
        // The fix with 500 m accuracy appears in neither GPX.
        assertFalse("the vague fix is dropped", gpx.contains("48.8566") || UploadTest.raw(a, second).contains("48.8566"));

        // the main screen asks the location providers for fixes while it is in front, not once paused
        ShadowLocationManager providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Pausing and then resuming must leave exactly one listener registered, not two, and
        // pausing again must remove it.
        main.pause().resume();
        assertEquals(1, providers.getLocationUpdateListeners().size());
        main.pause();
        assertEquals(0, providers.getLocationUpdateListeners().size());
    }

    /** Location off starts nothing; the foreground option follows the setting while the service runs. */
    @Test
    public void theForegroundOptionFollowsTheSetting() {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.signedIn("max@example.org", "free");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        UploadTest.sync();
        // With location not switched on, a sync starts no service.
        assertNull(startedService());

        UploadTest.switchOn("location");
        UploadTest.sync();
        LocationSyncerService service = startedService();
        // With location on but the foreground option off, the service runs with no foreground
        // notification.
        assertNull("in the background", shadowOf(service).getLastForegroundNotification());

        // Switching the option on while the service runs puts it in the foreground at once,
        // without another sync.
        UploadTest.switchOn(DarcySyncAdapter.LOCATION_FOREGROUNDSERVICE_SETTING);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // commit writes synchronously, so the service has already left the foreground when the
        // next line checks.
        DarcySyncAdapter.getSharedPreferences(app).edit().putBoolean(DarcySyncAdapter.LOCATION_FOREGROUNDSERVICE_SETTING, false).commit();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
