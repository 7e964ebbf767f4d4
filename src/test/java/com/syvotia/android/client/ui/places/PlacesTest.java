/*
 * Drives the places screen end to end under Robolectric. An account is seeded with dents at known
 * coordinates, the screen is opened from the main menu, and the map is handed to the controller by
 * hand. Markers are then read back as sorted category:count strings. The test pans, races two pans
 * so that the earlier request answers last, and taps a marker to land in its feed. Every assertion
 * waits on frames or on the server log, so the steps only hold in this order.
 */
package com.syvotia.android.client.ui.places;

import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    static JSONObject placed(stub.Account a, String category, long date, String title, double lat, double lng) throws Exception {
        // Returns the object Browse.dent gave back, with a location object holding latitude and
        // longitude added to it; the callers here ignore the return value.
        return Browse.dent(a, category, date, title).put("location", new JSONObject().put("latitude", lat).put("longitude", lng));
    }

    /** category:count of each marker. */
    static String markers(MapDouble map) throws Exception {
        TreeSet<String> out = new TreeSet<>();
        // Parses each snippet once per field. The TreeSet sorts the entries and merges identical
        // ones, so two markers with the same category and count would show as a single entry.
        for (String s : map.snippets()) out.add(new JSONObject(s).getString("category") + ":" + new JSONObject(s).getInt("count"));
        return out.toString();
    }

    /** A marker per geo cluster of the visible region; panning reloads; a marker tap drills down to its feed. */
    @Test
    public void placesMarkersAndDrillDown() throws Exception {
        stub.Account a = TestApp.signedIn("places@example.com", "premium");
        long now = System.currentTimeMillis() / 1000;
        placed(a, "message", now - 100, "stockholm 1", 59.33, 18.06);
        placed(a, "message", now - 50, "stockholm 2", 59.3301, 18.0601);
        placed(a, "media", now - 200, "gothenburg", 57.70, 11.97);
        placed(a, "place", now - 250, "a category this client does not know: no marker", 57.70, 11.97);
        placed(a, "message", now - 300, "new york", 40.71, -74.0);
        // Made without placed(), so it carries no location; none of the marker counts below
        // include it.
        Browse.dent(a, "message", now - 400, "nowhere");
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_places);
        PlacesViewController2 c = (PlacesViewController2) PQFActivity.getCurrentViewController();
        GoogleMap[] google = new GoogleMap[1];
        // The one-slot array lets MapDouble.create hand back the GoogleMap it builds, which is
        // then passed to onMapReady.
        MapDouble map = MapDouble.create(c.mMapView, google);
        c.onMapReady(google[0]);   // as Play services hands the map over
        Browse.frames(1500);

        // Scandinavia at the start: Stockholm's two messages in one marker, Gothenburg's photo
        assertEquals("[media:1, message:2]", markers(map));
        assertTrue(StubServer.log().toString().contains("/320/470/25 200"));   // the map's size and radius
        // the user pans to New York
        map.pan(40.7, -74);
        Browse.frames(1500);
        assertEquals("[message:1]", markers(map));
        // a quick pan on past New York: its answer, sent first but coming last, is not shown
        int calls = StubServer.log().size();
        Browse.answeredLast(() -> map.pan(40.7, -74), () -> {
            map.pan(40.7, -40);
            Browse.frames(1500);
        });
        // Waits until both pans' geo-cluster queries have been answered with 200, so the stale
        // answer has surely arrived before the markers are checked.
        assertTrue(TestApp.runUntil(10000, () -> StubServer.log().subList(calls, StubServer.log().size()).stream()
                .filter(l -> l.contains("/querygeoclusters/") && l.endsWith(" 200")).count() == 2));
        Browse.frames(1000);
        // Empty because no dent lies near longitude -40; the earlier New York answer, arriving
        // after it, was dropped.
        assertEquals("[]", markers(map));
        // Back over Scandinavia, so the Stockholm marker exists for the tap.
        map.pan(60.98, 13.80);
        Browse.frames(1500);

        // a tap on the Stockholm marker: the feed of its two messages
        assertTrue(map.tap("\"category\":\"message\""));
        Browse.frames(2000);
        assertTrue(PQFActivity.getCurrentViewController() instanceof FeedViewController);
        // Newest first: stockholm 2 is 50 s old and stockholm 1 is 100 s old.
        assertEquals("[stockholm 2, stockholm 1]", Browse.feed().toString());
    }
}
