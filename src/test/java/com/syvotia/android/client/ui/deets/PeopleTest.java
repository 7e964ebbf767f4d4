/*
 * Tests the people view: three orderings of contacts built from dents, the alphabetic index, and
 * selecting and merging two contacts, including a merge that fails. It also covers paging in
 * chunks of 64 and a refresh that discards a stale chunk answer. The helpers read item views
 * through Browse; names keeps, in display order, only items with an id that are not shifted left.
 * All data is put into the stub account first, then the test drives tabs, taps and scrolls and
 * waits with Browse.frames or TestApp.runUntil for the answers. Direct edits to the account's
 * dents are made under the StubServer class lock.
 */
package com.syvotia.android.client.ui.deets;

import android.view.View;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.PQFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    static List<String> names(DeetView view) {
        List<String> out = new ArrayList<>();
        for (DeetView.ItemView v : Browse.ordered(view, DeetView.ItemView.class))
            if (v.mItem.mId != null && v.getTranslationX() >= 0) out.add(v.mDisplayName.getText().toString());
        return out;
    }

    static DeetView.ItemView item(DeetView view, String name) {
        for (DeetView.ItemView v : Browse.shown(view, DeetView.ItemView.class))
            if (name.equals(v.mDisplayName.getText().toString())) return v;
        // The failure message lists the names shown, so a missing person is easy to spot.
        throw new AssertionError(name + " not in " + names(view));
    }

    /**
     * People in three orders with the index; two selected and merged leave one person, here and at
     * the server; a failed merge says so. Past one chunk of 64 the next chunk's rows show; a refresh drops the answer of a
     * chunk asked for before it.
     */
    @Test
    public void peopleListAndMerge() throws Exception {
        stub.Account a = TestApp.signedIn("people@example.com", "premium");
        long now = System.currentTimeMillis() / 1000;
        // Three dents about 30 days old for one person and one recent dent each for two others, so
        // count, time and name give three different orders.
        for (int i = 0; i < 3; i++) Browse.dent(a, "message", now - 86400 * 30 - i, "call " + i, Browse.token("person", "Carl Dahl"));
        Browse.dent(a, "message", now - 100, "sms 1", Browse.token("person", "Anna Berg"));
        Browse.dent(a, "message", now - 200, "sms 2", Browse.token("person", "Anna B"));
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_people);
        PeopleViewController c = (PeopleViewController) PQFActivity.getCurrentViewController();

        // Common: most dents first; Latest: newest first; All: alphabetic with its index
        assertEquals("[Carl Dahl, Anna B, Anna Berg]", names(c.mViews.get("count")).toString());
        Browse.tab(activity, 1);
        assertEquals("[Anna Berg, Anna B, Carl Dahl]", names(c.mViews.get("time")).toString());
        Browse.tab(activity, 2);
        DeetView all = c.mViews.get("alphabetic");
        assertEquals("[Anna B, Anna Berg, Carl Dahl]", names(all).toString());
        List<String> index = new ArrayList<>();
        for (DeetView.Section section : all.mItemOrdering.getSections()) index.add(section.mHeading);
        assertEquals("[A, C]", index.toString());

        // selection mode: one contact is not enough to merge
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.selection_mode));
        Browse.tap(all, item(all, "Anna Berg"));
        // With one contact selected the button bar leaves the merge view hidden; after a second
        // selection it appears.
        activity.findViewById(R.id.select_button_bar).performClick();
        View merge = activity.findViewById(R.id.merge_contacts_view);
        assertEquals(View.GONE, merge.getVisibility());
        Browse.tap(all, item(all, "Anna B"));
        assertEquals("2 contacts selected", activity.mTitle.getText().toString());
        activity.findViewById(R.id.select_button_bar).performClick();
        assertEquals(View.VISIBLE, merge.getVisibility());
        Browse.frames(500);

        // keep Anna Berg (left tick), kill Anna B (right tick), OK
        PeopleViewController.MergeContactItemView keep = null, kill = null;
        // Two merge rows are shown: the one with the kept name is kept and the other becomes the
        // one to drop.
        for (PeopleViewController.MergeContactItemView m : Browse.shown(merge, PeopleViewController.MergeContactItemView.class))
            if (m.mFullName.getText().toString().equals("Anna Berg")) keep = m; else kill = m;
        View ok = activity.findViewById(R.id.merge_ok_button);
        keep.mLeftView.performClick();
        ok.performClick();
        assertEquals(View.VISIBLE, merge.getVisibility());   // only one column ticked: OK does nothing
        kill.mRightView.performClick();
        // a merge that fails (Anna Berg's sms is gone meanwhile) says so; once it is back, a second
        // try (reopened, the tick taken off and on) merges
        org.json.JSONObject sms = a.dents().get(3);
        synchronized (StubServer.class) {
            a.dents.remove(sms.getLong("dentId"));
        }
        ok.performClick();
        Browse.frames(2000);
        assertEquals("Merge contacts failed!", activity.mTitle.getText().toString());
        a.addDent(sms);
        activity.findViewById(R.id.select_button_bar).performClick();
        kill.mRightView.performClick();
        kill.mRightView.performClick();
        ok.performClick();
        Browse.frames(3000);
        assertEquals(View.GONE, merge.getVisibility());
        assertTrue(StubServer.log().toString().contains("/mergecontacts/"));
        java.util.Set<String> people = new java.util.TreeSet<>();
        // After the merge every dent's first search token names one of two people, so the dropped
        // contact's dent was reassigned at the server.
        for (org.json.JSONObject d : a.dents()) people.add(d.getJSONArray("searchTokens").getJSONObject(0).getString("value"));
        assertEquals("[Anna Berg, Carl Dahl]", people.toString());
        assertEquals("[Anna Berg, Carl Dahl]", names(all).toString());

        // 63 more people, 65 in all: in Common the last comes alone in the second chunk, in the
        // last section
        for (int i = 0; i < 63; i++) Browse.dent(a, "message", now - i, "sms " + i, Browse.token("person", String.format("P%02d", i)));
        Browse.tab(activity, 0);
        DeetView common = c.mViews.get("count");
        // A very large scroll distance reaches the end of the list, which asks for the next chunk.
        common.onScroll(null, null, 0, 1e6f);
        Browse.frames(2000);
        List<String> shown = names(common);
        assertEquals("P62", shown.get(shown.size() - 1));

        // Latest asks for its second chunk; all but Carl Dahl go and the user goes to Common and
        // back, which refreshes Latest, before that chunk's answer comes
        Browse.tab(activity, 1);
        final DeetView latest = c.mViews.get("time");
        // The first block starts the second chunk's request; the second block removes dents and
        // switches tabs before that request's answer is delivered.
        Browse.answeredLast(() -> {
            latest.onScroll(null, null, 0, 1e6f);
            Browse.frames(500);
        }, () -> {
            synchronized (StubServer.class) {
                // Keeps only the first three dent ids in key order, which leaves the three-dent
                // person alone.
                a.dents.keySet().retainAll(new ArrayList<>(a.dents.keySet()).subList(0, 3));
            }
            Browse.tab(activity, 0);
            Browse.tab(activity, 1);
        });
        // The logged success shows the late chunk answer did arrive, yet the refreshed list holds
        // only the remaining person.
        assertTrue(TestApp.runUntil(10000, () -> StubServer.log().toString().contains("/64/64/time 200")));
        Browse.frames(1000);
        assertEquals("[Carl Dahl]", names(latest).toString());
    }
}
