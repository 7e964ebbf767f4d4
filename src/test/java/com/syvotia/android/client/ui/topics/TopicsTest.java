/*
 * Checks the topics screen against a stub account whose dents carry tag and person search tokens,
 * from which topics are formed. The test reads the shown TopicBubbleView children of the container
 * to check names, pictures, provider icons, selection and drill-down. Topic ids are the name-based
 * UUIDs of "tag:" or "person:" plus the name, so the test can compute them and read the topic
 * states the client reports to the server. Native graphics mode lets pictures from the stub object
 * store decode into real bitmaps.
 */
package com.syvotia.android.client.ui.topics;

import android.view.View;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TreeSet;
import java.util.UUID;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes the pictures as Android does
public class TopicsTest {

    /**
     * Returns the first shown bubble with that display name, or null if none is shown.
     */
    static TopicBubbleView bubble(TopicsContainerView container, String name) {
        for (TopicBubbleView b : Browse.shown(container, TopicBubbleView.class))
            if (b.mItem.mDisplayName.equals(name)) return b;
        return null;
    }

    /**
     * A sorted set, so the comparison does not depend on layout order.
     */
    static String names(TopicsContainerView container) {
        TreeSet<String> out = new TreeSet<>();
        for (TopicBubbleView b : Browse.shown(container, TopicBubbleView.class)) out.add(b.mItem.mDisplayName);
        return out.toString();
    }

    static int icons(TopicBubbleView b) {
        int n = 0;
        // Counts only the visible provider icons; hidden ones stay in mIcons.
        for (View v : b.mIcons) n += v.getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    /**
     * Builds a displayed holiday topic whose single image has the given digest and its stub server
     * URL. The query filter is empty because only the image matters here.
     */
    static Topic topic(String uuid, String digest) throws Exception {
        JSONObject image = new JSONObject().put("digest", digest).put("url", StubServer.objectUrl(TestApp.DARCY, digest));
        return new Topic(new JSONObject().put("uuid", uuid).put("state", "displayed").put("displayName", "holiday")
                .put("queryFilter", new JSONObject()).put("images", new JSONArray().put(image)));
    }

    /** Topic bubbles with pictures and provider icons; tabs filter; selection selects; a tap drills down and reports it explored. */
    @Test
    public void topicsBubblesTabsSelectionAndDrillDown() throws Exception {
        stub.Account a = TestApp.signedIn("topics@example.com", "premium");
        long now = System.currentTimeMillis() / 1000;
        // This dent's content is an icon, which gives the holiday topic its picture.
        a.addDent(new JSONObject().put("category", "media").put("contentType", "image/png").put("title", "beach")
                .put("date", now - 500).put("providerType", 6).put("searchTokens", new org.json.JSONArray().put(Browse.token("tag", "holiday"))),
                Darcy.icon(0xFF8800));
        Browse.dent(a, "media", now - 600, "pool", Browse.token("tag", "holiday")).put("providerType", 6);
        Browse.dent(a, "message", now - 700, "hello", Browse.token("person", "Anna Berg")).put("providerType", 3);
        Browse.dent(a, "message", now - 800, "call", Browse.token("person", "Anna Berg")).put("providerType", 4);
        // Its tag is on one dent only, so it yields no topic.
        Browse.dent(a, "message", now - 900, "once", Browse.token("tag", "once"));
        // nameUUIDFromBytes gives the same UUID for the same bytes, so these equal the ids of the
        // discovered topics.
        String holiday = UUID.nameUUIDFromBytes("tag:holiday".getBytes(StandardCharsets.UTF_8)).toString();
        String anna = UUID.nameUUIDFromBytes("person:Anna Berg".getBytes(StandardCharsets.UTF_8)).toString();
        a.savedTopics.add(holiday);
        a.topicStates.put(holiday, null);   // the server sends this topic without a state
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_topics);
        TopicsViewController c = (TopicsViewController) PQFActivity.getCurrentViewController();
        TopicsContainerView container = c.mContainer;
        // 2000 ms of frames let the bubbles lay out and their pictures load.
        Browse.frames(2000);

        // Discover: a topic per tag or person on two dents or more, with picture and provider icons
        assertEquals("[Anna Berg, holiday]", names(container));
        assertNotNull(bubble(container, "holiday").mBitmap);
        // Both holiday dents have provider type 6, so one icon shows; the person's dents come from
        // types 3 and 4, so two show.
        assertEquals(1, icons(bubble(container, "holiday")));
        assertEquals(2, icons(bubble(container, "Anna Berg")));
        // A topic shown in Discover is reported to the server as displayed.
        assertEquals("displayed", a.topicStates.get(anna));

        // the holiday bubble bound again, to a picture still on its way, then to one the server lacks:
        // it shows neither, nor is the first stored under the second's digest
        TopicBubbleView b = bubble(container, "holiday");
        // putObject stores the icon and returns its digest. Because the picture is fetched only
        // after bind, it is still on its way when the next bind comes.
        String coming = StubServer.putObject(Darcy.icon(0x0088FF));
        String lacking = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);
        b.bind(topic(holiday, coming), false, b.mIndex);
        // This bind replaces the previous one while that download is pending. The picture that
        // arrives late must be neither shown nor cached under this bind's digest.
        b.bind(topic(holiday, lacking), false, b.mIndex);
        Browse.frames(2000);
        assertNull(b.mBitmap);
        // false here means no bitmap is cached under the lacking digest; the callback does
        // nothing.
        assertFalse(DiskCache.getBitmap(lacking, (bitmap, cached) -> { }));

        // Saved
        Browse.tab(activity, 1);
        assertEquals("[holiday]", names(container));

        // selection mode: a tap selects, a second one unselects
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.selection_mode));
        // In selection mode a tap toggles the topic in mSelected, keyed by uuid, instead of
        // drilling down.
        Browse.tap(container, bubble(container, "holiday"));
        assertTrue(c.mSelected.containsKey(holiday));
        assertTrue(bubble(container, "holiday").mCheckBox.isChecked());
        assertEquals("1 topic selected", activity.mTitle.getText().toString());
        Browse.tap(container, bubble(container, "holiday"));
        assertFalse(c.mSelected.containsKey(holiday));
        // Picking the same menu item again leaves selection mode, so the next tap drills down.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.selection_mode));

        // a tap on Anna Berg: explored, and the feed of her dents
        Browse.tab(activity, 0);
        // A normal tap drills down, and the topic is reported as explored.
        Browse.tap(container, bubble(container, "Anna Berg"));
        Browse.frames(2000);
        assertEquals("explored", a.topicStates.get(anna));
        assertTrue(PQFActivity.getCurrentViewController() instanceof FeedViewController);
        // The feed holds the two messages with that person's token, newest first: now - 700 before
        // now - 800.
        assertEquals("[hello, call]", Browse.feed().toString());
    }
}
