/*
 * Seeds dents carrying tag, event, auto-tag and music-artist data, then checks the tags screen in
 * its count, time and alphabetic orders and a tap through to one tag's feed. tags turns each shown
 * item into name:icon, reading the icon back from the resource its background was made from. A
 * single string comparison per order therefore covers both the names and the icons.
 */
package com.syvotia.android.client.ui.deets;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    /** name:icon of each shown tag, in reading order. */
    static List<String> tags(DeetView view) {
        List<String> out = new ArrayList<>();
        // Items without an mItem id, and items shifted left by a negative translation, are left
        // out.
        for (DeetView.ItemView v : Browse.ordered(view, DeetView.ItemView.class))
            if (v.mItem.mId != null && v.getTranslationX() >= 0)
                out.add(v.mDisplayName.getText() + ":" + view.getResources().getResourceEntryName(
                        shadowOf(v.mIcon.getBackground()).getCreatedFromResId()));
        return out;
    }

    /** Tags in three orders with their icons; a tap drills down to the feed of that tag. */
    @Test
    public void tagsListAndDrillDown() throws Exception {
        stub.Account a = TestApp.signedIn("tags@example.com", "premium");
        long now = System.currentTimeMillis() / 1000;
        // travel gets two dents, 20 and 10 days old, so it heads the count order and its feed
        // later lists two rows.
        Browse.dent(a, "message", now - 86400 * 20, "old trip", Browse.token("tag", "travel"));
        Browse.dent(a, "message", now - 86400 * 10, "new trip", Browse.token("tag", "travel"));
        Browse.dent(a, "media", now - 86400 * 30, "birthday", Browse.token("event", "birthday"));
        // The expected beach entry pairs category 2 on its token with tag_icon_auto.
        JSONObject auto = Browse.token("tag", "beach").put("category", 2);
        Browse.dent(a, "media", now - 100, "beach photo", auto);
        // A music dent with no tag token still yields a tag: its artist Zoe, shown with the music
        // icon.
        a.addDent(new JSONObject().put("category", "music").put("contentType", "audio/mpeg").put("title", "song")
                .put("date", now - 86400 * 40).put("artists", new JSONArray().put("Zoe")));
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_tags);
        TagViewController c = (TagViewController) PQFActivity.getCurrentViewController();

        assertEquals("[travel:tag_icon, beach:tag_icon_auto, birthday:tag_icon_event, Zoe:search_music_icon]",
                tags(c.mViews.get("count")).toString());
        Browse.tab(activity, 1);
        // By time the newest dent leads: beach at 100 s ago, then travel at 10 days, birthday at
        // 30 and Zoe at 40.
        assertEquals("[beach:tag_icon_auto, travel:tag_icon, birthday:tag_icon_event, Zoe:search_music_icon]",
                tags(c.mViews.get("time")).toString());
        Browse.tab(activity, 2);
        DeetView all = c.mViews.get("alphabetic");
        assertEquals("[beach:tag_icon_auto, birthday:tag_icon_event, travel:tag_icon, Zoe:search_music_icon]", tags(all).toString());

        // a tap beside the tags stays here; a tap on travel opens the feed of its two dents
        Browse.tap(all, 2, all.getHeight() - 2);
        assertTrue(PQFActivity.getCurrentViewController() instanceof TagViewController);
        for (DeetView.ItemView v : Browse.shown(all, DeetView.ItemView.class))
            if ("travel".equals(v.mDisplayName.getText().toString())) Browse.tap(all, v);
        Browse.frames(2000);
        assertTrue(PQFActivity.getCurrentViewController() instanceof FeedViewController);
        // The feed lists travel's two dents newest first.
        assertEquals("[new trip, old trip]", Browse.feed().toString());
    }
}
