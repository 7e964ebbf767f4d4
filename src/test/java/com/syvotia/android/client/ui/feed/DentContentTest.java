/*
 * Opens the detail screen of each kind of feed row and checks what it shows: a note's text, an SMS
 * body, a mail's HTML, a slideshow image, a damaged image and a Spotify card. open taps a feed row
 * through FeedTest's helpers and waits for the detail activity, closing any earlier one first.
 * swipe sends the slideshow a right-to-left gesture. Server outages start with StubServer.stop and
 * end with TestApp.server, and the image steps depend on that order of calls.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics let the decoded picture's pixels be read back, and the 4000 dp tall screen
 * leaves room to lay out many feed rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DentContentTest {

    /** Taps a feed row and waits for the detail screen. */
    static DentContentActivity open(FeedViewController vc, String title) {
        // If the old screen were not closed first, the wait below would pass at once on the
        // previous activity.
        if (TestApp.top() instanceof DentContentActivity) {
            TestApp.top().finish();
            TestApp.run(300);
        }
        ((android.support.v7.widget.RecyclerView.ViewHolder) FeedTest.holder(vc, FeedTest.find(vc, title))).itemView.performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof DentContentActivity));
        // A further 2000 ms let the screen load its content before the caller reads it.
        TestApp.run(2000);
        return (DentContentActivity) TestApp.top();
    }

    @Test
    public void tappingRowsOpensTheirDetail() throws Exception {
        stub.Account account = TestApp.signedIn("ann@example.com", "premium");
        FeedTest.seed(account);
        long old = System.currentTimeMillis() / 1000 - 5 * FeedTest.DAY;
        // music whose data holds no track, music whose data is no JSON, and a second image
        for (String[] m : new String[][] { { "Podcast", "{}" }, { "Lost", "gone" } })
            account.addDent(FeedTest.dent("music", "application/x.listening.vnd.spotify.play-history-object", old, m[0])
                    .put("providerTypeImageDigest", StubServer.putObject(Darcy.icon(0x1db954))), m[1].getBytes());
        account.addDent(FeedTest.dent("image", "image/png", old - 10, "Photo 2"), Darcy.icon(0x00ff00));
        // and an image that does not decode
        account.addDent(FeedTest.dent("image", "image/png", old - 20, "Damaged"), "not a picture".getBytes());
        FeedViewController vc = FeedTest.openFeed();

        // a note: its text body from the raw-content path
        DentContentActivity a = open(vc, "Shopping");
        assertEquals("milk and bread", ((TextView) a.findViewById(R.id.text_dent)).getText().toString());
        assertEquals(ViewGroup.VISIBLE, a.findViewById(R.id.scrollView).getVisibility());
        // turned: the screen made again shows the same body, once
        a = (DentContentActivity) TestApp.turn();
        TestApp.run(2000);
        assertEquals("milk and bread", ((TextView) a.findViewById(R.id.text_dent)).getText().toString());
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());

        // an SMS: a body that is not HTML shows in the text view too
        a = open(vc, "From: +4911111");
        assertTrue(((TextView) a.findViewById(R.id.text_dent)).getText().toString().contains("hi from bob"));
        assertEquals(ViewGroup.VISIBLE, a.findViewById(R.id.scrollView).getVisibility());

        // a mail: its HTML body in the web view
        a = open(vc, "Mail");
        WebView web = a.findViewById(R.id.html_dent);
        assertEquals(ViewGroup.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>mail body</p>"));

        // an image: the slideshow shows the decrypted picture, also when its first download failed
        StubServer.stop();
        // This first open runs while the server is stopped, so the second open checks that the
        // screen recovers once the server is back.
        open(vc, "Photo");
        TestApp.server();
        a = open(vc, "Photo");
        ImageView image = (ImageView) ((ViewGroup) a.findViewById(R.id.slideshow)).getChildAt(0);
        // The seeded Photo was drawn with Darcy.icon(0xff0000), which reads back with full alpha
        // as 0xffff0000.
        assertEquals(0xffff0000, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        // a swipe to the next image while the server is out of reach shows nothing; once it is back, the next swipe does
        StubServer.stop();
        // The first swipe happens while the server is down, the second after it is back.
        swipe(a.findViewById(R.id.slideshow));
        TestApp.run(2000);
        TestApp.server();
        swipe(a.findViewById(R.id.slideshow));
        // 0xff00ff00 is Photo 2's colour 0x00ff00 with full alpha.
        assertTrue(TestApp.runUntil(10000, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == 0xff00ff00));

        // an image that does not decode: the spinner stops, the second time too
        for (int i = 0; i < 2; i++)
            assertEquals("open " + i, ViewGroup.GONE, open(vc, "Damaged").findViewById(R.id.progress).getVisibility());

        // music: the Spotify card; play hands the track to the Spotify app
        a = open(vc, "Song");
        assertEquals("Song", ((TextView) a.findViewById(R.id.album_name)).getText().toString());
        assertEquals("Band", ((TextView) a.findViewById(R.id.artist_name)).getText().toString());
        a.findViewById(R.id.click_area).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The URI comes from the track object in Song's data.
        assertEquals("spotify:track:abc", play.getDataString());
        // without a track, play has nothing to hand over
        for (String title : new String[] { "Podcast", "Lost" }) {
            a = open(vc, title);
            a.findViewById(R.id.click_area).performClick();
            // Null means the click started no activity.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** A finger swiping from right to left. */
    static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        // x moves from 300 to 200 to 100 over 20 ms, with y fixed at 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
