package com.syvotia.android.client.ui.share;

import android.content.Intent;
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

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class })
public class ShareTest {
    static final String SPOTIFY = "application/x.listening.vnd.spotify.play-history-object";

    static byte[] track(String id) throws Exception {
        return new JSONObject().put("track", new JSONObject().put("uri", "spotify:track:" + id)
                .put("external_urls", new JSONObject().put("spotify", "https://open.spotify.com/track/" + id))).toString().getBytes();
    }

    @Test
    public void explore() throws Exception {
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        a.addDent(FeedScreen.dent("music", SPOTIFY, 100, "Song one"), track("aaa"));
        a.addDent(FeedScreen.dent("music", SPOTIFY, 4000, "Song two"), track("bbb"));
        a.addDent(FeedScreen.dent("contact", "application/vcard+json", 8000, "Bob Stone"),
                "[\"vcard\",[[\"version\",{},\"text\",\"4.0\"],[\"fn\",{},\"text\",\"Bob Stone\"],[\"tel\",{},\"uri\",\"tel:+46701234567\"]]]".getBytes());
        FeedScreen s = new FeedScreen("Bob Stone");
        s.select("Song one", "Song two");
        s.activity.findViewById(R.id.feed_select_share_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof ShareActivity));
        ShareActivity share = (ShareActivity) TestApp.top();
        System.out.println("ALPHA0 " + share.findViewById(R.id.chooser_share).getAlpha() + " " + share.findViewById(R.id.share_button).getAlpha()
                + " " + ((TextView) share.findViewById(R.id.dent_count)).getText());
        ShareView view = share.findViewById(R.id.moments);
        TestApp.run(500);
        FeedScreen.tap(view, share.findViewById(R.id.chooser_share));
        System.out.println("EARLY " + shadowOf(share).getNextStartedActivity());
        TestApp.runUntil(30000, () -> share.uris.size() == 2);
        System.out.println("ALPHA1 " + share.findViewById(R.id.chooser_share).getAlpha() + " " + ((TextView) share.findViewById(R.id.dent_count)).getText() + " desc " + ((TextView) share.findViewById(R.id.description)).getText());
        FeedScreen.tap(view, share.findViewById(R.id.chooser_share));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        System.out.println("SHARE " + chooser + " " + (chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT)) + " " + (chooser == null ? null : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras()));
        FeedScreen.tap(view, share.findViewById(R.id.chooser_open));
        chooser = shadowOf(share).getNextStartedActivity();
        System.out.println("OPEN " + chooser + " " + (chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        share.onBackPressed();
        TestApp.run(2000);
        System.out.println("TOP " + TestApp.top());
        s.select("Bob Stone");
        s.activity.findViewById(R.id.feed_select_share_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof ShareActivity && TestApp.top() != share));
        ShareActivity share2 = (ShareActivity) TestApp.top();
        TestApp.runUntil(30000, () -> share2.uris.size() == 1);
        FeedScreen.tap(share2.findViewById(R.id.moments), share2.findViewById(R.id.chooser_share));
        chooser = shadowOf(share2).getNextStartedActivity();
        Intent send = chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("VCARD " + send + " " + (send == null ? null : send.getExtras()));
        if (send != null) {
            android.net.Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("VCARDTEXT " + new String(share2.getContentResolver().openInputStream(u).readAllBytes()));
        }
        for (String l : StubServer.log()) if (!l.contains("querycount")) System.out.println("LOG " + l);
    }
}
