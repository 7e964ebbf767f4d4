/*
 * Checks the feed: the rows built from seeded dents, the preview of each row type, paging, the
 * subview tabs, pull to refresh, frame polling, an empty filter result and the image URL kept in
 * the person cache. dent builds the metadata JSON that stub.Account.addDent takes along with a
 * data payload, seed adds one dent of each previewed type, and openFeed launches the app onto the
 * feed. holder scrolls to a position before reading its view holder, and find maps a title to an
 * adapter position. Together these let assertions address rows either by title or by position.
 */
package com.syvotia.android.client.ui.feed;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 4000 dp tall screen lets more rows be laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class FeedTest {
    /**
     * One day in seconds, matching the seconds-based dates that the dents carry.
     */
    static final long DAY = 86400;

    /**
     * title is optional: rowTypesAndOrder passes null to build dents without one.
     */
    static JSONObject dent(String category, String contentType, long date, String title) throws Exception {
        JSONObject d = new JSONObject().put("category", category).put("contentType", contentType).put("date", date);
        if (title != null) d.put("title", title);
        return d;
    }

    static String b64(String s) {
        // NO_WRAP keeps the encoded content on one line, without line breaks.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** One dent of every type the feed previews, newest first: note, SMS, call, mail, system note, contact, location, image, music. */
    static void seed(stub.Account a) throws Exception {
        // Dates are in seconds: offsets of 10 and 20 s keep two dents on today, while the DAY
        // offsets push the rest onto earlier days.
        long now = System.currentTimeMillis() / 1000;
        // content holds the base64 preview text; the second argument to addDent is the dent's
        // data, or null when there is none.
        a.addDent(dent("note", "text/plain", now - 10, "Shopping").put("providerTypeName", "Notes").put("content", b64("milk and bread"))
                .put("searchTokens", new JSONArray().put(new JSONObject("{name:tag,value:Errands,displayValue:Errands}"))), "milk and bread".getBytes());
        a.addDent(dent("message", "application/x.sms", now - 20, "From: +4911111").put("content", b64("{\"content\":\"hi from bob\",\"inbound\":true}"))
                .put("searchTokens", new JSONArray().put(new JSONObject("{name:person,value:bob,displayValue:Bob}"))), null);
        // A duration of 3725 s is 1 h 2 min 5 s, which the test expects to see as Carl 01:02:05.
        a.addDent(dent("message", "application/x.call-log", now - DAY, "To: +4922222").put("content", b64("{\"type\":2,\"peer\":\"Carl\",\"duration\":3725}")), null);
        // The mail data puts Subject and To in a header block ahead of the body; the test later
        // expects To to be kept and Subject left out of the preview.
        a.addDent(dent("message", "text/html", now - DAY - 10, "Mail").put("dentContentType", "message/rfc822"),
                "<x-zynapp-headers><div><b>Subject:</b> Hi</div><div><b>To:</b> ann</div></x-zynapp-headers><p>mail body</p>".getBytes());
        a.addDent(dent("note", "text/html", now - DAY - 20, "Welcome"), "<p>system news</p>".getBytes());
        a.addDent(dent("contact", "application/vcard+json", now - 2 * DAY, "Dora Dee").put("content", b64("Dora Dee\n+4933333")),
                "[\"vcard\",[[\"version\",{},\"text\",\"4.0\"],[\"fn\",{},\"text\",\"Dora Dee\"],[\"tel\",{},\"text\",\"+4933333\"]]]".getBytes());
        a.addDent(dent("event", "application/gpx+xml", now - 2 * DAY - 10, "Walk"),
                ("<gpx version=\"1.1\" creator=\"t\"><trk><trkseg><trkpt lat=\"52.5\" lon=\"13.4\"><time>2020-01-01T10:00:00.000Z</time></trkpt>"
                        + "<trkpt lat=\"52.6\" lon=\"13.5\"><time>2020-01-01T11:00:00.000Z</time></trkpt></trkseg></trk></gpx>").getBytes());
        a.addDent(dent("image", "image/png", now - 3 * DAY, "Photo"), Darcy.icon(0xff0000));
        a.addDent(dent("music", "application/x.listening.vnd.spotify.play-history-object", now - 4 * DAY, "Song").put("artists", new JSONArray().put("Band"))
                        .put("providerType", 13).put("providerTypeName", "Spotify").put("providerTypeImageDigest", StubServer.putObject(Darcy.icon(0x1db954))),
                "{\"track\":{\"uri\":\"spotify:track:abc\"}}".getBytes());
    }

    /** Signs in, launches and taps Feed in the main menu. */
    static FeedViewController openFeed() {
        PQFActivity act = TestApp.launch();
        // The feed button is tapped only after the splash has ended.
        assertTrue(TestApp.runUntil(15000, () -> !PQFActivity.mSplash));
        act.findViewById(R.id.main_menu_feed).performClick();
        // The wait ends only once the feed controller is current and its adapter has rows; the
        // next 1500 ms then let the rows lay out.
        TestApp.runUntil(10000, () -> PQFActivity.getCurrentViewController() instanceof FeedViewController
                && ((FeedViewController) PQFActivity.getCurrentViewController()).mAdapter.getItemCount() > 0);
        TestApp.run(1500);
        return (FeedViewController) PQFActivity.getCurrentViewController();
    }

    static <T> T holder(FeedViewController vc, int position) {
        // Scrolling first and then running 100 ms lets the list lay out the row;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        vc.mRecyclerView.scrollToPosition(position);
        TestApp.run(100);
        @SuppressWarnings("unchecked")
        T h = (T) vc.mRecyclerView.findViewHolderForAdapterPosition(position);
        return h;
    }

    static int find(FeedViewController vc, String title) {
        for (int i = 0; i < vc.mAdapter.getItemCount(); i++) {
            Object row = vc.mAdapter.getItem(i);
            // Date headers are skipped even when they pass the DentEntry test; the first dent with
            // a matching title wins, and -1 means none matched.
            if (row instanceof DentEntry && !(row instanceof DateHeaderEntry) && title.equals(((DentEntry) row).getTitle())) return i;
        }
        return -1;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsPagesRefreshesAndSwitchesSubviews() throws Exception {
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        seed(a);
        // old is ten days back, so every dent added below sorts after the seeded ones.
        long old = System.currentTimeMillis() / 1000 - 10 * DAY;
        // a broken track (the code's check: its title says so) and 60 older notes to page through
        a.addDent(dent("event", "application/gpx+xml", old + 100, "Broken"), "<gpx><trk>".getBytes());
        // Adds notes n0 to n59, each one second older than the one before.
        for (int i = 0; i < 60; i++) a.addDent(dent("note", "text/plain", old - i, "n" + i).put("providerTypeName", "Notes"), null);
        // a dent without a content type, a calendar event, a call without content, an e-mail with an empty plain body
        a.addDent(dent("event", null, old + 90, "Untyped").put("content", b64("plain words")), null);
        a.addDent(dent("event", "application/calendar+json", old + 80, "Meeting").put("content", b64("{}")), null);
        a.addDent(dent("message", "application/x.call-log", old + 70, "To: +4900000"), null);
        a.addDent(dent("message", "text/plain", old + 60, "Empty mail").put("dentContentType", "message/rfc822"), null);
        FeedViewController vc = openFeed();

        // newest first, a header per day, the people and tag strips on top
        List<String> rows = new ArrayList<>();
        // Headers become #, dents become their title, and the people and tag strips become their
        // string value.
        for (int i = 0; i < 16; i++) {
            Object row = vc.mAdapter.getItem(i);
            rows.add(row instanceof DateHeaderEntry ? "#" : row instanceof DentEntry ? ((DentEntry) row).getTitle() : String.valueOf(row));
        }
        // The positions used below follow this list: 2 and 5 are the Today and Yesterday headers,
        // 3 is Shopping, 4 the SMS, 6 the call, 7 Mail, 8 Welcome, 10 Dora Dee and 11 Walk.
        assertEquals("[people, tags, #, Shopping, From: +4911111, #, To: +4922222, Mail, Welcome, #, Dora Dee, Walk, #, Photo, #, Song]", rows.toString());
        assertEquals("Today", text(((RecyclerView.ViewHolder) holder(vc, 2)).itemView, R.id.date_text));
        assertEquals("Yesterday", text(((RecyclerView.ViewHolder) holder(vc, 5)).itemView, R.id.date_text));
        // the preview of each type
        assertEquals("milk and bread", ((TextHolder) holder(vc, 3)).textContent.getText().toString());
        assertEquals("hi from bob", ((TextHolder) holder(vc, 4)).textContent.getText().toString());
        assertEquals("Carl 01:02:05", text(((RecyclerView.ViewHolder) holder(vc, 6)).itemView, R.id.text_content));
        HtmlHolder mail = holder(vc, 7);
        // The mail's HTML preview is read from the WebView shadow's last loadDataWithBaseURL call.
        String html = shadowOf((android.webkit.WebView) mail.itemView.findViewById(R.id.html_text_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>To:</b> ann") && html.contains("mail body") && !html.contains("Subject"));
        SystemDentHolder system = holder(vc, 8);
        android.webkit.WebView systemWeb = system.itemView.findViewById(R.id.html_text_content);
        assertEquals("<p>system news</p>", shadowOf(systemWeb).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, systemWeb.getVisibility());
        assertEquals("Dora Dee\n+4933333", text(((RecyclerView.ViewHolder) holder(vc, 10)).itemView, R.id.text_content));
        // The location preview shows the first track point with seven decimals.
        assertEquals("52.5000000, 13.4000000", ((LocationHolder) holder(vc, 11)).mTitle.getText().toString());
        // Broken's GPX is truncated, so it cannot be parsed.
        assertEquals("parse error", ((LocationHolder) holder(vc, find(vc, "Broken"))).mTitle.getText().toString());
        assertEquals("plain words", ((TextHolder) holder(vc, find(vc, "Untyped"))).textContent.getText().toString());
        View emptyMail = ((RecyclerView.ViewHolder) holder(vc, find(vc, "Empty mail"))).itemView.findViewById(R.id.plain_text_content);
        // The empty mail's plain text view becomes visible only later, so the test polls for up to
        // 5000 ms.
        assertTrue(TestApp.runUntil(5000, () -> emptyMail.getVisibility() == View.VISIBLE));
        // a reused row keeps no text of its earlier dent: a calendar event after a note, a call without content after a call
        for (String[] pair : new String[][] { { "Shopping", "Meeting" }, { "To: +4922222", "To: +4900000" } }) {
            // Creates a row for the first dent's view type, binds it to that dent, then rebinds it
            // to the second dent, which has no text content; the second bind must clear the text
            // left by the first.
            FeedHolder row = vc.mAdapter.createViewHolder(vc.mRecyclerView, vc.mAdapter.getItemViewType(find(vc, pair[0])));
            vc.mAdapter.bindViewHolder(row, find(vc, pair[0]));
            vc.mAdapter.bindViewHolder(row, find(vc, pair[1]));
            assertEquals("", text(row.itemView, R.id.text_content));
        }
        // Row 0 is the people strip, whose only person is Bob from the SMS token; row 1 is the tag
        // strip, holding the note's Errands tag and the music artist Band.
        assertEquals("[Bob]", strip(holder(vc, 0)).toString());
        assertTrue(strip(holder(vc, 1)).containsAll(java.util.Arrays.asList("Errands", "Band")));

        // pages of 32 as the list scrolls to its end, and on to the end of each new page
        assertTrue(TestApp.runUntil(8000, () -> {
            // Each try scrolls to the current last row until all 74 dents are cached: 9 seeded,
            // Broken, the 60 notes and 4 others.
            vc.mRecyclerView.scrollToPosition(vc.mAdapter.getItemCount() - 1);
            return vc.mCache.size() == 74;
        }));
        // Paging must have requested a page whose path contains 32 twice.
        assertTrue(StubServer.log().toString().contains("/32/32/time"));

        // subviews: DETAILED shows the tags, LIST folds the system note's body
        vc.mRecyclerView.scrollToPosition(0);
        // Row 3 is Shopping, whose dent carries the Errands tag, so its tag container shows in
        // DETAILED.
        tab(2);
        assertEquals(View.VISIBLE, ((DentHolder) holder(vc, 3)).mTagContainer.getVisibility());
        tab(1);
        assertEquals(View.GONE, ((DentHolder) holder(vc, 3)).mTagContainer.getVisibility());
        assertEquals(View.GONE, ((RecyclerView.ViewHolder) holder(vc, 8)).itemView.findViewById(R.id.full_text_layout).getVisibility());
        // Switches back to SIMPLE, tab 0, before the refresh steps.
        tab(0);

        // pull to refresh shows a dent that came in meanwhile
        a.addDent(dent("note", "text/plain", System.currentTimeMillis() / 1000, "Fresh").put("providerTypeName", "Notes"), null);
        vc.mRecyclerView.scrollToPosition(0);
        TestApp.run(300);
        pull(vc.mRecyclerView);
        // Fresh is the newest dent, so it lands at position 3, just after the two strips and
        // today's header.
        assertTrue(TestApp.runUntil(8000, () -> find(vc, "Fresh") == 3));
        // once the list is back at rest after the pull, the feed still polls about once a second
        assertTrue(TestApp.runUntil(10000, () -> vc.mRecyclerView.mState == SwipeDownView.State.NORMAL));
        TestApp.run(1000);
        // A one-element array lets the lambda below count calls.
        int[] polls = { 0 };
        android.view.Choreographer.FrameCallback poll = vc.mRecyclerView.mFrameCallback;
        // The wrapper counts each frame callback and then hands it to the original, so polling
        // carries on unchanged.
        vc.mRecyclerView.mFrameCallback = t -> { polls[0]++; poll.doFrame(t); };
        TestApp.run(3000);
        // At most 4 calls in 3000 ms allows about one poll a second, with room for one extra.
        assertTrue(polls[0] + " polls", polls[0] <= 4);

        // a filter nothing matches shows an empty feed
        vc.onExcecuteSearchFTS(new String[] { "nothingmatchesthis" });
        TestApp.run(3000);
        // The current controller is read again after the search rather than reusing vc.
        FeedViewController empty = (FeedViewController) PQFActivity.getCurrentViewController();
        assertEquals(0, empty.mAdapter.getItemCount());
        assertEquals(0, empty.mRecyclerView.getChildCount());

        // a person whose data changed keeps the image URL the server gave
        DeetCache people = empty.mCache.getPeople();
        // The three updates add eve, change her display name, and then add a second person, zed;
        // the image URL must survive each of them.
        String eve = "{id:eve,deetName:person,deetCategory:person,imageURL:'https://server.example/eve'}";
        people.updateFromJson(new JSONArray().put(new JSONObject(eve).put("displayName", "Eve")), empty.mCache);
        people.updateFromJson(new JSONArray().put(new JSONObject(eve).put("displayName", "Eva")), empty.mCache);
        people.updateFromJson(new JSONArray().put(new JSONObject(eve).put("displayName", "Eva")).put(new JSONObject(eve).put("id", "zed")), empty.mCache);
        // Index 0 is taken to be eve.
        assertEquals("https://server.example/eve", people.mDeets.get(0).mImageURL);
    }

    /** The row type each dent gets, and the feed's order: newest first, ties by the higher id. */
    @Test
    public void rowTypesAndOrder() throws Exception {
        // Each case holds a category, a content type, a third value and the expected view holder
        // type.
        String[][] cases = {
                { "contact", "text/plain", null, "9" }, { "message", "application/x.sms", null, "10" },
                { "message", "application/x.call-log", null, "11" }, { "event", "application/gpx+xml", null, "5" },
                { "image", "image/jpeg", null, "1" }, { "music", "application/x.listening.vnd.spotify.play-history-object", null, "4" },
                { "note", "text/html", null, "8" }, { "note", "text/plain", "Notes", "0" }, { "message", "text/html", "message/rfc822", "3" },
        };
        for (String[] c : cases) {
            // The third value becomes dentContentType only when it contains a slash; otherwise the
            // content type is used, so only the mail case gets a different dentContentType.
            JSONObject d = dent(c[0], c[1], 1, null).put("dentId", 1).put("dentContentType", c[2] != null && c[2].contains("/") ? c[2] : c[1]);
            // The Notes case sets it as the providerTypeName instead.
            if ("Notes".equals(c[2])) d.put("providerTypeName", c[2]);
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[3]), new DentEntry(d).getViewHolderType());
        }
        // older has the highest id but the earliest date; newer and sameTime share a date and
        // differ only by id.
        DentEntry older = new DentEntry(dent("note", "text/plain", 100, null).put("dentId", 9));
        DentEntry newer = new DentEntry(dent("note", "text/plain", 200, null).put("dentId", 1));
        DentEntry sameTime = new DentEntry(dent("note", "text/plain", 200, null).put("dentId", 2));
        List<DentEntry> list = new ArrayList<>(java.util.Arrays.asList(older, newer, sameTime));
        java.util.Collections.sort(list);
        // The sorted list is sameTime (200, id 2), newer (200, id 1), older (100, id 9): date
        // first, then the higher id.
        assertEquals(java.util.Arrays.asList(sameTime, newer, older), list);
        // the drill-down filter of a dent without subdents
        assertEquals("[9]", older.getInDentIdFilter()[0].get("ids").toString());
    }

    static List<String> strip(RecyclerView.ViewHolder h) {
        List<String> names = new ArrayList<>();
        // People rows read the people strip and any other holder reads the tag strip; children
        // without a text view are skipped.
        ResultView strip = h.itemView.findViewById(h instanceof PeopleHolder ? R.id.people_result_view : R.id.tag_result_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView t = strip.getChildAt(i).findViewById(R.id.text);
            if (t != null) names.add(t.getText().toString());
        }
        return names;
    }

    /** Taps a submenu tab (0 SIMPLE, 1 LIST, 2 DETAILED). */
    static void tab(int index) {
        android.support.design.widget.TabLayout tabs = PQFActivity.getInstance().findViewById(R.id.submenu_tabs);
        tabs.getTabAt(index).select();
        // The 300 ms give the tab switch time to take effect before the caller reads the rows.
        TestApp.run(300);
    }

    /** Drags the list down from its top and lets go. */
    static void pull(SwipeDownView list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 1, at the list's top edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 1, 0));
        // Fifteen moves from y 100 to 1500, 100 px apart, with event times 10 ms apart.
        for (int y = 100; y <= 1500; y += 100) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        // The finger lifts at the last position, 200 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1500, 0));
    }
}
