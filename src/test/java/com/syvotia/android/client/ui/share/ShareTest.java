/*
 * Drives the share sheet from the feed's selection bar through three selections. The first holds
 * two music dents whose files are track JSON, the second a contact stored as jCard JSON, and the
 * third a track file spread over several lines. The helpers read the intent that the last started
 * chooser wraps and the bytes behind a content URI. sheet() waits for a new ShareActivity on top,
 * so each round gets its own sheet. The feed screen persists across sheets and its selection
 * stays, so rows are toggled off and on between rounds.
 */
package com.syvotia.android.client.ui.share;

import android.content.Intent;
import android.net.Uri;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class })
public class ShareTest {
    // MIME type the music dents carry, which the open intent must keep.
    static final String SPOTIFY = "application/x.listening.vnd.spotify.play-history-object";

    static byte[] track(String id) throws Exception {
        // Builds a one-line JSON file holding the track URI and its web link for the given id.
        return new JSONObject().put("track", new JSONObject().put("uri", "spotify:track:" + id)
                .put("external_urls", new JSONObject().put("spotify", "https://open.spotify.com/track/" + id))).toString().getBytes();
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    /** The intent the chooser offers, of the chooser the activity started last (null if none). */
    static Intent chosen(ShareActivity share) {
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the previous one; the offered intent sits in the chooser's EXTRA_INTENT.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String read(ShareActivity share, Uri uri) throws Exception {
        return new String(share.getContentResolver().openInputStream(uri).readAllBytes());
    }

    /** Taps share in the feed's selection bar; returns the share sheet it opens (a new one, not the earlier). */
    static ShareActivity sheet(FeedScreen s, ShareActivity earlier) {
        s.activity.findViewById(R.id.feed_select_share_icon).performClick();
        // Comparing with earlier stops an old sheet still on top from passing the wait.
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof ShareActivity && TestApp.top() != earlier));
        return (ShareActivity) TestApp.top();
    }

    /**
     * Two songs selected: the buttons stay inactive (a tap starts nothing) until the first file
     * is ready; share then hands both Spotify links to a chooser, open the first file. A contact
     * goes out as a vCard file. A song whose file does not read as a track shares nothing.
     */
    @Test
    public void shareAndOpenHandTheSelectedFilesToAChooser() throws Exception {
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        a.addDent(FeedScreen.dent("music", SPOTIFY, 100, "Song one"), track("aaa"));
        a.addDent(FeedScreen.dent("music", SPOTIFY, 4000, "Song two"), track("bbb"));
        a.addDent(FeedScreen.dent("contact", "application/vcard+json", 8000, "Bob Stone"),
                "[\"vcard\",[[\"version\",{},\"text\",\"4.0\"],[\"fn\",{},\"text\",\"Bob Stone\"],[\"tel\",{},\"uri\",\"tel:+46701234567\"]]]".getBytes());
        // The same track JSON printed with an indent of 2, so the file spans several lines.
        a.addDent(FeedScreen.dent("music", SPOTIFY, 12000, "Song three"), new JSONObject(new String(track("ccc"))).toString(2).getBytes());
        FeedScreen s = new FeedScreen("Bob Stone");
        s.select("Song one", "Song two");
        ShareActivity share = sheet(s, null);
        ShareView view = share.findViewById(R.id.moments);
        assertEquals("2 items", text(share.findViewById(R.id.description)));
        assertEquals("- 0/2 items", text(share.findViewById(R.id.dent_count)));
        // Half alpha marks an inactive button while no file is ready.
        assertEquals(0.5f, share.findViewById(R.id.chooser_share).getAlpha(), 0);
        FeedScreen.tap(view, share.findViewById(R.id.chooser_share));
        // The tap on the inactive button started nothing.
        assertNull(chosen(share));

        assertTrue(TestApp.runUntil(30000, () -> text(share.findViewById(R.id.dent_count)).equals("- 2/2 items")));
        assertEquals(1f, share.findViewById(R.id.chooser_open).getAlpha(), 0);
        FeedScreen.tap(view, share.findViewById(R.id.chooser_share));
        Intent send = chosen(share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // in the order the files came
        String links = send.getStringExtra(Intent.EXTRA_TEXT);
        // Either order is accepted, since the two files may come back in either order.
        assertTrue(links, links.equals("https://open.spotify.com/track/aaa\nhttps://open.spotify.com/track/bbb")
                || links.equals("https://open.spotify.com/track/bbb\nhttps://open.spotify.com/track/aaa"));
        FeedScreen.tap(view, share.findViewById(R.id.chooser_open));
        Intent open = chosen(share);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(SPOTIFY, open.getType());
        // Characters 31 to 34 of the links text are the first track's id: the web prefix before it
        // has 8 + 16 + 7 = 31 characters. So the opened file must belong to the first link's
        // track.
        assertTrue(read(share, open.getData()).contains("spotify:track:" + links.substring(31, 34)));
        share.onBackPressed();
        assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof ShareActivity)));

        // the selection stays: the songs off, the contact on
        s.row("Song one").performClick();
        s.row("Song two").performClick();
        s.row("Bob Stone").performClick();
        ShareActivity contact = sheet(s, share);
        assertTrue(TestApp.runUntil(30000, () -> text(contact.findViewById(R.id.dent_count)).equals("- 1/1 items")));
        FeedScreen.tap(contact.findViewById(R.id.moments), contact.findViewById(R.id.chooser_share));
        Intent vcard = chosen(contact);
        // A single contact goes out as ACTION_SEND with a vCard stream, not as text.
        assertEquals(Intent.ACTION_SEND, vcard.getAction());
        assertEquals("text/x-vcard", vcard.getType());
        String card = read(contact, (Uri) vcard.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stored jCard says version 4.0, yet the shared file is vCard 3.0 text.
        assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("VERSION:3.0") && card.contains("FN:Bob Stone"));
        contact.onBackPressed();
        assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof ShareActivity)));

        // the song's file is a track spread over several lines: share hands the chooser nothing
        s.row("Bob Stone").performClick();
        s.row("Song three").performClick();
        ShareActivity song = sheet(s, contact);
        assertTrue(TestApp.runUntil(30000, () -> text(song.findViewById(R.id.dent_count)).equals("- 1/1 items")));
        FeedScreen.tap(song.findViewById(R.id.moments), song.findViewById(R.id.chooser_share));
        // No chooser was started, because the multi-line file did not read as a track.
        assertNull(chosen(song));
    }
}
