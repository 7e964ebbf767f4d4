/*
 * Robolectric test of the Places screen's explicit filter button. It seeds four dents with
 * locations and opens Places with a MapDouble map given to the controller. It presses the button
 * and checks the feed drill-down this produces: the query, the filter bar's place name, the count
 * and the order. Then Back returns to Places without the area.
 */
package com.syvotia.android.client.ui.places;

import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.FilterTest;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the explicit filter button of Places adds the visible area, shown by its place name. */
@RunWith(RobolectricTestRunner.class)
public class AreaFilterTest {

    static void placed(stub.Account a, String title, long age, double lat, double lng, String place) throws Exception {
        // Timestamps are in seconds, so age is subtracted from the current second, and the
        // location is attached to the dent Browse.dent returns.
        Browse.dent(a, "message", System.currentTimeMillis() / 1000 - age, title)
                .put("location", new JSONObject().put("latitude", lat).put("longitude", lng).put("displayName", place));
    }

    @Test
    public void theVisibleAreaBecomesAFilterRowWithItsPlaceName() throws Exception {
        stub.Account a = TestApp.signedIn("area@example.com", "premium");
        FilterTest.hintsSeen();
        placed(a, "stockholm 1", 100, 59.33, 18.06, "Stockholm");
        placed(a, "stockholm 2", 50, 59.34, 18.07, "Stockholm");
        placed(a, "gothenburg", 200, 57.70, 11.97, "Gothenburg");
        placed(a, "new york", 300, 40.71, -74.0, "New York");
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_places);
        PlacesViewController2 c = (PlacesViewController2) PQFActivity.getCurrentViewController();
        GoogleMap[] google = new GoogleMap[1];
        // create installs the factory proxies and builds the map, which onMapReady then receives
        // directly.
        MapDouble.create(c.mMapView, google);
        c.onMapReady(google[0]);   // as Play services hands the map over
        // This gives the controller time to move the camera over the markers before the button
        // reads the visible area.
        Browse.frames(1500);

        // Scandinavia is in view: the button adds its area; the row names it after its most used place
        activity.mExplicitFilterButton.performClick();
        Browse.frames(3000);
        assertEquals(PQFActivity.ViewControllerType.FEED, FilterTest.view());
        assertEquals(1, activity.mDrillDownStack.size());
        assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("inArea"));
        // Two of the three dents in the area are in Stockholm, so the row takes that name over
        // Gothenburg.
        assertEquals(List.of("Stockholm"), FilterTest.bar(activity));
        assertEquals(3, PQFViewController.mDentCount);
        // New York is outside the area; the rest come newest first, with ages 50, 100 and 200.
        assertEquals("[stockholm 2, stockholm 1, gothenburg]", Browse.feed().toString());

        // back: Places again, without the area
        activity.onBackPressed();
        Browse.frames(3000);
        assertEquals(PQFActivity.ViewControllerType.PLACES, FilterTest.view());
        // Back pops the drill-down, which empties both the stack and the filter bar.
        assertEquals(0, activity.mDrillDownStack.size());
        assertEquals(List.of(), FilterTest.bar(activity));
    }
}
