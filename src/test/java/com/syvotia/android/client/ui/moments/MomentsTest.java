/*
 * Robolectric test of the moments sheet opened from the feed's selection bar. It seeds Spotify
 * song dents and a photo into a stub account, selects feed rows, and opens the sheet. It then
 * checks the sheet's counts, its cover chooser, and the playlist and player state the stub Spotify
 * service receives. Helpers build song dents with stored covers, wait for a fresh sheet, and fake
 * a slow left swipe. Native graphics and the blur shadows let covers decode and let the test count
 * live blur allocations. Selections, providers and tokens carry through the single test, so its
 * steps must stay in order.
 */
package com.syvotia.android.client.ui.moments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvotia.android.client.BlurShadows;
import com.syvotia.android.client.FeedScreen;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.Darcy;
import stub.Spotify;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class })
public class MomentsTest {

    /** A Spotify dent with its album cover; returns the cover's digest. */
    static String song(stub.Account a, String title, String id, long age, int rgb) throws Exception {
        // The cover is stored first so the dent can name it by digest; callers compare the
        // chooser's digest against the returned value.
        String cover = StubServer.putObject(Darcy.icon(rgb));
        // Both the track uri and the album id come from id: for example, aaa gives
        // spotify:track:aaa, the form the playlist's track list is asserted in.
        JSONObject track = new JSONObject().put("uri", "spotify:track:" + id).put("album", new JSONObject().put("id", "album-" + id));
        // The track JSON travels as the dent's body bytes, and age sets its place in the feed; the
        // test expects aaa (age 100) before bbb (age 4000).
        a.addDent(FeedScreen.dent("music", "application/x.listening.vnd.spotify.play-history-object", age, title).put("imageDigest", cover),
                new JSONObject().put("track", track).toString().getBytes());
        return cover;
    }

    /** Taps create in the feed's selection bar; returns the moments sheet it opens (a new one, not the earlier). */
    static MomentsActivity create(FeedScreen s, MomentsActivity earlier) {
        s.activity.findViewById(R.id.feed_select_create_icon).performClick();
        // Requiring a top activity other than earlier keeps a sheet still finishing from the last
        // round from being taken for the new one; null accepts any sheet.
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof MomentsActivity && TestApp.top() != earlier));
        return (MomentsActivity) TestApp.top();
    }

    static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // The swipe runs from x 250 to 50 in two 100 px steps over 600 ms, then lifts 400 ms later
        // at the same point, so the release velocity is about zero and no fling starts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 150, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 50, y, 0));
        // held still before lifting: no fling
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /**
     * Two songs and a photo selected: create shows the selection's description and counts; the
     * chooser pages from the first cover to the next; "create and play" makes a Spotify playlist of
     * the songs in feed order with the centred cover and plays it. With only the photo selected,
     * open is hidden, and Back closes the sheet. Each closed sheet has released its blur.
     */
    @Test
    public void createMakesAPlaylistOfTheSelectedSongsWithTheChosenCover() throws Exception {
        // No Spotify provider is connected yet, which the first "create and play" below relies on.
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        String red = song(a, "Song one", "aaa", 100, 0xff0000);
        String green = song(a, "Song two", "bbb", 4000, 0x00ff00);
        // The photo counts as an item but not as a song.
        a.addDent(FeedScreen.dent("media", "image/png", 8000, "Photo"), Darcy.icon(0x0000ff));
        FeedScreen s = new FeedScreen("Photo");

        // create does nothing while nothing is selected
        s.select();
        s.activity.findViewById(R.id.feed_select_create_icon).performClick();
        // This is a fixed wait rather than runUntil, because the check is that nothing appears.
        TestApp.run(500);
        assertFalse(TestApp.top() instanceof MomentsActivity);

        // no Spotify account connected: "create and play" tells it could not create the playlist
        s.row("Song one").performClick();
        // Only Song one is selected at this point.
        MomentsActivity none = create(s, null);
        TestApp.run(1000);
        FeedScreen.tap(none.findViewById(R.id.moments), none.findViewById(R.id.chooser_open));
        assertTrue(TestApp.runUntil(30000, () -> "Could not create the playlist".equals(ShadowToast.getTextOfLatestToast())));
        // The sheet closes even when creation fails.
        assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof MomentsActivity)));
        // The provider list is changed under the StubServer class monitor; the display name
        // SPOTIFY:annspot is what makes annspot the key the player state is read under.
        synchronized (StubServer.class) {
            a.providers.add(new JSONObject().put("id", 77).put("providerType", 13).put("displayName", "SPOTIFY:annspot").put("failed", false));
        }

        // Song one is still selected from before, so three rows are selected now, which gives "3
        // items".
        s.row("Song two").performClick();
        s.row("Photo").performClick();
        MomentsActivity m = create(s, none);
        assertEquals("3 items", ((TextView) m.findViewById(R.id.description)).getText().toString());
        assertEquals("- 2 songs", ((TextView) m.findViewById(R.id.song_count)).getText().toString());
        assertEquals("- 3 items", ((TextView) m.findViewById(R.id.dent_count)).getText().toString());
        assertEquals(View.VISIBLE, m.findViewById(R.id.chooser_open).getVisibility());

        ImageChooser chooser = m.findViewById(R.id.image_chooser);
        // The chooser starts on the first song's cover, the red one.
        assertTrue(TestApp.runUntil(30000, () -> red.equals(chooser.getDigest())));
        swipeLeft(chooser);
        // A non-null JPEG shows the chosen cover has been encoded for upload, not only displayed.
        assertTrue(TestApp.runUntil(30000, () -> green.equals(chooser.getDigest()) && chooser.getJpeg() != null));

        TestApp.run(1000);   // the sheet settles
        // Checking again after the wait shows the swipe did not spring back to the red cover.
        assertEquals(green, chooser.getDigest());
        FeedScreen.tap(m.findViewById(R.id.moments), m.findViewById(R.id.chooser_open));
        // The image is waited for separately, because the playlist can exist before its cover is
        // attached.
        assertTrue(TestApp.runUntil(30000, () -> !Spotify.PLAYER.isEmpty() && Spotify.playlists().size() == 1
                && Spotify.playlists().get(0).has("image")));
        JSONObject playlist = Spotify.playlists().get(0);
        assertEquals("3 items", playlist.getString("name"));
        // The tracks come in feed order, and the photo adds none.
        assertEquals("[\"spotify:track:aaa\",\"spotify:track:bbb\"]", playlist.getJSONArray("tracks").toString());
        byte[] jpeg = Base64.decode(playlist.getString("image"), Base64.DEFAULT);
        Bitmap cover = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Only the centre pixel is tested, and the bounds are loose to allow for JPEG loss; the
        // assertion message gives the pixel in hex.
        int centre = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        assertTrue(Integer.toHexString(centre), Color.green(centre) > 200 && Color.red(centre) < 60 && Color.blue(centre) < 60);
        // The player was started on the new playlist's uri under the connected account annspot.
        assertEquals(playlist.getString("uri"), Spotify.PLAYER.get("annspot").getString("context_uri"));
        assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof MomentsActivity)));

        // only the photo: no songs, so no "create and play"
        s.row("Song one").performClick();
        s.row("Song two").performClick();
        MomentsActivity photo = create(s, m);
        assertEquals("- 0 songs", ((TextView) photo.findViewById(R.id.song_count)).getText().toString());
        assertEquals(View.GONE, photo.findViewById(R.id.chooser_open).getVisibility());
        photo.onBackPressed();
        assertTrue(TestApp.runUntil(30000, () -> photo.isFinishing()));
        // Back created no playlist, so the count stays at the one from before.
        assertEquals(1, Spotify.playlists().size());
        assertTrue(TestApp.runUntil(3000, () -> photo.isDestroyed()));
        // After destruction, no blur allocation of any sheet is still live.
        assertEquals(0, BlurShadows.RS.live);

        // the access token expires: the request that meets it fails, and the next one gets a new token
        synchronized (StubServer.class) {
            // Clearing the stub's tokens makes the next Spotify request meet an expired one.
            Spotify.TOKENS.clear();
        }
        // Reselecting both songs gives three items again, and so the name "3 items".
        s.row("Song one").performClick();
        s.row("Song two").performClick();
        MomentsActivity earlier = photo;
        // The first round fails on the expired token; the second, on a new sheet, succeeds with
        // the refreshed token and names the playlist.
        for (String told : new String[] { "Could not create the playlist", "Playlist \"3 items\" created" }) {
            MomentsActivity again = earlier = create(s, earlier);
            TestApp.run(1000);
            FeedScreen.tap(again.findViewById(R.id.moments), again.findViewById(R.id.chooser_open));
            assertTrue(told, TestApp.runUntil(30000, () -> told.equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof MomentsActivity)));
        }
    }
}
